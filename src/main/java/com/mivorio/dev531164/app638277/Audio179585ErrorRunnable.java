/*
 * Runnable for a failed lookup. It closes dialog 3, ends the lookup and writes a title carrying
 * the cannot_get_metadata notice. It blanks the other fields except the item's description, resets
 * the scroll and shows dialog 2.
 */
package com.mivorio.dev531164.app638277;

final class Audio179585ErrorRunnable implements Runnable
{
  final Audio179585 owner;
  final AudioItem item;

  Audio179585ErrorRunnable(Audio179585 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    // Title "Intro" becomes "Intro", a blank line, then the notice; a null or empty title leaves
    // only the notice.
    this.owner.trackInfoTitle = this.item.title != null && this.item.title.length() > 0 ? this.item.title + "\n\n" + this.owner.getString(R.string.cannot_get_metadata) : this.owner.getString(R.string.cannot_get_metadata);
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
