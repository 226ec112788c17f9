package com.mivorio.dev531164.app638277;

final class Audio179577ErrorRunnable implements Runnable {
  final Audio179577 outer;
  
  final AudioItem item;
  
  Audio179577ErrorRunnable(Audio179577 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  /**
   * Fallback when the asset cannot be opened. It shows only the item's own title and description,
   * and blanks the fields metadata would fill.
   */
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
