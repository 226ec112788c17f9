package com.mivorio.dev531164.app638277;

/**
 * Forwards metadata results to the activity for display.
 */
final class Audio179582ItemListener implements MetadataTask.ResultListener {
    /**
     * The item is held so that a later result is shown against the track it was requested for.
     */
    final Audio179582 owner;
    final AudioItem item;

    Audio179582ItemListener(Audio179582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
