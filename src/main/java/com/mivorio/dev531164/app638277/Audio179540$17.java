package com.mivorio.dev531164.app638277;

/**
 * Fills the track info fields from media metadata and opens the info display.
 */
final class Audio179540$17 implements MetadataListener {
   final Audio179540 this$0;
   final AudioItem val$item;

   Audio179540$17(Audio179540 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.val$item.title;
      // Without metadata, artist, album and year are set to empty strings rather than left from
      // the previous track.
      if(metadata != null) {
         this.this$0.trackArtist = metadata.artist;
         this.this$0.trackAlbum = metadata.album;
         this.this$0.trackYear = metadata.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      // The shoutcast field is always cleared, since this path covers file metadata only.
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
