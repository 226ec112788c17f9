package com.mivorio.dev531164.app638277;

/**
 * Metadata lookup result handler tied to one audio item.
 */
final class Audio179540ItemListener implements MetadataTask.ResultListener {
   final Audio179540 owner;
   final AudioItem item;

   Audio179540ItemListener(Audio179540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   /**
    * Every result, including an empty one, is passed unchanged to the owner together with the item
    * this listener was built with.
    */
   @Override
   public final void onResult(TrackMetadata2 metadata) {
      this.owner.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 record the stream URL; other errors are ignored.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }
   }
}
