/*
 * Runnable that ends the owner's track-info lookup, fills its track-info fields from the item
 * alone and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev531164.app638277;

final class Audio179532ErrorRunnable implements Runnable {
    final Audio179532 owner;
    final AudioItem item;
    
    Audio179532ErrorRunnable(Audio179532 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        // Only title and description come from the item; the other fields are blanked so no
        // earlier track's values remain.
        owner.trackInfoTitle = item.title;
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
