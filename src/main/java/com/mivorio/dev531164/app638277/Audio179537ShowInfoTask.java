package com.mivorio.dev531164.app638277;

/**
 * Fallback shown on an asset descriptor error: displays only the item's own title and description.
 */
final class Audio179537ShowInfoTask implements Runnable {
    private final Audio179537 outer;
    private final AudioItem item;
    Audio179537ShowInfoTask(final Audio179537 context, final AudioItem item) {
        this.outer = context;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 shows loading progress, dialog 2 shows the track info.
        outer.removeDialog(3);
        outer.endTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";                        
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
