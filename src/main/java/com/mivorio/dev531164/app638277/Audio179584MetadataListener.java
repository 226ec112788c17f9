/*
 * Copies one item's metadata into the owner's track-info fields, swaps dialog 3 for dialog 2 and
 * logs the event. Artist, album and year are taken from the metadata, or blanked when none
 * arrived. Title and description come from the item, and the scroll starts at the top.
 */
package com.mivorio.dev531164.app638277;

final class Audio179584MetadataListener implements MetadataListener
{
    final Audio179584 owner;
    final AudioItem item;

    Audio179584MetadataListener(final Audio179584 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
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
}
