package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * playlist's folder, a remote file, or a local file) into the shared folder for that sound type,
 * adds it to the MediaStore and makes it the default. Answers with RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obdeno.badbunny.ozuna.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File file = copyToSoundFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A track set before (or already scanned) has a row for its path: it is replaced.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            String title = item != null && item.title != null ? item.title : "";
            result.putExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, title));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into Ringtones, Notifications or Alarms and returns the new file. */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File target = Environment.getExternalStoragePublicDirectory(dir);
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Cannot create " + target);
        }
        File file = new File(target, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            // Asset items are relative to the playlist folder; an empty folder uses the uri alone.
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
