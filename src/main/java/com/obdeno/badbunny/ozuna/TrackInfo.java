/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the object stays usable
 * after the retriever is released.
 */
package com.obdeno.badbunny.ozuna;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags for the track info dialog. A tag the file lacks is blank, never null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag; mapping it to blank here lets callers use
        // the fields without checks.
        return value != null ? value : "";
    }
}
