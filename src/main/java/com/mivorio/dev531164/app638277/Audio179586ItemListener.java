package com.mivorio.dev531164.app638277;

final class Audio179586ItemListener implements MetadataTask.ResultListener
{
  final Audio179586 this$0;
  final AudioItem val$item;
  
  Audio179586ItemListener(Audio179586 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = message;
    }
  }
  
  @Override
  public final void onResult(TrackMetadata2 mediaInfo)
  {
    this$0.showTrackInfo(val$item, mediaInfo);
  }
}
