package com.mivorio.dev531164.app638277;

/**
 * Fills the track-info fields from the metadata and shows dialog 2. Null metadata leaves artist,
 * album and year empty.
 */
final class Audio179565MetadataListener implements MetadataListener {
    final Audio179565 activity;
    final AudioItem item;

    Audio179565MetadataListener(Audio179565 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before dialog 2 is opened.
        activity.removeDialog(3);
        activity.StopProgressSpinner();
        activity.trackInfoTitle = item.title;
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.PrepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
