/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179518ToastRunnable implements Runnable {
   final Audio179518 owner;

   Audio179518ToastRunnable(Audio179518 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
