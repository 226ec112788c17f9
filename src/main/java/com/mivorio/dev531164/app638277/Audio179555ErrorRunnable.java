/*
 * Fills the track info from the item's own title and description after a failed lookup, blanks the
 * other fields, then closes dialog 3, shows dialog 2 and logs an error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179555ErrorRunnable implements Runnable {
    final Audio179555 owner;
    final AudioItem item;

    Audio179555ErrorRunnable(Audio179555 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Empty strings rather than null for fields the item cannot supply.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
