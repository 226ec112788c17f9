/*
 * Relays a finished lookup to the owner's showTrackInfo. On error it records the reported text in
 * lastBadHtml only for codes -3 and -1, which fall through the switch, while every other code
 * returns.
 */
package com.mivorio.dev531164.app638277;

final class Audio179585ItemListener implements MetadataTask.ResultListener
{
  final Audio179585 owner;
  final AudioItem item;

  Audio179585ItemListener(Audio179585 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 mediaInfo)
  {
    this.owner.showTrackInfo(this.item, mediaInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
