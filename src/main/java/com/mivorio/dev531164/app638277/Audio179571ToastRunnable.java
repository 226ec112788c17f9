/*
 * Closes dialog 3 on the owner and shows a long toast saying track info is unavailable, touching
 * no track-info fields.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179571ToastRunnable implements Runnable {
    final Audio179571 owner;

    Audio179571ToastRunnable(Audio179571 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
