package com.mivorio.dev531164.app638277;

/**
 * Shows track info with only the title and description when reading the asset descriptor fails.
 */
final class Audio179565ErrorRunnable implements Runnable {
    final Audio179565 activity;
    final AudioItem item;

    Audio179565ErrorRunnable(Audio179565 outer, AudioItem item) {
        activity = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.StopProgressSpinner();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.PrepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
