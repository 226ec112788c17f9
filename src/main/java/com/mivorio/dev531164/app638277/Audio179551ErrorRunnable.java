/*
 * Shows track info built only from the AudioItem when its metadata could not be read: it closes
 * dialog 3, ends the lookup, keeps the item's title and description, blanks artist, album, year
 * and shoutcast, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179551ErrorRunnable implements Runnable {
    final Audio179551 owner;
    final AudioItem item;

    Audio179551ErrorRunnable(Audio179551 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoLookup();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll is reset before dialog 2 opens so new text starts from the top.
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
