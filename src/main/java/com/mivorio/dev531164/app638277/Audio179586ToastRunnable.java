package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * The owner is used as the toast's Context, so it must be one.
 */
final class Audio179586ToastRunnable
  implements Runnable
{
  final Audio179586 owner;
  
  Audio179586ToastRunnable(Audio179586 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is closed first so the message is not hidden behind it.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
