package com.mivorio.dev531164.app638277;

/**
 * Bound to one item, so a late result is still shown for the item it was asked for.
 */
final class Audio179586ItemListener implements MetadataTask.ResultListener
{
  final Audio179586 owner;
  final AudioItem item;
  
  Audio179586ItemListener(Audio179586 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the stream URL as lastBadHtml; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      owner.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onResult(TrackMetadata2 mediaInfo)
  {
    // The owner decides how the result is shown; this listener only passes on which item it
    // belongs to.
    owner.showTrackInfo(item, mediaInfo);
  }
}
