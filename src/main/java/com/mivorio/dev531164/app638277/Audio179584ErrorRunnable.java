/*
 * Runnable for a failed lookup. It removes dialog 3, ends the lookup and shows dialog 2 with only
 * the item's title and description, every other track-info field blank and the scroll reset, then
 * logs the error.
 */
package com.mivorio.dev531164.app638277;

final class Audio179584ErrorRunnable implements Runnable
{
    final Audio179584 owner;
    final AudioItem item;

    Audio179584ErrorRunnable(final Audio179584 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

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
}
