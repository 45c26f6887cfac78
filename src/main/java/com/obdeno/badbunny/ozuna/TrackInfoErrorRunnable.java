/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it sets no
 * track-info fields and opens no other dialog.
 */
package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio554685 activity;

    TrackInfoErrorRunnable(Audio554685 activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
