package com.mivorio.dev531164.app638277;

/**
 * Result callback for one item's metadata fetch. Successful results go to the owner, which shows
 * the track info dialog.
 */
final class Audio179532ItemListener implements MetadataTask.ResultListener {
    final Audio179532 owner;
    final AudioItem item;
    
    Audio179532ItemListener(Audio179532 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only for codes -3 and -1 is the stream URL kept in lastBadHtml; other errors are ignored here.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
