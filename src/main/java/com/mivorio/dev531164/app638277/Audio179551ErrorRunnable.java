package com.mivorio.dev531164.app638277;

final class Audio179551ErrorRunnable implements Runnable {
    final Audio179551 this$0;
    final AudioItem val$item;

    Audio179551ErrorRunnable(Audio179551 audio179551, AudioItem audioItem) {
        this.this$0 = audio179551;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // Logged separately so analytics can count the times track info fell back to item fields.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
