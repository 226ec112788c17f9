/*
 * Closes dialog 3 on the owner and shows a long toast saying the selected item could not be read.
 */
package com.mivorio.dev531164.app638277;

import android.widget.Toast;

final class Audio179502ToastRunnable implements Runnable {

	private final Audio179502 owner;

	Audio179502ToastRunnable(Audio179502 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}

}
