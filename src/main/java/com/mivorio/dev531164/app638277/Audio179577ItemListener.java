package com.mivorio.dev531164.app638277;

/**
 * Receives the result of one item's stream metadata lookup. A result goes to the owner's
 * showTrackInfo together with the item the lookup was started for.
 */
final class Audio179577ItemListener implements MetadataTask.ResultListener {
  final Audio179577 owner;
  
  final AudioItem item;
  
  Audio179577ItemListener(Audio179577 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only the response codes -3 and -1 keep the stream URL. Every other error is
    // ignored.
    if (code != -3 && code != -1) {
      return;
    }
    this.owner.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(TrackMetadata2 metadata) {
    this.owner.showTrackInfo(this.item, metadata);
  }
}
