package com.obdeno.badbunny.ozuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String X = "com.obdeno.badbunny.ozuna.extra.";
    private static final String[] TITLES = {"One", "Two", "Three"};

    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new MediaInfo(60000, 10));
        }
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
        for (String a : new String[]{"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                String[] keys = {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"};
                for (String k : keys) {
                    if (i.hasExtra(X + k)) {
                        a += " " + i.getExtras().get(X + k);
                    }
                }
                events.add(a);
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(context, AudioService.class));
        service = (AudioService) binder.serviceRef.get();
        playlist = playlist("Audio554681/playlist_0");
        service.setPlaylist(playlist);
    }

    private static String url(int i) {
        return "http://127.0.0.1/track" + i + ".mp3";
    }

    private static Playlist playlist(String id) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem(url(i), TITLES[i], "", "", "", "", AudioItem.Type.FILE));
        }
        Playlist p = new Playlist(id, items);
        p.ownerName = "com.obdeno.badbunny.ozuna.Audio554681";
        return p;
    }

    private Intent intent(String action) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private void send(String action) {
        send(intent(action));
    }

    private void play(int index) {
        Intent intent = intent(service.getPlayAction());
        intent.putExtra(X + "TRACK_INDEX", index);
        intent.putExtra(X + "PLAYER_TYPE", 0);
        send(intent);
    }

    @Test
    public void playsTheAskedTrackPreparingThenPlaying() {
        play(1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(60000, service.getDuration());
    }

    @Test
    public void pauseThenPlayResumesAndStopEndsAtZero() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        events.clear();
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(service.getPosition() > 0);
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals(0, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        play(0);
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        play(2);
        send(service.getNextAction());
        assertTrue("OFF stops after the last track", service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        send(service.getNextAction());
        assertEquals("One", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        send(service.getNextAction());
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        play(1);
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertEquals("a track that ends repeats", "Two", service.getCurrentItem().title);
        assertTrue(events.contains("STATE_CHANGED Preparing"));

        // The order shuffle gave, read off the same playlist; drawn again until it isn't 0,1,2.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = new ArrayList<>();
        do {
            playlist.shuffle();
            order.clear();
            playlist.setCurrentIndex(2);
            playlist.previous();
            playlist.previous();
            do {
                order.add(playlist.getCurrentIndex());
            } while (playlist.advance(Playlist.TrackAdvance.MANUAL));
        } while (order.equals(Arrays.asList(0, 1, 2)));
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(order)));
        play(order.get(0));
        List<Integer> played = new ArrayList<>();
        while (!service.isStopped()) {
            played.add(playlist.getCurrentIndex());
            send(service.getNextAction());
        }
        assertEquals(order, played);
    }

    @Test
    public void seekMovesThePositionReportedAndBroadcast() {
        play(0);
        // Paused, so the player's clock doesn't move the position on while the test looks.
        send(service.getPauseAction());
        service.seekTo(30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("POSITION_CHANGED 30000", events.get(events.size() - 1));
    }

    @Test
    public void aFailingTrackBroadcastsErrorAndStops() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unreachable"));
        play(1);
        assertTrue(events.contains("ERROR Unable to play Two"));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensTheOwnerScreen() {
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.ownerName, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        send(service.getPauseAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItFirst() {
        android.app.Application context = RuntimeEnvironment.getApplication();
        Intent load = new Intent("load", null, context, AudioService.class);
        Intent intent = intent(service.getPlayAction());
        intent.putExtra(X + "TRACK_INDEX", 2);
        intent.putExtra(X + "PLAYLIST_ID", "Audio554683/playlist_1");
        intent.putExtra(X + "TITLE", "Three");
        intent.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(intent);
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());

        Playlist other = playlist("Audio554683/playlist_1");
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        assertEquals(other, service.getPlaylist());
        assertEquals("Three", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // The same playlist expanded again replaces it and keeps the playing track current.
        Playlist expanded = playlist("Audio554683/playlist_1");
        AudioService.onPlaylistExpanded(expanded);
        AudioService.onPlaylistLoaded(playlist("Audio554688/playlist_3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertNotEquals(AudioService.PlaybackState.Stopped, expanded.playbackState);

        // A manager that can't load the playlist ends the wait with an error.
        String prefix = "com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.";
        intent.putExtra(X + "PLAYLIST_ID", "Audio554688/playlist_3");
        intent.putExtra(X + "PLAYLIST_MANAGER_PREFIX", prefix);
        send(intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED"));
        AudioService.onPlaylistLoaded(playlist("Audio554688/playlist_3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR Unable to play Three", events.get(events.size() - 2));
        assertTrue(service.isStopped());
        assertEquals(expanded, service.getPlaylist());
    }
}
