package com.mivorio.dev531164.app638277;

/**
 * Fallback track info built from the item alone when reading the asset descriptor fails.
 */
final class Audio179491ErrorRunnable implements Runnable {
  final AudioItem item;
  
  Audio179491ErrorRunnable(Audio179491 audio179491, AudioItem audioitem) {
    this.outer = audio179491;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.endTrackInfoLookup();
    outer.trackInfoTitle = item.title;
    // Fields are cleared so values from an earlier track do not remain in the dialog.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Invalid (Asset not found)");
  }

  final Audio179491 outer;
}
