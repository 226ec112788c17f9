/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, leaving the
 * owner's track fields unchanged.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179553_UnableToGetInfo implements Runnable {
    final Audio179553 owner;

    Audio179553_UnableToGetInfo(Audio179553 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
