/*
 * Runs each job test once per screen class named in screens(), loading the class by name from this
 * package. setUp builds a fresh ScreenHost with storage permission and mounted external storage;
 * open launches the screen and waits until its playlist is saved and three rows show; tearDown
 * destroys the activity before the host ends the services. Helpers lay the row list out so view
 * holders exist, select context items by group id, and follow each action with host.run so started
 * intents reach the services before the test asserts.
 */
package com.obdeno.badbunny.ozuna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs every screen offers, each through the screen's own views, menus and services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is a screen class in this package; the same name prefixes its saved playlist
        // file, its asset folder and its title string resource.
        return Arrays.asList(new Object[][]{{"Audio554681"}, {"Audio554683"}, {"Audio554685"}, {"Audio554688"}, {"Audio554689"}, {"Audio591698"}});
    }

    private final String name;
    private ScreenHost host;
    /**
     * Stays null until open runs, so tearDown only destroys a screen that open launched.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        host = new ScreenHost();
        // Permission and mounted storage are set before any screen opens, so every screen starts
        // with writable external storage.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The activity goes down before host.close destroys the services it was bound to.
            controller.pause().stop().destroy();
        }
        host.close();
    }

    private void open() throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // A launcher intent with the class set, and setup runs create, start and resume as a
        // normal launch would.
        controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, type)).setup();
        screen = controller.get();
        // Settled once the manager has saved the playlist it loaded or expanded: a playlist left
        // by an earlier screen in this process may show first.
        File saved = new File(host.app.getFilesDir(), name + "_playlist.json");
        // All three checks must hold together; the wait gives up after the 5 s of runUntil, and 3
        // is the row count every screen's playlist has in these tests.
        host.runUntil(() -> saved.exists() && rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // RecyclerView makes view holders only during layout, so measuring and laying out at 720
        // by 1000 pixels before each lookup gives a holder for on-screen rows; a row outside that
        // area would have none.
        rows().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows().layout(0, 0, 720, 1000);
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // host.run afterwards delivers any intent the click started and drains the main looper
        // before the test asserts.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        // Calls the screen's item handler for the id directly, without opening the options menu.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Selects a row's context item, from the row's own menu where it offers it. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem item = null;
        // If several items share the group, the last one found is used.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        // When the row's menu lacks the group, a fake item carries the row position as its id and
        // the group, so the screen's handler still learns which row and which job.
        if (item == null) {
            RoboMenuItem handlerItem = new RoboMenuItem(position);
            handlerItem.setGroupId(group);
            item = handlerItem;
        }
        screen.onContextItemSelected(item);
        host.run();
    }

    private void play(int position) {
        row(position).performClick();
        // Waits for both playing and the matching title, since the tap can return before the
        // service has switched tracks.
        host.runUntil(() -> host.audio.isPlaying() && title(position).equals(host.audio.getCurrentItem().title));
    }

    private String title(int position) {
        // Reads the title from the adapter's data rather than a view, so it works for any
        // position.
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position).title;
    }

    private Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithItsTitleRowsAndIdleControls() throws Exception {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        // Built with create only, so the idle track text and 0:00 are checked before any track is
        // shown; open then replaces screen with a launched one.
        screen = Robolectric.buildActivity(type).create().get();
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        open();
        // The title string is found by the screen's name plus _activity_title, for example
        // Audio554681_activity_title.
        int titleId = screen.getResources().getIdentifier(name + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(titleId), screen.getTitle().toString());
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals(title(1), ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        open();
        play(1);
        assertEquals(title(1), host.audio.getCurrentItem().title);
        host.runUntil(() -> text(R.id.track_title).equals(title(1)));
        // 4:00 follows from the 240000 ms ScreenHost makes every media source report.
        assertEquals("4:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPausePlayStopNextPreviousAndSeek() throws Exception {
        open();
        play(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.runUntil(() -> host.audio.isPlaying());
        click(R.id.next);
        host.runUntil(() -> host.audio.isPlaying() && title(1).equals(host.audio.getCurrentItem().title));
        click(R.id.prev);
        host.runUntil(() -> host.audio.isPlaying() && title(0).equals(host.audio.getCurrentItem().title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would, and the service
        // must then sit at 2000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.audio.getPosition());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // Stopping resets the position to 0 as well as the state.
        assertEquals(0, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        // Each indicator click toggles its mode and announces it with a toast.
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        // The first screen is destroyed and a new one opened in the same process, so the modes
        // must come back from what the first one kept.
        controller.pause().stop().destroy();
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the checked states reflect the current modes
        // before they are read.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        menu(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        open();
        AudioItem item = ((PlaylistAdapter) rows().getAdapter()).getItem(2);
        try (AssetFileDescriptor asset = screen.getAssets().openFd(name + "/" + item.uri)) {
            // The metadata shadow matches on the data source, so the descriptor is mapped to
            // asset@ plus its offset; the source the screen builds when opening the same asset
            // then matches the one tagged here.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        }
        // Group 6 on row 2 is expected to show a progress dialog at once and an AlertDialog with
        // the tags once reading is done.
        contextItem(2, 6);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        host.runUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        Dialog info = latestDialog();
        assertEquals(item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("The Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2018", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The shoutcast field stays hidden for an asset track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // Rotation: the screen keeps its status text and the dialog's fields; Android then shows
        // the managed dialog again, which Robolectric leaves to the test.
        String status = text(R.id.track_title);
        Bundle state = new Bundle();
        // saveInstanceState runs before teardown so the new controller can restore that bundle in
        // setup(state).
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
        screen = controller.get();
        host.runUntil(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        assertEquals(status, text(R.id.track_title));
        // The dialog shown for id 2 must be a new instance, yet still hold the artist read before
        // the restart.
        screen.showDialog(2);
        Dialog restored = latestDialog();
        assertNotEquals(info, restored);
        assertEquals("The Artist", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoWithNothingToReadClosesTheProgress() throws Exception {
        open();
        // Android shows a managed progress dialog again after a restart, with no track pending.
        screen.showDialog(3);
        host.run();
        // No dialog remains under id 3 because the screen dismissed and removed it when it found
        // no track pending.
        assertNull(shadowOf(screen).getDialogById(3));
        // Audio554681 and Audio554688 only close it; the others also say so.
        if (!name.equals("Audio554681") && !name.equals("Audio554688")) {
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromARow() throws Exception {
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 map through types to ringtone, notification and alarm; group 1 uses
        // types[0].
        for (int group = 1; group <= 3; group++) {
            // Cleared each round so index 0 is the intent this selection started.
            host.started.clear();
            contextItem(1, group);
            Intent set = host.started.get(0);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            AudioItem item = set.getParcelableExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM");
            assertEquals(title(1), item.title);
            int type = types[group - 1];
            assertEquals(type, set.getIntExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", -1));
            // The default for the type is a media store row holding the track's bytes.
            host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            String folder = set.getStringExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER");
            // Equal bytes show the service copied the track from the folder named in the intent
            // into the store row the default now points to.
            assertArrayEquals(SetRingtoneServiceTest.read(host.app.getAssets().open(folder + "/" + item.uri)),
                    SetRingtoneServiceTest.read(host.app.getContentResolver().openInputStream(
                            RingtoneManager.getActualDefaultRingtoneUri(host.app, type))));
        }
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirst() throws Exception {
        open();
        // Setting the write-settings op to errored makes the screen ask before starting anything,
        // which the empty started list confirms.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.started.clear();
        contextItem(1, 3);
        AlertDialog ask = (AlertDialog) latestDialog();
        assertTrue(ask.isShowing());
        assertTrue(host.started.isEmpty());
        // Confirming is expected to open the system write-settings page, started for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void sharingARowAndWhatIsPlaying() throws Exception {
        open();
        contextItem(2, 4);
        // Group 4 shares a row; its text need only contain the row's title.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(title(2)));
        play(1);
        // Sharing from the menu formats listening_to with the title now playing.
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, title(1)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsTheSpinnerThenTheExpandedRows() throws Exception {
        open();
        Menu options = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = options.findItem(R.id.refresh);
        assertNotNull(refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Right after the click, before host.run, the refresh item shows an action view as a
        // spinner; it must be cleared once the refresh is done.
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertEquals(3, rows().getAdapter().getItemCount());
    }

    @Test
    public void downloadCancelDownloadAndPlayThenDelete() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below to build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // The response announces 2048 bytes but sends only half, then holds until release, so
            // the download stays in DOWNLOADING long enough to be cancelled.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                // Waits at most 5 s, so the handler still ends if the test fails before counting
                // down.
                release.await(5, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        try {
            // The screen loads its saved playlist, here one whose first track is a remote file.
            Playlist saved = new Playlist(name + "/playlist_0", Arrays.asList(
                    new AudioItem(uri, "Remote", "", "", "", "", AudioItem.Type.FILE),
                    new AudioItem("intro.ogg", "Intro", "", "", "", "", AudioItem.Type.ASSET),
                    new AudioItem("tone_1.ogg", "Tone", "", "", "", "", AudioItem.Type.ASSET)));
            // Written to the file open waits on, so the screen loads this three-item playlist and
            // the row count check still passes.
            new Playlist.FileStore(saved).save(host.app, name + "_playlist.json");
            open();
            assertEquals("Remote", title(0));
            // Group 12 starts the download and group 13 cancels it while the server still holds
            // back the second half.
            contextItem(0, 12);
            host.runUntil(() -> host.cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
            contextItem(0, 13);
            // Releasing after the cancel lets the server handler finish its response.
            release.countDown();
            host.runUntil(() -> host.cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
            // Group 11 fetches the track again and plays it once cached; the file must then hold
            // all 2048 bytes.
            contextItem(0, 11);
            host.runUntil(() -> host.cache.isCached(uri) && host.audio.isPlaying());
            assertEquals(uri, host.audio.getCurrentItem().uri);
            File file = new File(host.cache.getItemPath(uri));
            assertEquals(2048, file.length());
            // Group 19 must remove both the cached file and the cache's record of it.
            contextItem(0, 19);
            host.runUntil(() -> !file.exists() && !host.cache.isCached(uri));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pauseRestartAndStopOfThePlayingRow() throws Exception {
        open();
        play(1);
        // Group 16 on a row that isn't playing leaves playback alone, while on the playing row it
        // pauses.
        contextItem(2, 16);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        contextItem(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        host.audio.seekTo(1500);
        // Seeking to 1500 first shows that group 18 brings the position back to 0.
        contextItem(1, 18);
        assertEquals(0, host.audio.getPosition());
        // Group 17 on the playing row stops playback.
        contextItem(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void goToCurrentTrack() throws Exception {
        open();
        menu(R.id.goto_current_track);
        // Only checks that some toast appeared, not its text.
        assertNotNull(ShadowToast.getLatestToast());
    }
}
