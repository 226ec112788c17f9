/*
 * Dismisses the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * packaged as a Runnable so it can run later.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179544ToastRunnable implements Runnable {
    final Audio179544 owner;

    Audio179544ToastRunnable(final Audio179544 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
