/*
 * Runnable that fills the owner's track fields from the item alone, blanking artist, album, year
 * and shoutcast. It ends the info lookup, swaps dialog 3 for dialog 2 and logs an error-case
 * analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179524ErrorRunnable
  implements Runnable
{
  final Audio179524 owner;
  final AudioItem item;

  Audio179524ErrorRunnable(Audio179524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    this.owner.trackTitle = this.item.title;
    // Blanked so that no value from an earlier track is left in these fields.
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
