package com.obdeno.badbunny.ozuna;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service's jobs, started with intents as the screens start it, against an HTTP server
 * on 127.0.0.1. The services it starts are run as Android would run them, one intent at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String X = "com.obdeno.badbunny.ozuna.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<String> acceptHeaders = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent.getAction().substring((X + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Android names the app's cache directory in java.io.tmpdir
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED"}) {
            filter.addAction(X + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(int seed) {
        byte[] bytes = new byte[50000];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** A new cache service, bound as the screens bind it; the one before it is destroyed. */
    @SuppressWarnings("unchecked")
    private AudioCacheService newCacheService() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        controllers.clear();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)
                controller.get().onBind(new Intent(app, AudioCacheService.class));
        return binder.serviceRef.get();
    }

    private void send(AudioCacheService service, String action, String uri) throws Exception {
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        service.onStartCommand(intent, 0, 1);
        runServices();
    }

    /** Runs each service the cache service started (downloader, saver, loader ...) to its end. */
    private void runServices() throws Exception {
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Object service = Robolectric.buildIntentService(
                    type.asSubclass(android.app.IntentService.class), intent).create().get();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
    }

    /** Waits for background tasks (FileDeleteTask) and the main thread's answers. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadLandsInCacheThenIsAlreadyInCache() throws Exception {
        byte[] song = bytes(1);
        String url = serve("/music/song.mp3", "audio/mpeg", song);
        AudioCacheService cache = newCacheService();

        send(cache, "DOWNLOAD", url);
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(cache.isCached(url));
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals("DOWNLOADED", events.get(events.size() - 1));

        send(cache, "DOWNLOAD", url);
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        assertEquals(1, acceptHeaders.size());
        // Nothing downloads, so the download notification is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndKeepsNoFile() throws Exception {
        String url = serve("/login", "text/html; charset=utf-8", "<html>sign in</html>".getBytes());
        AudioCacheService cache = newCacheService();

        send(cache, "DOWNLOAD", url);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertEquals("ERROR", events.get(events.size() - 1));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", bytes(2));
        AudioCacheService cache = newCacheService();
        send(cache, "DOWNLOAD", url);
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        send(cache, "DELETE", url);
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void savedCacheLoadsInANewServiceAndMergesAnotherFile() throws Exception {
        String first = serve("/first.mp3", "audio/mpeg", bytes(3));
        String second = serve("/second.mp3", "audio/mpeg", bytes(4));
        AudioCacheService cache = newCacheService();
        cache.setCurrentFile("audio_cache.dat");
        runServices();
        send(cache, "DOWNLOAD", first);
        cache.setItemInt(first, 42);
        send(cache, "SAVE_CACHE", null);
        String firstPath = cache.getItemPath(first);

        cache = newCacheService();
        cache.setCurrentFile("Audio554681_cache.dat");
        runServices();
        send(cache, "DOWNLOAD", second);
        send(cache, "SAVE_CACHE", null);

        // as in a new process: nothing registered, only the files
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio554681_cache.dat", null);
        cache = newCacheService();
        cache.setCurrentFile("audio_cache.dat");
        runServices();
        assertTrue(cache.isCached(first));
        assertEquals(firstPath, cache.getItemPath(first));
        assertEquals(42, cache.getItem(first).position);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(first).state);
        assertFalse(cache.hasItem(second));

        cache.loadAndMerge("Audio554681_cache.dat");
        runServices();
        assertTrue(cache.isCached(first));
        assertTrue(cache.isCached(second));
        assertNull(AudioCacheService.getCache("Audio554681_cache.dat"));
        await(() -> !app.getFileStreamPath("Audio554681_cache.dat").exists());
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    @Test
    public void downloadFinishingUnderAnotherFileIsRecordedInItsOwnFile() throws Exception {
        String url = serve("/song.mp3", "audio/mpeg", bytes(5));
        AudioCacheService cache = newCacheService();
        cache.setCurrentFile("old.dat");
        runServices();
        cache.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url), 0, 1);
        cache.setCurrentFile("new.dat");
        runServices();

        assertFalse(cache.hasItem(url));
        AudioCacheMap old = AudioCacheMap.readFile(app.getFileStreamPath("old.dat"));
        assertTrue(old.isCached(url));
        assertTrue(new File(old.getItemPath(url)).exists());
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
        AudioCacheService.registerCache("old.dat", null);
        AudioCacheService.registerCache("new.dat", null);
    }
}
