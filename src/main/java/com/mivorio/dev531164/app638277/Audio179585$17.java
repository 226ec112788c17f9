package com.mivorio.dev531164.app638277;

/**
 * Fills the owner's track info fields from metadata for one item and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio179585$17 implements MetadataListener
{
  final Audio179585 owner;
  final AudioItem item;

  Audio179585$17(Audio179585 paramAudio179585, AudioItem paramAudioItem)
  {
    this.owner = paramAudio179585;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.owner.removeDialog(3);
    Audio179585.access$4900(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // Null metadata still shows the dialog, with artist, album and year blank instead of absent.
    if (paramTrackMetadata != null)
    {
      this.owner.trackInfoArtist = paramTrackMetadata.artist;
      this.owner.trackInfoAlbum = paramTrackMetadata.album;
      this.owner.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Comment is always blank and description always comes from the item, never from the metadata.
    this.owner.trackInfoComment = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio179585.access$4700(this.owner);
    this.owner.showingTrackInfo = true;
    Audio179585.access$5200(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
