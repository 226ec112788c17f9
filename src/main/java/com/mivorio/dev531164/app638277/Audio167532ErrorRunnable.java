/*
 * Runnable that, when run, removes dialog 3 on the owner and calls its endTrackInfoLookup. It then
 * fills the owner's track-info fields from the item alone, shows dialog 2 and logs an
 * asset-descriptor error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio167532ErrorRunnable
				implements Runnable
{
    final Audio167532 owner;
    final AudioItem item;

    Audio167532ErrorRunnable(Audio167532 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.endTrackInfoLookup();
        owner.infoTitle = item.title;
        // Only the item's own title and description survive; the other fields are blanked so
        // values from an earlier lookup do not remain in them.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoReady = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
