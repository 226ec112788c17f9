/*
 * Takes a TrackMetadata result for one item, closes the owner's dialog 3, calls
 * endTrackInfoLookup, and fills the track-info fields before opening dialog 2. The title always
 * comes from the item. Artist, album and year come from the metadata, or are blank when the
 * metadata is null; the stream text stays empty.
 */
package com.mivorio.dev531164.app638277;

final class Audio179577MetadataListener implements MetadataListener {
  final Audio179577 owner;
  
  final AudioItem item;
  
  Audio179577MetadataListener(Audio179577 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoLookup();
    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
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
