/*
 * Turns a metadata result for one item into the owner's track-info dialog: it closes progress
 * dialog 3, ends the lookup, takes title and description from the item and artist, album and year
 * from the metadata, clears the shoutcast field, then opens dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179534MetadataListener
    implements MetadataListener
{
    final Audio179534 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // A null result blanks the three metadata fields instead of reading from it.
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

    Audio179534MetadataListener(Audio179534 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
