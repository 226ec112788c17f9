package com.mivorio.dev531164.app638277;

final class Audio179561ErrorRunnable implements Runnable
{
    final Audio179561 activity;
   final AudioItem item;


    Audio179561ErrorRunnable(Audio179561 activity, AudioItem audioItem)
    {
        this.activity = activity;
       item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio179561.resetTrackInfo(activity);
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio179561.formatTrackInfo(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
