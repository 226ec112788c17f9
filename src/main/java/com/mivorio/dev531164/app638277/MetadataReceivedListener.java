package com.mivorio.dev531164.app638277;

final class MetadataReceivedListener implements MetadataListener {
    final Audio179516 outer;
    final AudioItem item;

    MetadataReceivedListener(Audio179516 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before the info dialog (2) is shown; with no metadata, artist, album and
        // year are left empty.
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;

        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        // Records that the info came from media metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
