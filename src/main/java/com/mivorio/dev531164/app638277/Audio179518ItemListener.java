package com.mivorio.dev531164.app638277;

/**
 * Fetch callback that passes stream metadata for one audio item back to its activity.
 */
final class Audio179518ItemListener implements MetadataTask.ResultListener {
   final AudioItem item;
   final Audio179518 owner;

   Audio179518ItemListener(Audio179518 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the stream URL as the last bad HTML; other error codes are ignored.
      if(code == -3 || code == -1) {
         // A later qualifying error overwrites the stored value.
         this.owner.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackMetadata2 metadata) {
      // A result is passed on together with the item this listener was created for.
      this.owner.showTrackInfo(this.item, metadata);
   }
}
