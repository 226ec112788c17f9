/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched, using the owner as the toast's context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class UnableToInfoTask implements Runnable {
    final Audio179536 owner;
    
    UnableToInfoTask(Audio179536 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
