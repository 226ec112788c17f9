package com.mivorio.dev531164.app638277;

final class Audio179578MetadataListener implements MetadataListener {
    final Audio179578 this$0;
    final AudioItem val$item;

    Audio179578MetadataListener(Audio179578 audio179578, AudioItem audioItem) {
        this.this$0 = audio179578;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is closed before dialog 2 opens with the track info.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();

        this.this$0.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.val$item.title;

        // With no metadata the fields are blanked so values from an earlier track are not shown.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.fillTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
