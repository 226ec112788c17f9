package com.mivorio.dev531164.app638277;

/**
 * Gets the media info result for one track and hands it back to the activity.
 */
final class Audio179565ItemListener implements MetadataTask.ResultListener {
    final Audio179565 owner;
    final AudioItem item;

    Audio179565ItemListener(Audio179565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 mediaInfo) {
        owner.displayTrackInfo(item, mediaInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the failing stream URL as lastBadHtml; any other code is
        // ignored.
        if(code == -3 || code == -1) {
            owner.lastBadHtml = html;
            return;
        }
    }
}
