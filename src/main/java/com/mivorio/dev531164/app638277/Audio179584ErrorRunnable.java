package com.mivorio.dev531164.app638277;

/**
 * Fallback when metadata cannot be read: shows dialog 2 with only the item's title and
 * description.
 */
final class Audio179584ErrorRunnable implements Runnable
{
    final Audio179584 activity;
    final AudioItem val$item;

    Audio179584ErrorRunnable(final Audio179584 activity, final AudioItem item)
    {
        this.activity = activity;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
