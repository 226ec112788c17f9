package com.mivorio.dev531164.app638277;

/**
 * Fetch callback that passes stream metadata for one audio item back to its activity.
 */
final class Audio179518$16 implements MetadataTask.ResultListener {
   final AudioItem val$audioItem;
   final Audio179518 this$0;

   Audio179518$16(Audio179518 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$audioItem = item;
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the stream URL as the last bad HTML; other error codes are ignored.
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }

   @Override
   public final void onResult(TrackMetadata2 metadata) {
      this.this$0.showTrackInfo(this.val$audioItem, metadata);
   }
}
