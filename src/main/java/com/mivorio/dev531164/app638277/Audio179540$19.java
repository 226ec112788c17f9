package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Clears dialog 3 and shows a long toast when track info cannot be obtained.
 */
final class Audio179540$19 implements Runnable {
   final Audio179540 this$0;

   Audio179540$19(Audio179540 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
