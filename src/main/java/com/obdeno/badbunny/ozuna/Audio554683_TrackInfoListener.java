/*
 * Receives a file track's tags for the Audio554683 screen: it closes the progress dialog, forgets
 * the finished task, copies artist, album and year from the TrackInfo when there is one, takes
 * title and description from the item, and opens the info dialog from its top.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554683_TrackInfoListener implements InfoListener {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683_TrackInfoListener(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(Audio554683.DIALOG_GET_TRACK_INFO);
      this.audio.clearTrackInfoTask();
      this.audio.trackInfoTitle = this.item.title;
      // With no info, artist, album and year are blank. Title and description always come from the
      // item.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.resetTrackInfoScroll();
      this.audio.showingTrackInfo = true;
      // The pending item is cleared only here, right before the dialog opens.
      this.audio.clearPendingItem();
      this.audio.showDialog(Audio554683.DIALOG_TRACK_INFO);
   }
}
