/*
 * Shows track info built from the item alone: title and description come from the item and the
 * other fields are blanked. Dialog 3 is then removed, dialog 2 is shown and an error event is
 * logged.
 */
package com.mivorio.dev531164.app638277;

final class Audio179547ErrorRunnable implements Runnable {
    final Audio179547 owner;

    final AudioItem item;

    Audio179547ErrorRunnable(Audio179547 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        //noinspection deprecation
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
