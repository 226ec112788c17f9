package com.mivorio.dev531164.app638277;

/**
 * Fallback when metadata cannot be read: shows the dialog with only title and description.
 */
final class MetadataErrorTask implements Runnable {
    final Audio179536 outer;
    final AudioItem item;
    
    MetadataErrorTask(Audio179536 activity, AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTimeoutHandler();
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.adLoadSequence();
        outer.showingTrackInfo = true;
        outer.showDialog(2); // TrackInfo Dialog
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
