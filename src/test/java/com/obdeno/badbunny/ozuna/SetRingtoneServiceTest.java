package com.obdeno.badbunny.ozuna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** SetRingtoneService as a screen's context menu starts it, answered through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.obdeno.badbunny.ozuna.SetRingtoneService.";
    private static final byte[] SOUND = "ID3 a short sound".getBytes();

    /** The device's media store: keeps the rows inserted and answers each one's MIME type. */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MediaProvider.rows.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The app's assets (the first commit ships no tracks): the playlist folder "music" holds beep.mp3.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/music/beep.mp3");
            CRC32 crc = new CRC32();
            crc.update(SOUND);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(SOUND.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(SOUND);
        }
        ReflectionHelpers.callInstanceMethod(context.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, apk.getPath()));
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its one broadcast. */
    private Intent setSound(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        heard.clear();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; heard.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    /** The broadcast was RINGTONE_SET, the file is in its folder and is the default for its type. */
    private void assertSet(Intent answer, int type, String folder, String name, String flag) throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", answer.getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        ContentValues row = MediaProvider.rows.get((int) ContentUris.parseId(uri) - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        for (String f : new String[]{MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        }
    }

    @Test
    public void assetTrackBecomesEachDefaultSound() throws Exception {
        AudioItem item = new AudioItem("beep.mp3", "Beep", "", "", "", "", AudioItem.Type.ASSET);
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] c : cases) {
            int type = (Integer) c[0];
            assertSet(setSound(item, "music", type), type, (String) c[1], "beep.mp3", (String) c[2]);
        }
        assertEquals("Beep", MediaProvider.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void remoteTrackBecomesTheAlarmSound() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/wake.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/wake.mp3";
            AudioItem item = new AudioItem(url, "Wake", "", "", "", "", AudioItem.Type.FILE);
            Intent answer = setSound(item, "music", RingtoneManager.TYPE_ALARM);
            assertSet(answer, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "wake.mp3",
                    MediaStore.Audio.AudioColumns.IS_ALARM);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackIsAnErrorAndKeepsTheDefault() throws Exception {
        String before = "content://media/internal/audio/media/7";
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, before);
        AudioItem item = new AudioItem("gone.mp3", "Gone", "", "", "", "", AudioItem.Type.ASSET);
        Intent answer = setSound(item, "music", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        assertTrue(answer.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE").contains("Gone"));
        assertEquals(before, Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertTrue(MediaProvider.rows.isEmpty());
    }
}
