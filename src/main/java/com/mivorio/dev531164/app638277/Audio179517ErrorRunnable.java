/*
 * Shows track info for an item whose lookup ended in error. It closes dialog 3, ends the lookup,
 * fills the owner's fields from the item with blank artist, album, genre and comment, then opens
 * dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179517ErrorRunnable
implements Runnable {
    final Audio179517 owner;
    final AudioItem item;

    Audio179517ErrorRunnable(Audio179517 owner, AudioItem item) {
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
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
        // The label tells this error path apart from the metadata listener's, which logs
        // MediaMetadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
