/*
 * Closes the owner's dialog 3 and calls endTrackInfoLookup. It then fills the owner's track-info
 * fields from the item alone, leaving artist, album, year and stream text empty. Finally it resets
 * the scroll, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179577ErrorRunnable implements Runnable {
  final Audio179577 owner;
  
  final AudioItem item;
  
  Audio179577ErrorRunnable(Audio179577 owner, AudioItem item) {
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
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
