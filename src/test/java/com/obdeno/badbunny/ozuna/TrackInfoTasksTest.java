/*
 * Drives the metadata, asset and stream info tasks under Robolectric the way a screen's info step
 * does: each task is executed, its background work runs on a single-thread executor swapped in for
 * AsyncTask, and its listener results are posted to the main looper. A local HttpServer stands in
 * for the stream's server. It answers every path with the page and status the test set, records
 * each requested path with its User-Agent, and can hold a reply until released. After execute,
 * finish() must be called: it drains the executor, then idles the main looper so the listener
 * calls land in heard.
 */
package com.obdeno.badbunny.ozuna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info tasks as a screen's info step starts them: execute, then its listener. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String stream;
    private ExecutorService background;
    /** What the server answers, and the paths it was asked for. */
    private volatile int status = 200;
    private volatile String page;
    /**
     * Filled on the server thread and read by the test, so additions synchronize on the list.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Counted down on every request, so a test can wait until a task is mid-fetch.
     */
    private CountDownLatch requested = new CountDownLatch(1);
    /**
     * Lets a held reply go; counted down by the cancel test and again in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;
    /** What the listeners heard, in order; each call is checked to come on the main thread. */
    private final List<Object> heard = new ArrayList<>();

    private final MetadataFetchTask.Listener metadataListener = new MetadataFetchTask.Listener() {
        @Override
        public void onMetadataFetched(TrackMetadata metadata) {
            hear(metadata);
        }

        @Override
        public void onMetadataError(String html, int code) {
            hear(html + " " + code);
        }
    };

    private final InfoListener infoListener = new InfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            hear(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        background = Executors.newSingleThreadExecutor();
        // Every AsyncTask started in this test runs on this one thread, in the order executed.
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, read back here. The first test shows a fetch of
        // this URL asks the server for /7.html instead.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        server.createContext("/", exchange -> {
            synchronized (asked) {
                asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            requested.countDown();
            try {
                if (hold) {
                    // The timeout keeps a held handler from blocking the server forever if nothing
                    // releases it.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any reply still held before the server stops with no grace delay.
        release.countDown();
        server.stop(0);
        background.shutdownNow();
    }

    private void hear(Object what) {
        // Fails the test if a listener is called off the main thread; calls come from the looper
        // idled on the test thread.
        assertSame(getMainLooper(), Looper.myLooper());
        heard.add(what);
    }

    /** Lets the background thread end, then runs what it posted to the main looper. */
    private void finish() throws Exception {
        background.shutdown();
        // shutdown lets queued tasks finish but takes no new ones, so termination means every
        // background step is done.
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Empties heard and returns the last thing heard, which on failure follows the error call.
     */
    private TrackMetadata fetch(String url) throws Exception {
        heard.clear();
        // A fresh executor is needed because finish() shut down the previous one.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        TrackInfoTask task = new MetadataFetchTask(metadataListener);
        task.execute(new String[]{url});
        finish();
        return (TrackMetadata) heard.get(heard.size() - 1);
    }

    @Test
    public void liveStreamGetsEachFigureOfItsServersStatusPage() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, Live</body></html>";
        TrackMetadata metadata = fetch(stream);

        // One call only: a successful fetch never reaches the error method.
        assertEquals(1, heard.size());
        assertEquals(Arrays.asList("/7.html Mozilla/5.0"), asked);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getSongTitle());
    }

    @Test
    public void pageItCannotReadGoesToTheErrorMethodFirst() throws Exception {
        // Codes -1 and -3 name a server with no status page, and the screens keep its URL.
        page = "<html><body>Not a status page</body></html>";
        assertSame(TrackMetadata.empty(), fetch(stream));
        assertEquals(stream + " -3", heard.get(0));

        // The non-numeric third figure makes the page unreadable, giving the same -3 as a page
        // without figures.
        page = "<html><body>1,1,x,1,1,1,Song</body></html>";
        assertSame(TrackMetadata.empty(), fetch(stream));
        assertEquals(stream + " -3", heard.get(0));

        status = 404;
        assertSame(TrackMetadata.empty(), fetch(stream));
        assertEquals(stream + " -1", heard.get(0));

        // A server that cannot be reached may be later: its code is not one the screens keep.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        assertSame(TrackMetadata.empty(), fetch(unreachable));
        // heard holds exactly the error call followed by the empty metadata, in that order.
        assertEquals(Arrays.asList(unreachable + " -2", TrackMetadata.empty()), heard);
    }

    @Test
    public void assetAndRemoteFileGetTheirTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        String remote = "http://127.0.0.1:1/music/track.mp3";
        // The shadow retriever answers from tags registered per DataSource, so the asset's
        // descriptor and the remote URL each get the same four tags.
        for (DataSource source : Arrays.asList(assetSource, DataSource.toDataSource(remote))) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        }

        new AssetInfoTask(infoListener).execute(new AssetFileDescriptor[]{asset});
        new StreamInfoTask(infoListener).execute(new String[]{remote});
        // No tags are registered for this URL, so every field should come back as an empty string.
        new StreamInfoTask(infoListener).execute(new String[]{"http://127.0.0.1:1/untagged.mp3"});
        // The three tasks share the single background thread, so their results post in the order
        // they were executed.
        finish();

        assertEquals(3, heard.size());
        for (Object tagged : heard.subList(0, 2)) {
            TrackInfo info = (TrackInfo) tagged;
            assertEquals(Arrays.asList("Title", "Artist", "Album", "2017"),
                    Arrays.asList(info.title, info.artist, info.album, info.year));
        }
        TrackInfo untagged = (TrackInfo) heard.get(2);
        assertEquals(Arrays.asList("", "", "", ""),
                Arrays.asList(untagged.title, untagged.artist, untagged.album, untagged.year));
    }

    @Test
    public void cancelledWhileFetchingCallsNothingBack() throws Exception {
        hold = true;
        page = "<body>1,1,1,1,1,128,Song</body>";
        TrackInfoTask task = new MetadataFetchTask(metadataListener);
        task.execute(new String[]{stream});
        // Waiting here guarantees the task is blocked inside its request when cancelled.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        task.cancel(true);
        // The server replies only after the cancel, so any callback that still reached heard would
        // come from a task already cancelled.
        release.countDown();
        finish();

        assertEquals(Arrays.asList(), heard);
    }
}
