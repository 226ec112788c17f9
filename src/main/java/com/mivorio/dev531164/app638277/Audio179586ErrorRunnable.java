/*
 * Runnable that ends a failed track-info lookup for the owner: it closes dialog 3, fills the
 * owner's track fields from the item's title and description only, then shows dialog 2 and logs
 * the error case to analytics.
 */
package com.mivorio.dev531164.app638277;

final class Audio179586ErrorRunnable
  implements Runnable
{
  final Audio179586 owner;
  final AudioItem item;
  
  Audio179586ErrorRunnable(Audio179586 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.endTrackInfoLookup();
    owner.trackTitle = item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier track never appear
    // in dialog 2.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
