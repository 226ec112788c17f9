/*
 * Runs when the item's asset is not found: it ends the owner's lookup, keeps only the item's title
 * and description, blanks the other fields and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179491ErrorRunnable implements Runnable {
  final AudioItem item;
  
  Audio179491ErrorRunnable(Audio179491 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.endTrackInfoLookup();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Invalid (Asset not found)");
  }

  final Audio179491 owner;
}
