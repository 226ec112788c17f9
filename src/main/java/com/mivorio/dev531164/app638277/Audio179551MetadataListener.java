package com.mivorio.dev531164.app638277;

final class Audio179551MetadataListener implements MetadataListener {
    final Audio179551 this$0;
    final AudioItem val$item;

    Audio179551MetadataListener(Audio179551 audio179551, AudioItem audioItem) {
        this.this$0 = audio179551;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev531164.app638277.MetadataListener
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is closed first so it is not left showing under the track info dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = trackMetadata != null && trackMetadata.title.length() > 0 ? trackMetadata.title : this.val$item.title;
        // A null result still opens the dialog, with the item's own title and description and
        // blank artist, album and year.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            // Empty strings rather than null keep the text views from showing stale values.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The label records that the details came from media metadata, separating this from the
        // error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
