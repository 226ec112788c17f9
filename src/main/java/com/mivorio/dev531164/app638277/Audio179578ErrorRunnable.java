/*
 * Runs the owner's fallback for a lookup that could not open its asset. Dialog 3 is removed and
 * endTrackInfoLookup called. Title and description are then set from the item with every other
 * field empty, the scroll is reset, dialog 2 is opened and an analytics event is logged.
 */
package com.mivorio.dev531164.app638277;

final class Audio179578ErrorRunnable implements Runnable {
    final Audio179578 owner;
    final AudioItem item;

    Audio179578ErrorRunnable(Audio179578 owner, AudioItem item) {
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
