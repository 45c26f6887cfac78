package com.obdeno.badbunny.ozuna;

final class Audio554683$16 implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683$16(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataFetched(TrackMetadata metadata) {
      // Forwards the metadata together with the item this listener was created for.
      Audio554683.access$3300(this.audio, this.item, metadata);
   }

   @Override
   public final void onMetadataError(String response, int resultCode) {
      // Only result codes -3 and -1 keep the response. Other codes leave the previous lastHtml as
      // it was.
      if(resultCode == -3 || resultCode == -1) {
         this.audio.lastHtml = response;
      }

   }
}
