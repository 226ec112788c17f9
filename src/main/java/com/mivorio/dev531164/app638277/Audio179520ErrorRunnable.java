/*
 * Handles a lookup that ended in error by filling the owner's track-info fields from the item
 * alone. Title and description are kept, and artist, album, year and shoutcast are blanked.
 */
package com.mivorio.dev531164.app638277;

final class Audio179520ErrorRunnable implements java.lang.Runnable {
    final com.mivorio.dev531164.app638277.Audio179520
                       owner;
    final AudioItem                        item;

    Audio179520ErrorRunnable(final com.mivorio.dev531164.app638277.Audio179520 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the lookup is ended before dialog 2 is shown with these fields.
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
