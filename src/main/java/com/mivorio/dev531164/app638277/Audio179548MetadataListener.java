package com.mivorio.dev531164.app638277;

/**
 * Fills in the track info fields from the loaded metadata and then shows dialog 2 in place of
 * dialog 3.
 */
final class Audio179548MetadataListener implements MetadataListener {

    final Audio179548 audio;

    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.removeLoadingCoverart();

        audio.trackInfoTitle = item.title;
        // Null metadata blanks the artist, album and year fields, so values from a previous track
        // do not carry over.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadCoverart();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179548MetadataListener(Audio179548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

}
