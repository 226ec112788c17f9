/*
 * Handles metadata delivered for an item: it closes dialog 3, ends the lookup and fills the
 * owner's track fields from the item and the metadata. It then opens dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179553_MetadataListener implements MetadataListener {
    final Audio179553 owner;
    final AudioItem item;

    Audio179553_MetadataListener(Audio179553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year left blank.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
