/*
 * Runnable that fills the owner's track-info fields from the audio item alone when no metadata is
 * available. It removes dialog 3, ends the owner's lookup, keeps only the item's title and
 * description, blanks the other fields and then shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179582ErrorRunnable implements Runnable {
    final Audio179582 owner;
    final AudioItem item;

    Audio179582ErrorRunnable(Audio179582 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio179582.endTrackInfoLookup(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The saved scroll offset is reset first, so the dialog opens at its top.
        Audio179582.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
