/*
 * Runnable that handles a failed track-info lookup for this owner: it closes dialog 3, ends the
 * lookup, sets the title and description from the item and blanks the other fields, then opens
 * dialog 2 and logs the error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179587ErrorRunnable implements Runnable {
    final Audio179587 owner;
    final AudioItem item;
    
    Audio179587ErrorRunnable(final Audio179587 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // These fields are cleared rather than kept, so dialog 2 can't show artist, album, year or
        // shoutcast from an earlier track.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
