package com.mivorio.dev531164.app638277;

final class Audio179568MetadataListener
    implements MetadataListener
{

    final AudioItem item;
    final Audio179568 outer;

    Audio179568MetadataListener(Audio179568 audio179568, AudioItem audioitem)
    {
        outer = audio179568;
        item = audioitem;

    }

    @Override
    public final void onMetadata(TrackMetadata mediaMetadata)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new track info.
        outer.removeDialog(3);
        outer.destroyTrackInfo();
        outer.trackInfoTitle = item.title;
        // Without metadata the fields become empty strings, not null, so the dialog can show them
        // as blank.
        if(mediaMetadata != null)
        {
            outer.trackInfoArtist = mediaMetadata.artist;
            outer.trackInfoAlbum = mediaMetadata.album;
            outer.trackInfoYear = mediaMetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every call, so no value is left over from an earlier track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

    }
    
}
