/*
 * Shows track info after a failed lookup. It closes dialog 3, ends the lookup, keeps the item's
 * title and description, blanks artist, album, year and the shoutcast field, then opens dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179518ErrorRunnable implements Runnable {
   final AudioItem item;
   final Audio179518 owner;

   Audio179518ErrorRunnable(Audio179518 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      // This label marks the error path in the analytics events.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
