/*
 * Fills the owner's track-info fields for one item from the metadata that was read, then closes
 * dialog 3 and shows dialog 2. Artist, album and year come from the metadata and are blank when it
 * is null; the title is always the item's own.
 */
package com.mivorio.dev531164.app638277;

final class Audio179585MetadataListener implements MetadataListener
{
  final Audio179585 owner;
  final AudioItem item;

  Audio179585MetadataListener(Audio179585 owner, AudioItem item)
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
    // Stream text is always blank and description always comes from the item, never from the metadata.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
