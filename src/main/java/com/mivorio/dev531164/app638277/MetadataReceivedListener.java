/*
 * Fills the owner's track-info fields when a metadata lookup answers, then opens the track-info
 * dialog and logs an analytics event. Title and description come from the item; artist, album and
 * year come from the metadata, or are blanked when it is null.
 */
package com.mivorio.dev531164.app638277;

final class MetadataReceivedListener implements MetadataListener {
    final Audio179516 owner;
    final AudioItem item;

    MetadataReceivedListener(Audio179516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;

        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is blanked in either case, so no value from an earlier track remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
