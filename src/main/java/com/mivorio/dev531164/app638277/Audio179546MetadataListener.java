/*
 * Fills the owner's track-info fields from a TrackMetadata result for one item, then shows dialog
 * 2 and logs an analytics event. A null result falls back to the item's title, with blank artist,
 * album and year.
 */
package com.mivorio.dev531164.app638277;

final class Audio179546MetadataListener implements MetadataListener {

    final Audio179546 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is dismissed first so dialog 2 opens in its place.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // The item's title is used when metadata is null or its title is empty; a non-null
        // metadata must have a non-null title, since length() is called on it.
        owner.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always left blank and the description always comes from the item, whatever
        // the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179546MetadataListener(Audio179546 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
