package com.mivorio.dev531164.app638277;

final class Audio179586MetadataListener implements MetadataListener
{
  final Audio179586 this$0;
  final AudioItem val$item;
  
  Audio179586MetadataListener(Audio179586 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Closes dialog 3 and shows dialog 2 with the item's title and description plus any artist,
    // album and year from the metadata.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackTitle = val$item.title;
    if (metadata != null)
    {
      this$0.trackArtist = metadata.artist;
      this$0.trackAlbum = metadata.album;
      this$0.trackYear = metadata.year;
    }
    else
    {
      // Without metadata the fields are set to empty strings rather than left with the previous
      // track's values.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
