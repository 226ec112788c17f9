package com.mivorio.dev531164.app638277;

final class Audio179576ItemListener
  implements MetadataTask.ResultListener
{
  final Audio179576 owner;
  final AudioItem item;

  Audio179576ItemListener(Audio179576 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 store the failing stream URL; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  /**
   * Passes the result straight to the owner. Errors in onError above only store the url and show
   * nothing.
   */
  @Override
  public final void onResult(TrackMetadata2 mediaInfo)
  {
    this.owner.showTrackInfo(this.item, mediaInfo);
  }
}
