package com.mivorio.dev531164.app638277;

final class Audio179499MetadataListener implements MetadataListener {
    final Audio179499 activity;
    final AudioItem track;

    Audio179499MetadataListener(Audio179499 audio, AudioItem item) {
        activity = audio;
        track = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3 before filling the fields that dialog 2 shows, so both are never visible
        // together.
        activity.removeDialog(3);
        activity.endTrackInfoLookup();

        activity.trackInfoTitle = track.title;

        // A null result still shows the dialog, with title and description from the track and the
        // metadata fields blank.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared so a value from an earlier stream is never shown
        // for a file track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;

        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
