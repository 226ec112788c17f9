/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and stream
 * fields blank. It then swaps dialog 3 for dialog 2 and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179553_ErrorTrackInfo implements Runnable {
    final Audio179553 owner;
    final AudioItem item;

    Audio179553_ErrorTrackInfo(Audio179553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
