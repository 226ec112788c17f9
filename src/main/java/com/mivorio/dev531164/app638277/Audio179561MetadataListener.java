package com.mivorio.dev531164.app638277;

final class Audio179561MetadataListener implements MetadataListener {
    final Audio179561 activity;
   final AudioItem item;

    Audio179561MetadataListener(Audio179561 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    /**
     * Fills the track info fields from the metadata, using empty strings when none was found, then
     * swaps the progress dialog (3) for the info dialog (2).
     */
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        Audio179561.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoGenre = metadata.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        // The comment field is always cleared; metadata does not supply it.
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio179561.formatTrackInfo(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
