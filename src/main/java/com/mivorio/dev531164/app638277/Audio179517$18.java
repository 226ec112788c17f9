package com.mivorio.dev531164.app638277;

/**
 * Fallback used when the track's file descriptor cannot be read: shows track info with only the
 * item's title and description.
 */
final class Audio179517$18
implements Runnable {
    final Audio179517 this$0;
    final AudioItem item;

    Audio179517$18(Audio179517 audio179517, AudioItem audioItem) {
        this.this$0 = audio179517;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
        // The label separates this fallback from metadata-based views in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
