package com.mivorio.dev531164.app638277;

final class Audio179508MetadataListener implements MetadataListener
{
    private final Audio179508 activity;
    private final AudioItem item;

    Audio179508MetadataListener(Audio179508 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        // Closes dialog 3 and the progress dialog before showing track info dialog 2, so the two
        // never overlap.
        activity.removeDialog(3);
        activity.removeProgressDialog();
        activity.trackInfoTitle = item.title;

        // A null result leaves artist, album and year as empty strings, so the dialog never reads
        // values left from a previous track.
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showProgress();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
