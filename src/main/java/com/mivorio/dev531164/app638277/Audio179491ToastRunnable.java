package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio179491ToastRunnable implements Runnable {

  Audio179491ToastRunnable(Audio179491 audio179491) {
    this.outer =  audio179491;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  }

	final Audio179491 outer;
}
