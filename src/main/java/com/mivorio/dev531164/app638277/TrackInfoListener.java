/*
 * Passes a MetadataTask result to owner.showTrackInfo together with the item; on error it keeps
 * only the returned HTML, and only for some codes.
 */
package com.mivorio.dev531164.app638277;

final class TrackInfoListener implements MetadataTask.ResultListener {

    final Audio179499 owner;
    final AudioItem item;

    TrackInfoListener(Audio179499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(TrackMetadata2 mediaInfo) {
        owner.showTrackInfo(item, mediaInfo);
    }

    @Override
    public void onError(String html, int code) {
        // Only codes -3 and -1 are remembered
        if (code != -3 && code != -1) {
            return;
        }
        // This overwrites any earlier value.
        owner.lastBadHtml = html;
    }

}
