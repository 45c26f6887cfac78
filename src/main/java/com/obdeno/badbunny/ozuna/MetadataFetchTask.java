/*
 * Fetches a stream server's status page in the background and turns it into TrackMetadata for a
 * listener on the main thread. doInBackground stores the URL and a result code in fields.
 * onPostExecute then calls onMetadataError first when the code isn't 0, and onMetadataFetched in
 * every case.
 */
package com.obdeno.badbunny.ozuna;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's TrackMetadata from its server's status page, /7.html on the stream's host
 * and port, for its Listener.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /** Hears, on the main thread, how the fetch went. */
    interface Listener {
        /** The page's figures, or TrackMetadata.empty() when there are none. */
        void onMetadataFetched(TrackMetadata metadata);

        /**
         * Comes first when the page could not be read, with the stream URL the task was given and
         * a code: -1 the server answered with an HTTP error, -2 it could not be reached (it may
         * be later), -3 it answered something that is no status page.
         */
        void onMetadataError(String url, int code);
    }

    private final Listener listener;
    /**
     * AsyncTask runs doInBackground before onPostExecute, so these fields written on the worker
     * thread are seen there.
     */
    private String url;
    /**
     * 0 on success; -1, -2 or -3 as the Listener describes.
     */
    private int code;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends a client that is no browser its audio instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = -1;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line).append('\n');
                }
                TrackMetadata metadata = TrackMetadata.parse(page.toString());
                // A page that parse can't read gives -3 and null.
                code = metadata != null ? 0 : -3;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included, gives -2.
            code = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (code != 0) {
            listener.onMetadataError(url, code);
        }
        // The listener always gets an object, never null.
        listener.onMetadataFetched(metadata != null ? metadata : TrackMetadata.empty());
    }
}
