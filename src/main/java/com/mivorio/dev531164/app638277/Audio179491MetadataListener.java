/*
 * Builds the owner's track info from a finished metadata read for one item, then swaps dialog 3
 * for dialog 2 and logs the event.
 */
package com.mivorio.dev531164.app638277;

/**
 * Show Android stream metadata or generate equivalent from item info.
 */
final class Audio179491MetadataListener implements MetadataListener {
  final  AudioItem item;

  Audio179491MetadataListener(Audio179491 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    owner.endTrackInfoLookup();
    owner.trackInfoTitle = item.title;
    if (metadata != null) {
      // A non-empty stream title goes under the item title after a blank line: with "\n" as
      // separator, "Intro" and "Live" give "Intro\n\nLive".
      if (metadata.title.length() > 0)
        owner.trackInfoTitle = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + metadata.title;
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else {
      // Null metadata blanks these so an earlier track's values are not shown.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.resetTrackInfoScroll();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  final Audio179491 owner;
}
