/*
 * Closes the owner's dialog 3 and shows the unable-to-get-track-info string as a long toast, with
 * the owner as the toast's context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179577ToastRunnable implements Runnable {
  final Audio179577 owner;
  
  Audio179577ToastRunnable(Audio179577 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed without showing the info dialog.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
