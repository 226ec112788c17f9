package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results to the activity for display.
 */
final class Audio179582ItemListener implements MetadataTask.ResultListener {
    final Audio179582 audio;
    final AudioItem item;

    Audio179582ItemListener(Audio179582 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
