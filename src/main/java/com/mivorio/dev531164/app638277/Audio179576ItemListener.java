package com.mivorio.dev531164.app638277;

final class Audio179576ItemListener
  implements MetadataTask.ResultListener
{
  final Audio179576 audio;
  final AudioItem item;

  Audio179576ItemListener(Audio179576 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 store the failing stream URL; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onResult(TrackMetadata2 mediaInfo)
  {
    this.audio.showTrackInfo(this.item, mediaInfo);
  }
}
