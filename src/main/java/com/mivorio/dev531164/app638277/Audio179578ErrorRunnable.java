package com.mivorio.dev531164.app638277;

/**
 * Fallback that shows only the item's title and description when no track metadata can be read.
 */
final class Audio179578ErrorRunnable implements Runnable {
    final Audio179578 this$0;
    final AudioItem val$item;

    Audio179578ErrorRunnable(Audio179578 audio179578, AudioItem audioItem) {
        this.this$0 = audio179578;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.fillTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
