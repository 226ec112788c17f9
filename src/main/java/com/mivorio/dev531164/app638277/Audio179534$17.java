package com.mivorio.dev531164.app638277;

/**
 * Shows the track info dialog once metadata for the item has arrived.
 */
final class Audio179534$17
    implements MetadataListener
{
    final Audio179534 activity;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // Without metadata the artist, album and year fields are set to empty strings, so the
        // previous track's values are not shown.
        if (trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Dialog 3 is removed first and the fields are filled in before dialog 2 opens, so the new
        // dialog shows this track's values.
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio179534$17(Audio179534 audio179534, AudioItem audioitem)
    {
        activity = audio179534;
        item = audioitem;
    }
}
