/*
 * Runs as an AsyncTask. doInBackground reads the first URL's tags into a TrackInfo, or returns
 * null when the retriever fails, and onPostExecute passes that result to the listener on the main
 * thread.
 */
package com.obdeno.badbunny.ozuna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset, given by its URL, for its InfoListener.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoListener listener;

    StreamInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers also takes http URLs, not only file paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // The tags are copied out before finally releases the retriever, since TrackInfo reads
            // from it while it is still open.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read: the listener shows the item alone.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
