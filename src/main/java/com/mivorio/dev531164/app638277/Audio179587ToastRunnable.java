/*
 * As a Runnable, closes the owner's dialog 3 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179587ToastRunnable implements Runnable {
    final Audio179587 owner;
    
    Audio179587ToastRunnable(final Audio179587 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
