package com.mivorio.dev531164.app638277;

final class Audio179586ErrorRunnable
  implements Runnable
{
  final Audio179586 this$0;
  final AudioItem val$item;
  
  Audio179586ErrorRunnable(Audio179586 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Runs when track info could not be read; it shows dialog 2 with only the item's title and
    // description, so earlier values do not remain.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
