package com.obdeno.badbunny.ozuna;

final class Audio554683$17 implements InfoListener {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683$17(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.audio.removeDialog(3);
      Audio554683.access$5300(this.audio);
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
      Audio554683.access$5100(this.audio);
      // Set before showDialog(2) is called.
      this.audio.showingTrackInfo = true;
      Audio554683.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
