/*
 * Turns a finished metadata read for one item into the owner's track info fields, then swaps
 * dialog 3 for dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179489MetadataListener
				implements MetadataListener
{

    final Audio179489 owner;
    final AudioItem item;

    Audio179489MetadataListener(Audio179489 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.infoTitle = item.title;
        // A null result keeps only the item's title and description; artist, album and year become
        // empty so an earlier track's values are not shown.
        if (metadata != null)
        {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoYear = metadata.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoReady = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
