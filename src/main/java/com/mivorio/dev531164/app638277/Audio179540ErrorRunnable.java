/*
 * Shows track info without metadata: closes progress dialog 3, ends the owner's lookup, copies
 * title and description from the item, blanks artist, album, year and shoutcast, resets the
 * scroll, opens dialog 2 and logs an error event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179540ErrorRunnable implements Runnable {
   final Audio179540 owner;
   final AudioItem item;

   Audio179540ErrorRunnable(Audio179540 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.endTrackInfoLookup();
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      this.owner.resetTrackInfoScroll();
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
