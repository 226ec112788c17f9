package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179586ToastRunnable
  implements Runnable
{
  final Audio179586 this$0;
  
  Audio179586ToastRunnable(Audio179586 audio)
  {
    this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the message is not hidden behind it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
