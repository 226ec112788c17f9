package com.mivorio.dev531164.app638277;

/**
 * Metadata lookup result handler tied to one audio item.
 */
final class Audio179540$16 implements MetadataTask.ResultListener {
   final Audio179540 this$0;
   final AudioItem val$item;

   Audio179540$16(Audio179540 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackMetadata2 metadata) {
      this.this$0.showTrackInfo(this.val$item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      // Only error codes -3 and -1 record the stream URL; other errors are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }
   }
}
