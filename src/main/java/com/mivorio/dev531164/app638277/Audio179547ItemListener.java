package com.mivorio.dev531164.app638277;

/**
 * Passes MetadataTask results for one item to the owning activity. A successful result goes to
 * showTrackInfo together with the item it was requested for.
 */
final class Audio179547ItemListener implements MetadataTask.ResultListener {
    final Audio179547 owner;

    final AudioItem item;

    Audio179547ItemListener(Audio179547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metaData) {
        owner.showTrackInfo(item, metaData);
    }

    @Override
    public final void onError(String html, int code) {
        // Only the error codes -3 and -1 record the stream URL as the last bad HTML; other
        // codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
