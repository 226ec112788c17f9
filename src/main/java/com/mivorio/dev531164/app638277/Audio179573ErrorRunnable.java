package com.mivorio.dev531164.app638277;

/**
 * Fallback when metadata cannot be read: shows dialog 2 with only the URI and filename.
 */
final class Audio179573ErrorRunnable implements Runnable {
    final Audio179573 audio;
    final AudioItem item;

    Audio179573ErrorRunnable(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
