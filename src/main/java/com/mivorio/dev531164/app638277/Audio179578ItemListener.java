package com.mivorio.dev531164.app638277;

/**
 * Handles the result of a metadata lookup for a single item.
 */
final class Audio179578ItemListener implements MetadataTask.ResultListener {
    final Audio179578 owner;
    final AudioItem item;

    Audio179578ItemListener(Audio179578 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 result) {
        // The item captured at construction is passed along, so the result is shown for the item
        // that was queried rather than for a later one.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only reasons -3 and -1 keep the failing stream URL in lastBadHtml; other errors are ignored.
        if ((code == -3) || (code == -1)) {
            this.owner.lastBadHtml = html;
        }
    }
}
