/*
 * Receives a track's metadata, closes dialog 3, fills the owner's track-info fields from the item
 * and the metadata, and shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179499MetadataListener implements MetadataListener {
    final Audio179499 owner;
    final AudioItem item;

    Audio179499MetadataListener(Audio179499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();

        owner.trackInfoTitle = item.title;

        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // only the item's title and description.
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
