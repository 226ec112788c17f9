/*
 * Turns a metadata lookup result into the owner's track-info state. It copies artist, album and
 * year, takes title and description from the item, clears the shoutcast field, and swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179518MetadataListener implements MetadataListener {
   final AudioItem item;
   final Audio179518 owner;

   Audio179518MetadataListener(Audio179518 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      // A null result blanks the three tag fields, so the dialog still opens.
      if(metadata != null) {
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
