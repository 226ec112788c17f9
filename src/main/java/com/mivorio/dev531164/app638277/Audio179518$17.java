package com.mivorio.dev531164.app638277;

/**
 * Shows the track info dialog, filling it from the metadata or with blanks when the metadata is
 * null.
 */
final class Audio179518$17 implements MetadataListener {
   final AudioItem val$audioItem;
   final Audio179518 this$0;

   Audio179518$17(Audio179518 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
      this.this$0.removeDialog(3);
      this.this$0.endTrackInfoLookup();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         // Empty strings rather than null, so the fields always hold text even when no metadata
         // was found.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
