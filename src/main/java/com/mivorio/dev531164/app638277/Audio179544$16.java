package com.mivorio.dev531164.app638277;

/**
 * Receives media info for an item and records the raw text of certain errors on the activity.
 */
final class Audio179544$16 implements PromptDialog.ItemListener {
    final AudioItem item;
    final Audio179544 audio;

    Audio179544$16(final Audio179544 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(final MediaInfo theMediaInfo) {
        Audio179544.access$3100(this.audio, this.item, theMediaInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = s;
        }
    }
}
