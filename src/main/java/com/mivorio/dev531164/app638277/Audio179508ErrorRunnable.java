package com.mivorio.dev531164.app638277;

final class Audio179508ErrorRunnable implements Runnable
{
    private final Audio179508 activity;
    private final AudioItem item;

    Audio179508ErrorRunnable(Audio179508 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.removeProgressDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showProgress();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label sets this error fallback apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
