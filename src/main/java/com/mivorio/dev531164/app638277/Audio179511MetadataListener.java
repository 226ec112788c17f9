/*
 * Takes the result of a metadata lookup for one AudioItem and shows it in the owner's track-info
 * dialog. onMetadata closes progress dialog 3 and clears the pending lookup. It copies artist,
 * album and year from the result, or blanks them when the result is null. Title and description
 * always come from the item, shoutcast text is cleared, the scroll resets and dialog 2 opens.
 */
package com.mivorio.dev531164.app638277;

final class Audio179511MetadataListener implements MetadataListener {
    final Audio179511 owner;
    final AudioItem item;

    Audio179511MetadataListener(Audio179511 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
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
}
