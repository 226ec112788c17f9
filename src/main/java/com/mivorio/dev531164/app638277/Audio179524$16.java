package com.mivorio.dev531164.app638277;

final class Audio179524$16
  implements MetadataTask.ResultListener
{
  final Audio179524 this$0;
  final AudioItem val$a;

  Audio179524$16(Audio179524 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$a = item;
  }

  @Override
  public final void onResult(TrackMetadata2 info)
  {
    this.this$0.showTrackInfo(this.val$a, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -1 and -3 fall out of the switch and record the message. Code -2 and any other code
    // are ignored.
    switch (code)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastErrorText = message;
  }
}
