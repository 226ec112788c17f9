package com.mivorio.dev531164.app638277;

final class Audio179511$17 implements MetadataListener {
    final Audio179511 audio;
    final AudioItem item;

    Audio179511$17(Audio179511 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 opens with the collected track info.
        audio.removeDialog(3);
        audio.setupTrackInfoStrings();
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            // With no metadata, the fields are set to empty strings rather than null, which keeps
            // the previous track's values from showing.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.createTrackInfoUri();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
