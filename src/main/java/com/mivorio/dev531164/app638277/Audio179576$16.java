package com.mivorio.dev531164.app638277;

final class Audio179576$16
  implements PromptDialog.ItemListener
{
  final Audio179576 audio;
  final AudioItem item;

  Audio179576$16(Audio179576 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onItemError(String html, int errorCode)
  {
    // Only error codes -3 and -1 store the HTML; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onItemLoaded(MediaInfo mediaInfo)
  {
    Audio179576.access$3100(this.audio, this.item, mediaInfo);
  }
}
