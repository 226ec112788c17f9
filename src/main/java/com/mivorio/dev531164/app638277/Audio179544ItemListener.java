package com.mivorio.dev531164.app638277;

/**
 * Receives the stream status for an item and records the stream URL of some errors on the activity.
 */
final class Audio179544ItemListener implements MetadataTask.ResultListener {
    final AudioItem item;
    final Audio179544 owner;

    Audio179544ItemListener(final Audio179544 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata2 theMediaInfo) {
        // The item captured at construction is passed along with the result, so the owner knows
        // which track the info belongs to.
        this.owner.showTrackInfo(this.item, theMediaInfo);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only error codes -3 and -1 store the stream URL in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
