package com.mivorio.dev531164.app638277;

final class Audio179577ItemListener implements MetadataTask.ResultListener {
  final Audio179577 outer;
  
  final AudioItem item;
  
  Audio179577ItemListener(Audio179577 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String source, int responseCode) {
    // Only the response codes -3 and -1 keep the stream URL. Every other error is
    // ignored.
    if (responseCode != -3 && responseCode != -1) {
      return;
    }
    this.outer.lastBadHtml = source;
  }
  
  @Override
  public final void onResult(TrackMetadata2 metadata) {
    this.outer.showTrackInfo(this.item, metadata);
  }
}
