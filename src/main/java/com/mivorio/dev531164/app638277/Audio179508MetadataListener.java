/*
 * Receives the metadata found for one audio item and shows it on the owner. It closes dialog 3,
 * ends the pending lookup and copies the item's title and description. It copies the result's
 * artist, album and year, which are blank when the result is null, and clears the stream details.
 * It then resets the scroll, marks track info as showing, opens dialog 2 and logs an event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179508MetadataListener implements MetadataListener
{
    private final Audio179508 owner;
    private final AudioItem item;

    Audio179508MetadataListener(Audio179508 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;

        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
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
