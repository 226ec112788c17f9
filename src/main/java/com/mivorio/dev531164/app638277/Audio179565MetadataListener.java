/*
 * Fills the owner's track info once metadata arrives, taking artist, album and year from the
 * metadata and title and description from the item, then removes dialog 3, shows dialog 2 and logs
 * an event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179565MetadataListener implements MetadataListener {
    final Audio179565 owner;
    final AudioItem item;

    Audio179565MetadataListener(Audio179565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Null metadata is treated as empty, giving blank artist, album and year instead of
        // leaving old values.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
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
}
