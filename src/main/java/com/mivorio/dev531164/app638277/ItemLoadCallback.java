package com.mivorio.dev531164.app638277;

final class ItemLoadCallback implements MetadataTask.ResultListener {
    final Audio179516 owner;
    final AudioItem item;

    ItemLoadCallback(Audio179516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only results -1 and -3 keep the stream URL, as lastBadHtml on the activity.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
