/*
 * Receives track metadata, closes dialog 3 on the owner and ends the lookup. It then fills the
 * owner's track-info fields and shows dialog 2, logging a MediaMetadata analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179571MetadataListener implements MetadataListener {
    final Audio179571 owner;
    final AudioItem item;

    Audio179571MetadataListener(Audio179571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // The title and description come from the item in both branches, and shoutcast stays
        // blank; null metadata leaves artist, album and year empty.
        if (metadata != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
            owner.trackInfoShoutcast = "";
        }
        else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
        }
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
