package com.mivorio.dev531164.app638277;

/**
 * Gets the media info result for one track and hands it back to the activity.
 */
final class Audio179565ItemListener implements MetadataTask.ResultListener {
    final Audio179565 activity;
    final AudioItem item;

    Audio179565ItemListener(Audio179565 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 mediaInfo) {
        activity.displayTrackInfo(item, mediaInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the failing stream URL as lastBadHtml; any other code is
        // ignored.
        if(i == -3 || i == -1) {
            activity.lastBadHtml = s;
            return;
        }
    }
}
