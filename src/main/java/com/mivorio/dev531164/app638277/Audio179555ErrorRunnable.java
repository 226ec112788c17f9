package com.mivorio.dev531164.app638277;

/**
 * This is the fallback for a descriptor error: it shows dialog 2 with only the item's own title
 * and description.
 */
final class Audio179555ErrorRunnable implements Runnable {
    final Audio179555 audio;
    final AudioItem audioItem;

    Audio179555ErrorRunnable(Audio179555 audio179555, AudioItem item) {
        audio = audio179555;
        audioItem = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackInfoViews();
        audio.trackInfoLoaded = true;
        audio.showDialog(2);
        // The event label differs from the success path so the two outcomes can be told apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
