/*
 * Runnable that closes the progress dialog and opens the track-info dialog with only the item's
 * title and description, leaving every metadata field blank; its analytics event is labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179537ShowInfoTask implements Runnable {
    private final Audio179537 owner;
    private final AudioItem item;
    Audio179537ShowInfoTask(final Audio179537 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";                        
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
