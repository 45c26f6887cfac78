/*
 * Reads an asset's tags for a screen: doInBackground points a MediaMetadataRetriever at the
 * descriptor's byte range and wraps the result in a TrackInfo, and onPostExecute passes it, or
 * null on failure, to the listener.
 */
package com.obdeno.badbunny.ozuna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as the AssetFileDescriptor the screen opened (and this task
 * closes), for its InfoListener.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoListener listener;

    AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; offset and length select the asset's bytes within
            // the file the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read: the listener shows the item alone.
            return null;
        } finally {
            // Runs on success and failure alike, so the descriptor is closed once this returns and
            // must not be used afterwards.
            try {
                retriever.release();
                files[0].close();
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
