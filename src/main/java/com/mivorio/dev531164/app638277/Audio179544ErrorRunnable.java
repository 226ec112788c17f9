/*
 * Fills the owner's track-info fields from the item's own title and description, ends the lookup,
 * and replaces dialog 3 with dialog 2, logging an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179544ErrorRunnable implements Runnable {
    final AudioItem item;
    final Audio179544 owner;

    Audio179544ErrorRunnable(final Audio179544 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        // Blank strings overwrite artist, album, year and Shoutcast values left from an earlier
        // lookup.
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
