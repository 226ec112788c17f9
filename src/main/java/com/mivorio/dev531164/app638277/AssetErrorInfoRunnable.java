/*
 * Fills the owner's track-info fields from the item alone when track info can't be read, then
 * opens the track-info dialog. Artist, album, year and shoutcast are blanked so values from an
 * earlier track don't remain.
 */
package com.mivorio.dev531164.app638277;

final class AssetErrorInfoRunnable implements Runnable {
    final Audio179516 owner;
    final AudioItem item;

    AssetErrorInfoRunnable(Audio179516 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        /*
         * Show the track info with only the item's own title and description.
         */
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

        // The label tells this fallback apart from the metadata path, which logs "MediaMetadata".
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
