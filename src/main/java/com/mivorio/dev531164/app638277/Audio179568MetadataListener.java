/*
 * Fills the owner's track info fields from the item and the metadata received, then replaces
 * dialog 3 with dialog 2 and logs MediaMetadata as the source.
 */
package com.mivorio.dev531164.app638277;

final class Audio179568MetadataListener
    implements MetadataListener
{

    final AudioItem item;
    final Audio179568 owner;

    Audio179568MetadataListener(Audio179568 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;

    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Without metadata the fields become empty strings, not null, so the dialog can show them
        // as blank.
        if(mediaMetadata != null)
        {
            owner.trackInfoArtist = mediaMetadata.artist;
            owner.trackInfoAlbum = mediaMetadata.album;
            owner.trackInfoYear = mediaMetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, and the description comes from the
        // item, not the metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

    }
    
}
