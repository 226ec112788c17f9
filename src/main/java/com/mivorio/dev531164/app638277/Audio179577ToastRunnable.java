package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179577ToastRunnable implements Runnable {
  final Audio179577 outer;
  
  Audio179577ToastRunnable(Audio179577 audio) {
    this.outer = audio;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Dialog 3 is removed without showing the info dialog. The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
