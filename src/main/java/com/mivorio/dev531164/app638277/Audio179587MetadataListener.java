package com.mivorio.dev531164.app638277;

/**
 * Fills the track info panel from loaded metadata for one item and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio179587MetadataListener implements MetadataListener {
    final Audio179587 this$0;
    final AudioItem val$audioItem;
    
    Audio179587MetadataListener(final Audio179587 this$0, final AudioItem val$audioItem) {
        super();
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.val$audioItem.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.bindTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
