/*
 * Shows track info built from the item alone after an asset file descriptor error: the owner's
 * lookup ends, the metadata fields are blanked and dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179497ErrorRunnable
    implements Runnable {
        final AudioItem item;
        final Audio179497 owner;

    Audio179497ErrorRunnable(Audio179497 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Emptied so no previous track's values appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
