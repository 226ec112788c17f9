package com.mivorio.dev531164.app638277;

/**
 * Fallback used when the metadata read fails; it shows the info dialog with only the item's own
 * title and description.
 */
final class Audio179553_ErrorTrackInfo implements Runnable {
    final Audio179553 outer;
    final AudioItem item;

    Audio179553_ErrorTrackInfo(Audio179553 audioPlayer, AudioItem item1) {
        outer = audioPlayer;
        item = item1;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopFetchingTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.applyCurrentTheme();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
