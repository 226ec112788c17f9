package com.mivorio.dev531164.app638277;

final class Audio179524$18
  implements Runnable
{
  final Audio179524 this$0;
  final AudioItem val$a;

  Audio179524$18(Audio179524 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    // Fallback when the asset cannot be read: only the title and description from the item are
    // shown, and the other fields are cleared.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackTitle = this.val$a.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
