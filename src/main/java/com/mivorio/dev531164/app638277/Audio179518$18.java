package com.mivorio.dev531164.app638277;

/**
 * Fallback used when the file descriptor fails: it shows track info with only the item's own title
 * and description.
 */
final class Audio179518$18 implements Runnable {
   final AudioItem val$audioItem;
   final Audio179518 this$0;

   Audio179518$18(Audio179518 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.endTrackInfoLookup();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.resetTrackInfoScroll();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
