/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be got, using
 * the owner as context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179532ToastRunnable implements Runnable {
    final Audio179532 owner;
    
    Audio179532ToastRunnable(Audio179532 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
