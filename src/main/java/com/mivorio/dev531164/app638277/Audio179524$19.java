package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179524$19
  implements Runnable
{
  final Audio179524 this$0;

  Audio179524$19(Audio179524 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and shows a long toast, since the duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
