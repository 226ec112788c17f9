package com.mivorio.dev531164.app638277;

/**
 * Shows the track-info dialog built from the item's media metadata, with empty fields when there
 * is no metadata.
 */
final class Audio179584MetadataListener implements MetadataListener
{
    final Audio179584 activity;
    final AudioItem val$item;

    Audio179584MetadataListener(final Audio179584 activity, final AudioItem item)
    {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        // Dialog 3 is closed before dialog 2 is shown. Fields are cleared first so nothing from an
        // earlier track remains.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = val$item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
