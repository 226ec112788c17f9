/*
 * Metadata callback that ends a track-info lookup on the owner: it removes dialog 3, fills the
 * owner's track-info fields from the item and the received metadata, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179548MetadataListener implements MetadataListener {

    final Audio179548 owner;

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();

        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings instead of null, matching
        // the error runnable's output.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179548MetadataListener(Audio179548 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

}
