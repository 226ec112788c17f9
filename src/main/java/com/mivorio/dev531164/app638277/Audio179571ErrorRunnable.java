/*
 * Posted as a Runnable, it closes dialog 3 on the owner, ends the lookup, and fills the track-info
 * fields from the item alone, leaving artist, album, year and shoutcast blank. It then shows
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179571ErrorRunnable implements Runnable {
    final Audio179571 owner;
    final AudioItem item;

    Audio179571ErrorRunnable(Audio179571 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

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
}
