/*
 * Runnable that closes the owner's dialog 3 and ends its pending track-info lookup. It then fills
 * the owner's track info fields with only the item's title and description, blanking artist,
 * album, year and stream details. Finally it shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179508ErrorRunnable implements Runnable
{
    private final Audio179508 owner;
    private final AudioItem item;

    Audio179508ErrorRunnable(Audio179508 owner, AudioItem item) {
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
