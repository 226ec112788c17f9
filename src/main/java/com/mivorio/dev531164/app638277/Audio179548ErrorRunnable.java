/*
 * Runnable that ends a track-info lookup on the owner with only the item's own details: it removes
 * dialog 3, fills title and description from the item, blanks artist, album, year and shoutcast,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179548ErrorRunnable implements Runnable {

    final Audio179548 owner;

    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();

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

    Audio179548ErrorRunnable(Audio179548 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

}
