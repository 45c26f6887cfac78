/*
 * Removes the pending track-info dialog and shows a long toast saying that track info could not be
 * fetched.
 */
package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class ShowInfoErrorRunnable implements Runnable {

    ShowInfoErrorRunnable(Audio591698 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio591698.DIALOG_PENDING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    private final Audio591698 activity;
}
