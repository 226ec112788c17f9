/*
 * Takes one lookup's metadata and shows it on the owner. It closes dialog 3, ends the lookup, and
 * takes title and description from the item. Artist, album and year come from the metadata, or are
 * blank when it is null. The shoutcast text is cleared and the scroll reset before dialog 2 opens
 * with an analytics event.
 */
package com.mivorio.dev531164.app638277;

final class Audio179576MetadataListener
  implements MetadataListener
{
  final Audio179576 owner;
  final AudioItem item;

  Audio179576MetadataListener(Audio179576 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
