/*
 * Copies a finished metadata read for one item into the owner's track info fields, then closes
 * dialog 3, opens dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179492MetadataListener
    implements MetadataListener
{

    final Audio179492 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // With no metadata, only the item's title and description remain; artist, album and year
        // are emptied so values from a previous track cannot show.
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179492MetadataListener(Audio179492 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
