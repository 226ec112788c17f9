/*
 * Fills the owner's track info fields from a finished metadata read for one item, then replaces
 * dialog 3 with dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179497MetadataListener
    implements MetadataListener {
        final AudioItem item;
        final Audio179497 owner;

    Audio179497MetadataListener(Audio179497 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, so only the item's title and
        // description show and nothing from an earlier track remains.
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
