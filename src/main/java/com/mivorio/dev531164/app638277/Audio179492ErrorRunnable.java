/*
 * Runs when the lookup fails with an asset file descriptor error: it ends the owner's lookup,
 * keeps only the item's title and description and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179492ErrorRunnable
    implements Runnable
{

    final Audio179492 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        // Blanked so an earlier track's values stay out of dialog 2.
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

    Audio179492ErrorRunnable(Audio179492 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }
}
