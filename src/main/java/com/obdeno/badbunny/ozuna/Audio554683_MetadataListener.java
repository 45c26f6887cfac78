/*
 * Connects a stream metadata fetch for one item to the Audio554683 screen: success goes to its
 * showTrackInfo with the item, and failure with code -1 or -3 records the address in its
 * lastFailedUrl.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554683_MetadataListener implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio554683 audio;

   Audio554683_MetadataListener(Audio554683 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataFetched(TrackMetadata metadata) {
      // Forwards the metadata together with the item this listener was created for.
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onMetadataError(String url, int code) {
      // -1: the server answered with an HTTP error, -2: it could not be reached, -3: it answered
      // something that is no status page. Only -1 and -3 keep the URL.
      if(code == -3 || code == -1) {
         // A -2 leaves the recorded address as it was.
         this.audio.lastFailedUrl = url;
      }

   }
}
