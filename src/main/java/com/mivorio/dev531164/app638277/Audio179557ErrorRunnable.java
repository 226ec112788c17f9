package com.mivorio.dev531164.app638277;

/**
 * Fallback used when the track's file descriptor could not be opened: it shows the track info
 * dialog with only the title and description filled in.
 */
final class Audio179557ErrorRunnable implements Runnable {

    final Audio179557 owner;

    Audio179557ErrorRunnable(Audio179557 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the metadata listener, but every metadata field is left blank.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        // This owner keeps a year field where Audio179555 keeps genre, and it is blanked the same
        // way.
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2), after every field has been written.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
}
