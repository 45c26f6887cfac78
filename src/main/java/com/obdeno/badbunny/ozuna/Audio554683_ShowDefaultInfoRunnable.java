/*
 * Clears the Audio554683 screen's progress dialog, task and pending item, fills its info fields
 * from the item alone with a reset scroll, and opens the info dialog.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554683_ShowDefaultInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683_ShowDefaultInfoRunnable(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio554683.DIALOG_GET_TRACK_INFO);
      this.audio.clearTrackInfoTask();
      this.audio.clearPendingItem();
      this.audio.trackInfoTitle = this.item.title;
      // No info is fetched here, so these fields are always blank.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      // The description comes from the item, so it shows even when no tags were read.
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio554683.DIALOG_TRACK_INFO);
   }
}
