/*
 * Shows track info for an item from the item alone, after a lookup that failed. It closes dialog
 * 3, ends the lookup, clears every metadata field except title and description, opens dialog 2 and
 * logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179561ErrorRunnable implements Runnable
{
    final Audio179561 owner;
   final AudioItem item;


    Audio179561ErrorRunnable(Audio179561 owner, AudioItem item)
    {
        this.owner = owner;
       this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio179561.endTrackInfoLookup(owner);
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio179561.resetTrackInfoScroll(owner);
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
