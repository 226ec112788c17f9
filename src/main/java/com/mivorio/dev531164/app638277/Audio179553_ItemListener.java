/*
 * Passes a metadata lookup result for the item to the owner's showTrackInfo. On error it keeps the
 * returned html only for codes -3 and -1 and ignores every other failure.
 */
package com.mivorio.dev531164.app638277;

final class Audio179553_ItemListener implements MetadataTask.ResultListener {
    final Audio179553 owner;
    final AudioItem item;

    Audio179553_ItemListener(Audio179553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // error codes -3 and -1 keep the failing stream URL
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
