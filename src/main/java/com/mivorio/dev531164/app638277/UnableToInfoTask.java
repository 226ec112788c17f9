package com.mivorio.dev531164.app638277;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user the info could not be fetched.
 */
final class UnableToInfoTask implements Runnable {
    final Audio179536 outer;
    
    UnableToInfoTask(Audio179536 activity) {
        super();
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
