package com.mivorio.dev531164.app638277;

/**
 * Receives the stream status for an item and records the stream URL of some errors on the activity.
 */
final class Audio179544ItemListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio179544 audio;

    Audio179544ItemListener(final Audio179544 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 theMediaInfo) {
        this.audio.showTrackInfo(this.item, theMediaInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 store the stream URL in lastBadHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = s;
        }
    }
}
