/*
 * Runnable used when the metadata lookup for one audio item fails. It closes dialog 3, ends the
 * lookup and shows the track-info dialog with only the item's title and description, leaving the
 * other fields blank.
 */
package com.mivorio.dev531164.app638277;

final class MetadataErrorTask implements Runnable {
    final Audio179536 owner;
    final AudioItem item;
    
    MetadataErrorTask(Audio179536 owner, AudioItem item) {
        super();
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
        owner.showDialog(2); // TrackInfo Dialog
        // The event label marks this error path apart from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
