package com.mivorio.dev531164.app638277;

/**
 * Item listener for one audio item's prompt dialog; media info is passed back to the owner with
 * this item.
 */
final class Audio179585ItemListener implements MetadataTask.ResultListener
{
  final Audio179585 owner;
  final AudioItem item;

  Audio179585ItemListener(Audio179585 paramAudio179585, AudioItem paramAudioItem)
  {
    this.owner = paramAudio179585;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackMetadata2 paramMediaInfo)
  {
    this.owner.showTrackInfo(this.item, paramMediaInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // Only these two values reach the assignment below; any other item value returns without
    // recording the string.
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = paramString;
  }
}
