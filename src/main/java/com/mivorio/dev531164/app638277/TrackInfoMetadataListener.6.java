package com.mivorio.dev531164.app638277;

final class TrackInfoMetadataListener implements MetadataListener {
    final Audio179573 audio;
    final AudioItem item;

    TrackInfoMetadataListener(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 with the track details is shown.
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        // Save current URI and filename
        audio.trackInfoUri = item.uri;
        if (metadata != null) {
            audio.trackInfoTitle = metadata.title;
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
        } else {
            // Null metadata leaves empty strings rather than nulls, so prepareTrackInfo always
            // gets strings.
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoFileName = item.fileName;
        audio.prepareTrackInfo();
        audio.trackInfoShown = true;
        audio.releaseTrackInfoRequest();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
