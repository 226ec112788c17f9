package com.mivorio.dev531164.app638277;

/**
 * Stream status listener bound to one AudioItem; the status goes back to the owning Audio179517.
 */
final class Audio179517ItemListener
implements MetadataTask.ResultListener {
    final Audio179517 owner;
    final AudioItem item;

    Audio179517ItemListener(Audio179517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 mediaInfo) {
        // A result is passed on together with the item this listener was built for.
        this.owner.showTrackInfo(this.item, mediaInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only the error codes -3 and -1 keep the stream URL
        if (code == -3 || code == -1) {
            // Any other code leaves the previously stored value in place.
            this.owner.lastBadHtml = html;
        }
    }
}
