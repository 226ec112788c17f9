/*
 * Fallback that shows track info using only the item: it removes dialog 3, ends the lookup, takes
 * the title and description from the item and blanks the other fields, then shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179565ErrorRunnable implements Runnable {
    final Audio179565 owner;
    final AudioItem item;

    Audio179565ErrorRunnable(Audio179565 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Blanking these keeps values from an earlier track out of the dialog.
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
