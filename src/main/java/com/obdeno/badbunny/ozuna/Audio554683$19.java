package com.obdeno.badbunny.ozuna;

import android.widget.Toast;

final class Audio554683$19 implements Runnable {
   final Audio554683 audio;

   Audio554683$19(Audio554683 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
