/*
 * Closes the Audio554683 screen's progress dialog and reports with a long toast that the track
 * info could not be got; no info dialog follows.
 */
package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class Audio554683_ShowInfoErrorRunnable implements Runnable {
   final Audio554683 audio;

   Audio554683_ShowInfoErrorRunnable(Audio554683 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio554683.DIALOG_GET_TRACK_INFO);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
