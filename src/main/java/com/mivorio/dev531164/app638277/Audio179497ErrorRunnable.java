package com.mivorio.dev531164.app638277;

final class Audio179497ErrorRunnable
    implements Runnable {
        final AudioItem item;
        final Audio179497 this$0;

    Audio179497ErrorRunnable(Audio179497 audio179497, AudioItem audioitem) {
        this$0 = audio179497;
        item = audioitem;
    }

    /**
     * Fallback when metadata cannot be read, as the analytics label records: it shows the same
     * dialog with only the title and description filled in.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.endTrackInfoLookup();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
