package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179576ToastRunnable
  implements Runnable
{
  final Audio179576 audio;

  Audio179576ToastRunnable(Audio179576 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
