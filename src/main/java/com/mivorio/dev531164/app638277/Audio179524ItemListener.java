/*
 * Passes metadata results for one audio item to its owner's showTrackInfo; on error codes -1 and
 * -3 it stores the returned HTML in the owner's lastBadHtml and ignores every other code.
 */
package com.mivorio.dev531164.app638277;

final class Audio179524ItemListener
  implements MetadataTask.ResultListener
{
  final Audio179524 owner;
  final AudioItem item;

  Audio179524ItemListener(Audio179524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastBadHtml = html;
  }
}
