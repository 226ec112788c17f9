/*
 * Runs when metadata for a track cannot be read: it closes dialog 3, fills the owner's track-info
 * fields from the AudioItem alone, and shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179499ErrorRunnable implements Runnable {

    final Audio179499 owner;
    final AudioItem item;

    Audio179499ErrorRunnable(Audio179499 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();

        owner.trackInfoTitle = item.title;

        // These are cleared so that values from an earlier track do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The label records that this view came from the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
