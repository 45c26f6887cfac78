/*
 * Closes the owner's progress dialog and shows a long toast saying the track info could not be
 * had; no track-info field changes.
 */
package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class Audio554689_ShowInfoErrorRunnable implements Runnable {
	final Audio554689 owner;

	Audio554689_ShowInfoErrorRunnable(Audio554689 owner) {
		this.owner = owner;
	}

	@Override
	final public void run() {
		owner.removeDialog(Audio554689.DIALOG_GET_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
