/*
 * Posted when no track info can be shown: it removes dialog 3 on the owner and then shows a long
 * toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179520ToastRunnable implements java.lang.Runnable {
    final com.mivorio.dev531164.app638277.Audio179520
                       owner;

    Audio179520ToastRunnable(final com.mivorio.dev531164.app638277.Audio179520 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
