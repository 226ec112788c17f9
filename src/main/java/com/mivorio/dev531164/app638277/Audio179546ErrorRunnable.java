/*
 * Fallback track-info display for one item: it closes dialog 3, takes title and description from
 * the item, clears artist, album, year and Shoutcast, resets scrolling, shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179546ErrorRunnable
    implements Runnable {

    final Audio179546 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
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

    Audio179546ErrorRunnable(Audio179546 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
