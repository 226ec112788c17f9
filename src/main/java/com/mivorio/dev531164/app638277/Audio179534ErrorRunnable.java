/*
 * Shows track info without metadata: closes progress dialog 3, ends the owner's lookup, takes
 * title and description from the item, blanks the other fields, resets the scroll, marks the info
 * as showing, opens dialog 2 and logs an error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179534ErrorRunnable
    implements Runnable
{
    final Audio179534 owner;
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

    Audio179534ErrorRunnable(Audio179534 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
