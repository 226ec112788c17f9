package com.mivorio.dev531164.app638277;

final class Audio179577MetadataListener implements MetadataListener {
  final Audio179577 outer;
  
  final AudioItem item;
  
  Audio179577MetadataListener(Audio179577 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // Dismisses dialog 3 before dialog 2 shows the track info.
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // With no metadata the fields are blanked, so values from a previous track are never shown.
    if (metadata != null) {
      this.outer.trackInfoArtist = metadata.artist;
      this.outer.trackInfoAlbum = metadata.album;
      this.outer.trackInfoYear = metadata.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    } 
    // Always blank here, because a media file carries no Shoutcast info.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
