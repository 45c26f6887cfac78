/*
 * Starts SetRingtoneService directly with the extras the screens send and listens on
 * LocalBroadcastManager for its success or error action. setSound builds and starts the service,
 * then idles the main looper in 10 ms steps for up to 10 s until a broadcast arrives, requiring
 * exactly one. One test sets an asset and a track served from a local HTTP server as ringtone,
 * notification and alarm in turn, checking the default URI, the bytes it serves and the media
 * store flags; the other checks that a missing asset gives an error and leaves the earlier default
 * and the external store unchanged.
 */
package com.obdeno.badbunny.ozuna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService as a screen's context menu starts it, against the host's own media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.obdeno.badbunny.ozuna.SetRingtoneService.";
    /**
     * FLAGS and TYPES run in parallel: index t names the column that must be 1 for the sound set
     * as TYPES[t].
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Filled by the receiver as broadcasts are delivered while the main looper idles.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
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
        // Cleared before the start so a broadcast left from an earlier call can't satisfy the
        // wait.
        heard.clear();
        // The controller creates the service and calls onStartCommand with this intent and start
        // id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; heard.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            // Idling the main looper delivers any local broadcast the service has posted since the
            // last pass.
            shadowOf(getMainLooper()).idle();
        }
        // Exactly one: none means the 10 s ran out, two means more than one answer was sent for a
        // single start.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    static byte[] read(InputStream in) throws Exception {
        try (InputStream source = in) {
            // The stream is closed even when reading fails; ScreenJobsTest reuses this helper for
            // its byte checks.
            return source.readAllBytes();
        }
    }

    @Test
    public void assetAndRemoteTracksBecomeEachDefaultSound() throws Exception {
        // The asset's bytes are also the served file's body, so both items must end up with
        // identical content.
        byte[] sound = read(context.getAssets().open("Audio554681/tone_1.ogg"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/wake.ogg", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            // Closing the exchange ends the response once the announced length has been written.
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/wake.ogg";
            AudioItem[] items = {new AudioItem("tone_1.ogg", "Tone", "", "", "", "", AudioItem.Type.ASSET),
                    new AudioItem(url, "Wake", "", "", "", "", AudioItem.Type.FILE)};
            for (AudioItem item : items) {
                for (int t = 0; t < TYPES.length; t++) {
                    // Every item is set for every type in turn, so the remote track replaces each
                    // default the asset set.
                    assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "Audio554681", TYPES[t]).getAction());
                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, TYPES[t]);
                    assertEquals(ContentResolver.SCHEME_CONTENT, uri.getScheme());
                    assertArrayEquals(sound, read(resolver.openInputStream(uri)));
                    try (Cursor row = resolver.query(uri, FLAGS, null, null, null)) {
                        assertTrue(row.moveToFirst());
                        for (int f = 0; f < FLAGS.length; f++) {
                            // Only the column for the type just set may be 1; for example t = 1
                            // expects IS_NOTIFICATION to be 1 and the other two 0.
                            assertEquals(FLAGS[f], f == t ? 1 : 0, row.getInt(f));
                        }
                    }
                }
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableTrackIsAnErrorAndKeepsTheDefault() throws Exception {
        // An earlier ringtone setting that a failed set must leave in place.
        String before = "content://media/internal/audio/media/7";
        Settings.System.putString(resolver, Settings.System.RINGTONE, before);
        AudioItem item = new AudioItem("gone.ogg", "Gone", "", "", "", "", AudioItem.Type.ASSET);
        Intent answer = setSound(item, "Audio554681", RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", answer.getAction());
        // The error message must name the track's title.
        assertTrue(answer.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE").contains("Gone"));
        assertEquals(before, Settings.System.getString(resolver, Settings.System.RINGTONE));
        // Zero rows in the external audio table show that the failed copy left no media store
        // entry behind.
        try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
