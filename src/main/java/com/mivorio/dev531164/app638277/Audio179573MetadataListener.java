package com.mivorio.dev531164.app638277;

final class Audio179573MetadataListener implements MetadataListener {
    final Audio179573 audio;
    final AudioItem item;

    Audio179573MetadataListener(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 with the track details is shown.
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        if (metadata != null) {
            audio.trackInfoTitle = metadata.title;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
        } else {
            // Null metadata leaves empty strings rather than nulls, so the dialog always
            // gets strings.
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
