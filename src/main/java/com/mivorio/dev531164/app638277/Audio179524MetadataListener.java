/*
 * Callback that receives one item's metadata and fills the owner's track fields. Title and
 * description come from the item, and the other fields come from the metadata or are blanked.
 */
package com.mivorio.dev531164.app638277;

final class Audio179524MetadataListener
  implements MetadataListener
{
  final Audio179524 owner;
  final AudioItem item;

  Audio179524MetadataListener(Audio179524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    this.owner.trackTitle = this.item.title;
    // A null result gets the same handling as the error runnable: the three fields are set to
    // empty strings rather than left holding an earlier track's values.
    if (metadata != null)
    {
      this.owner.trackArtist = metadata.artist;
      this.owner.trackAlbum = metadata.album;
      this.owner.trackYear = metadata.year;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    // This metadata carries no shoutcast value, so the field is cleared on both branches.
    this.owner.trackShoutcast = "";
    this.owner.trackDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
