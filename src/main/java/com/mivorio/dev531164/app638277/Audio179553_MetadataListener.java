package com.mivorio.dev531164.app638277;

final class Audio179553_MetadataListener implements MetadataListener {
    final Audio179553 outer;
    final AudioItem item;

    Audio179553_MetadataListener(Audio179553 audioPlayer, AudioItem item1) {
        outer = audioPlayer;
        item = item1;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is dismissed before dialog 2 is shown with the fetched fields.
        outer.removeDialog(3);
        outer.stopFetchingTrackInfo();
        outer.trackTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog never
        // shows stale values from an earlier track.
        if (trackmetadata != null) {
            outer.trackArtist = trackmetadata.artist;
            outer.trackAlbum = trackmetadata.album;
            outer.trackYear = trackmetadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.applyCurrentTheme();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
