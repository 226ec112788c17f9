package com.mivorio.dev531164.app638277;

final class ItemLoadCallback implements MetadataTask.ResultListener {
    final Audio179516 outer;
    final AudioItem item;

    ItemLoadCallback(Audio179516 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int result) {
        // Only results -1 and -3 keep the stream URL, as lastBadHtml on the activity.
        if (result == -3 || result == -1) {
            outer.lastBadHtml = html;
        }
    }
}
