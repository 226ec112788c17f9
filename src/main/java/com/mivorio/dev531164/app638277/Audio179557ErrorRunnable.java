package com.mivorio.dev531164.app638277;

/**
 * Fallback used when the track's file descriptor could not be opened: it shows the track info
 * dialog with only the title and description filled in.
 */
final class Audio179557ErrorRunnable implements Runnable {

    final Audio179557 outer;

    Audio179557ErrorRunnable(Audio179557 audio179557, AudioItem item) {
        outer = audio179557;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the metadata listener, but every metadata field is left blank.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
}
