/*
 * Metadata callback that ends the owner's track-info lookup and shows dialog 2 with fields from
 * the returned metadata, falling back to the item's details.
 */
package com.mivorio.dev531164.app638277;

final class Audio179532MetadataListener implements MetadataListener {
    final Audio179532 owner;
    final AudioItem item;
    
    Audio179532MetadataListener(Audio179532 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // Uses the item's title when metadata is null or its title is empty, so a stream reporting
        // "" keeps the item's name.
        owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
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
}
