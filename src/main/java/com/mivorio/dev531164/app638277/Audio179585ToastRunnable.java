/*
 * Runnable that closes the owner's dialog 3 and shows the error_getting_track_info message as a
 * long toast.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179585ToastRunnable implements Runnable
{
  final Audio179585 owner;

  Audio179585ToastRunnable(Audio179585 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
  }
}
