package com.mivorio.dev531164.app638277;

/**
 * Fallback when metadata cannot be read: shows dialog 2 with only the URI and filename.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio179573 audio;
    final AudioItem item;

    TrackInfoErrorTask(Audio179573 audioVar, AudioItem itemVar)
    {
        audio = audioVar;
        item = itemVar;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoRequest();
        // The request is released before the fields are filled, the reverse of
        // TrackInfoMetadataListener.
        audio.releaseTrackInfoRequest();
        // Save current URI and filename
        audio.trackInfoUri = item.uri;
        audio.trackInfoTitle = "";
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoComment = "";
        audio.trackInfoFileName = item.fileName;
        audio.prepareTrackInfo();
        audio.trackInfoShown = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
