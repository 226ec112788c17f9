/*
 * Receives the result of a metadata lookup for one item and shows it in the owner's track-info
 * dialog: it closes dialog 3, ends the lookup, copies title and description from the item and
 * artist, album and year from the metadata, then opens dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179586MetadataListener implements MetadataListener
{
  final Audio179586 owner;
  final AudioItem item;
  
  Audio179586MetadataListener(Audio179586 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    owner.endTrackInfoLookup();
    owner.trackTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings, so
    // only the item's title and description appear.
    if (metadata != null)
    {
      owner.trackArtist = metadata.artist;
      owner.trackAlbum = metadata.album;
      owner.trackYear = metadata.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
