/*
 * Receives a metadata lookup result for one item, fills the owner's track-info fields from it,
 * then closes dialog 3, opens dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179561MetadataListener implements MetadataListener {
    final Audio179561 owner;
   final AudioItem item;

    Audio179561MetadataListener(Audio179561 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        // Dialog 3 is closed and the lookup ended before the fields change, so that dialog 2 opens
        // with the new values.
        owner.removeDialog(3);
        Audio179561.endTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, but with artist, album and genre set to the empty
        // string.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoGenre = metadata.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        // The shoutcast field is always cleared; metadata does not supply it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179561.resetTrackInfoScroll(owner);
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
