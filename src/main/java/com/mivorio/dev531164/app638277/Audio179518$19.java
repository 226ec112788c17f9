package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audio179518$19 implements Runnable {
   final Audio179518 this$0;

   Audio179518$19(Audio179518 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
