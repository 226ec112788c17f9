/*
 * Runnable that finishes a failed track-info lookup on the owner. It drops dialog 3 and ends the
 * lookup. It then fills the track-info fields from the item alone, leaving artist, album, year and
 * stream text blank, resets the scroll, shows dialog 2 and logs the error path.
 */
package com.mivorio.dev531164.app638277;

final class Audio179583ErrorRunnable implements Runnable {
    final Audio179583 owner;
    final AudioItem item;

    Audio179583ErrorRunnable(Audio179583 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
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
