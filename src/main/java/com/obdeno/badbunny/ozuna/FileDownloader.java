/*
 * Runs HTTP downloads queued as intents one after another on the IntentService worker thread. Each
 * download is written to a .part file, which is renamed onto the target only when finished.
 * Cancels skip the queue: onStartCommand records the URI in cancelled on the main thread, and the
 * worker checks that set before starting and between chunks. Each stage goes out as a local
 * broadcast copying all the request's extras, so receivers can match it by FROM_URI or TO_PATH.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The bytes go to a .part file
 * that takes TO_PATH's place only when complete, so a failed download keeps no file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.obdeno.badbunny.ozuna.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obdeno.badbunny.ozuna.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obdeno.badbunny.ozuna.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends about two a second instead
     * of one per buffer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * URIs to stop. A CANCEL is noted as it arrives, so the running download sees it at once.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marking before the intent is queued lets a running download see the cancel at its
            // next chunk.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The cancel is still queued, so onHandleIntent can clear the mark later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A cancel reaching the worker clears its mark, so a download of the same URI queued after
        // it runs normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this cancel has run by now
            cancelled.remove(fromUri);
            return;
        }
        // A download queued before its cancel reached the worker is skipped and answered with
        // CANCELLED.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx answer, e.g. 404, becomes an ERROR with the status line as its message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Only the media type is compared, lower-cased, so "Text/HTML; charset=UTF-8"
                // matches a refused "text/html".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime);
                }
            }
            // -1 when the server sends no length, and receivers get that as TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            long lastReport = 0;
            // The result isn't checked; a folder that can't be made fails at FileOutputStream and
            // ends as ERROR.
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A mid-download cancel deletes the partial file and is used up here, so the
                    // later cancel intent finds no mark.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // lastReport starts at 0, so the first chunk always reports and later ones
                    // wait at least 500 ms.
                    if (SystemClock.elapsedRealtime() - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = SystemClock.elapsedRealtime();
                        // A copy carries the progress extras, so the request intent stays
                        // unchanged for the final broadcast.
                        broadcast(new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            File file = new File(toPath);
            // Any earlier file at the target is deleted before the rename.
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (Exception e) {
            part.delete();
            // Any exception, network or file, removes the partial file; the message falls back to
            // the exception's text when it has none.
            broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()), "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The answer carries all the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT and the rest.
     */
    private void broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
