/*
 * Reports on the Audio554688 screen, with a long toast, that the track info could not be got.
 */
package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class Audio554688_ShowInfoErrorRunnable implements Runnable {

	private final Audio554688 owner;

	Audio554688_ShowInfoErrorRunnable(Audio554688 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Closes dialog 3 and shows a toast instead of dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
