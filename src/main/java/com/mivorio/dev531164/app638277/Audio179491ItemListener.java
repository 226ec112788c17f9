package com.mivorio.dev531164.app638277;

/**
 * Hands fetched track metadata to the activity and remembers the URL of a failed lookup.
 */
final class Audio179491ItemListener implements MetadataTask.ResultListener {
  final AudioItem item;

  Audio179491ItemListener(Audio179491 audio179491, AudioItem audioitem) {
    this.outer = audio179491;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackMetadata2 trackmetadata2)
  {
    outer.showTrackInfo(item, trackmetadata2);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 record the URL; other failures leave lastBadHtmlUrl unchanged.
    if (errorCode == -3 || errorCode == -1)
      outer.lastBadHtmlUrl = url;
  }

  final Audio179491 outer;
}
