package com.mivorio.dev531164.app638277;

/**
 * Show Android stream metadata or generate equivalent from item info.
 */
final class Audio179491MetadataListener implements MetadataListener {
  final  AudioItem item;

  Audio179491MetadataListener(Audio179491 audio179491, AudioItem audioitem) {
    this.outer = audio179491;
    item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two dialogs are not shown at once.
    outer.removeDialog(3);
    outer.endTrackInfoLookup();
    outer.trackInfoTitle = item.title;
    if (metadata != null) {
      if (metadata.title.length() > 0)
        outer.trackInfoTitle = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + metadata.title;
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    // The label tells this path apart from the asset-descriptor fallback in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  final Audio179491 outer;
}
