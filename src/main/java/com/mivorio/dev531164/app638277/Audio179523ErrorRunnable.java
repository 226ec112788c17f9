/*
 * A runnable that fills the owner's track-info fields from the item alone, with every other field
 * blank, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

/**
 Shows the track info dialog with only the item's title and description
 */
final class Audio179523ErrorRunnable implements Runnable {
    final Audio179523 owner;
    final AudioItem item;
    Audio179523ErrorRunnable(final Audio179523 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // Every track-info field is set before showDialog(2), so none keeps a value from an
        // earlier lookup.
        owner.trackInfoTitle = item.title;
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
