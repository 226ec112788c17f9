package com.mivorio.dev531164.app638277;

final class Audio179517$17
implements MetadataListener {
    final Audio179517 this$0;
    final AudioItem item;

    Audio179517$17(Audio179517 audio179517, AudioItem audioItem) {
        this.this$0 = audio179517;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is closed before track info dialog 2 opens; absent metadata leaves artist,
        // album and genre empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoGenre = trackMetadata.genre;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // The comment is always cleared and the description always comes from the item, not from
        // the metadata.
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
