package com.mivorio.dev531164.app638277;

/**
 * Hands fetched track metadata to the activity and remembers the URL of a failed lookup.
 */
final class Audio179491ItemListener implements MetadataTask.ResultListener {
  final AudioItem item;

  Audio179491ItemListener(Audio179491 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackMetadata2 info)
  {
    // The result goes to showTrackInfo with the item stored when this listener was created, not
    // with whatever the owner selected later.
    owner.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 record the URL; other failures leave lastBadHtmlUrl unchanged.
    if (code == -3 || code == -1)
      owner.lastBadHtmlUrl = html;
  }

  final Audio179491 owner;
}
