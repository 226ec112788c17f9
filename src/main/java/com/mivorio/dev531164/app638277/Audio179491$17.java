package com.mivorio.dev531164.app638277;

/**
 * Show Android stream metadata or generate equivalent from item info.
 */
final class Audio179491$17 implements MetadataCallback {
  final  AudioItem item;

  Audio179491$17(Audio179491 audio179491, AudioItem audioitem) {
    this.outer = audio179491;
    item = audioitem;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 opens, so the two dialogs are not shown at once.
    outer.removeDialog(3);
    Audio179491.access$4900(outer);
    outer.trackInfoTitle = item.title;
    if (metadata != null) {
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
    Audio179491.access$4700(outer);
    outer.showingTrackInfo = true;
    Audio179491.access$5200(outer);
    outer.showDialog(2);
    // The label tells this path apart from the asset-descriptor fallback in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  final Audio179491 outer;
}
