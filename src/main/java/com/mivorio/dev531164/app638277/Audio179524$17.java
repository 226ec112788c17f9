package com.mivorio.dev531164.app638277;

final class Audio179524$17
  implements MetadataListener
{
  final Audio179524 this$0;
  final AudioItem val$a;

  Audio179524$17(Audio179524 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is dismissed before dialog 2 with the track info is shown. Missing metadata leaves
    // artist, album and year empty rather than stale.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackTitle = this.val$a.title;
    if (metadata != null)
    {
      this.this$0.trackArtist = metadata.artist;
      this.this$0.trackAlbum = metadata.album;
      this.this$0.trackYear = metadata.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
