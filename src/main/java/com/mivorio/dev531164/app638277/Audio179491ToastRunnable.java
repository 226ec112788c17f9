/*
 * Ends a failed info request by closing dialog 3 and showing a long toast that the selected item
 * could not be read.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179491ToastRunnable implements Runnable {

  Audio179491ToastRunnable(Audio179491 owner) {
    this.owner =  owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
  }

	final Audio179491 owner;
}
