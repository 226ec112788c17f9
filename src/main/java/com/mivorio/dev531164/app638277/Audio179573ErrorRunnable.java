/*
 * Runnable for one audio item: it closes the owner's dialog 3, ends the track info lookup, fills
 * the track info fields with empty strings and the item's description, shows dialog 2, and logs a
 * "Show Track Info" event marked as an AssetFileDescriptor error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179573ErrorRunnable implements Runnable {
    final Audio179573 owner;
    final AudioItem item;

    Audio179573ErrorRunnable(Audio179573 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
