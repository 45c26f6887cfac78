package com.obdeno.badbunny.ozuna;

final class Audio554683$18 implements Runnable {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683$18(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio554683.access$5300(this.audio);
      // Unlike the info listener, this runs access$5500 before the fields are filled.
      Audio554683.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // No info is fetched here, so these fields are always blank.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio554683.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
