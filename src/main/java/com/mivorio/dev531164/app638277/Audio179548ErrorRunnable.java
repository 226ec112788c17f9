package com.mivorio.dev531164.app638277;

/**
 * Fallback used when metadata cannot be read: the track info dialog is shown with only the item's
 * own title and description.
 */
final class Audio179548ErrorRunnable implements Runnable {

    final Audio179548 audio;

    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeLoadingCoverart();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadCoverart();

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio179548ErrorRunnable(Audio179548 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

}
