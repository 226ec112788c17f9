/*
 * Fills the owner's track-info fields from a metadata result and the item, then swaps progress
 * dialog 3 for dialog 2 and logs the event; artist, album and year come from the metadata, or are
 * blanked when it is null.
 */
package com.mivorio.dev531164.app638277;

final class Audio179540MetadataListener implements MetadataListener {
   final Audio179540 owner;
   final AudioItem item;

   Audio179540MetadataListener(Audio179540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      // The metadata title wins only when present and non-empty; otherwise the item's own title is
      // kept.
      this.owner.trackTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : this.item.title;
      if(metadata != null) {
         this.owner.trackArtist = metadata.artist;
         this.owner.trackAlbum = metadata.album;
         this.owner.trackYear = metadata.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
