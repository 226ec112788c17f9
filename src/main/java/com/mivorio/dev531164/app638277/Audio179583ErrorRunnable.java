package com.mivorio.dev531164.app638277;

final class Audio179583ErrorRunnable implements Runnable {
    final /* synthetic */ Audio179583 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio179583ErrorRunnable(Audio179583 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // This is the fallback when metadata cannot be read: the title and description come from
        // the item and the rest is left blank.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label tells this error path apart from the MediaMetadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
