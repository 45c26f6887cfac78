/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound-type extras, openTrack supplies the source stream, copy moves the bytes, and
 * the resulting media store row becomes the default for that type. Success and every exception
 * alike end in a single local broadcast.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, a remote file, or a local file) into the shared folder for that sound type
 * through the MediaStore (from API 29 the store writes the file; before, a file with its DATA
 * row) and makes it the default. Answers with RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra names and both broadcast actions start with this prefix; the error message extra uses
     * its own full name.
     */
    private static final String PREFIX = "com.obdeno.badbunny.ozuna.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type other than alarm or notification is filed
        // under Ringtones below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The copy is named after the uri's last segment, e.g. "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = openTrack(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // Guessed from the name's extension; null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // From API 29 shared folders are not written by path, so the store creates the file
            // from DISPLAY_NAME and RELATIVE_PATH and returns a stream to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        copy(in, resolver.openOutputStream(uri));
                    } catch (IOException e) {
                        resolver.delete(uri, null, null); // the row of the partial copy
                        throw e;
                    }
                }
            } else {
                // Before API 29 the file is written by path first, and the row added afterwards
                // points at it through DATA.
                File target = Environment.getExternalStoragePublicDirectory(dir);
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("Cannot create " + target);
                }
                File file = new File(target, name);
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    // A half-written file is removed before the error moves on to the ERROR
                    // broadcast.
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null uri from either branch becomes an error, so the default is only ever set to
            // an inserted row.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Writes the system setting for this type; a refusal throws and is reported like any
            // other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing item, replaces the success intent, so only one
            // outcome is broadcast.
            result = new Intent(PREFIX + "ERROR");
            String title = item != null && item.title != null ? item.title : "";
            result.putExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Opens the track: an asset under the playlist's folder, a remote file, or a local file. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset items are relative to the playlist folder; an empty folder uses the uri alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        // Any other uri is opened as a filesystem path exactly as it stands.
        return new FileInputStream(item.uri);
    }

    /** Writes the track's bytes out and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, so callers
        // never close them.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // With a non-empty buffer read never returns 0, so the loop stops only at end of
            // stream (-1).
            for (int n; (n = source.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
