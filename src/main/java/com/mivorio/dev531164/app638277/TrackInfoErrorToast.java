/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast, using the owner
 * as the context.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio179535 owner;

    TrackInfoErrorToast(final Audio179535 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
