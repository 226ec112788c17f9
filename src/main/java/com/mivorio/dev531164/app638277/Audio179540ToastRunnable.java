/*
 * Closes the owner's progress dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179540ToastRunnable implements Runnable {
   final Audio179540 owner;

   Audio179540ToastRunnable(Audio179540 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
