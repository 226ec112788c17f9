package com.mivorio.dev531164.app638277;

/**
 * Fallback when metadata could not be read: the dialog shows only the item's title and
 * description.
 */
final class Audio179534$18
    implements Runnable
{
    final Audio179534 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The analytics label records this as the error path, apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio179534$18(Audio179534 audio179534, AudioItem audioitem)
    {
        activity = audio179534;
        item = audioitem;
    }
}
