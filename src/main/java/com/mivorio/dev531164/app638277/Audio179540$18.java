package com.mivorio.dev531164.app638277;

/**
 * Fallback when the asset descriptor could not be read: shows the item's title and description
 * with all other fields blank.
 */
final class Audio179540$18 implements Runnable {
   final Audio179540 this$0;
   final AudioItem val$item;

   Audio179540$18(Audio179540 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.resetTrackInfo();
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      // The event label marks this as the error path for analytics.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
