/*
 * Plays the bound screen's playlist with one MediaPlayer at a time and reports every change as a
 * local broadcast. Command intents arrive in onStartCommand and lead to playTrack, which builds a
 * fresh player, prepares it asynchronously and lets onPrepared start it. A PLAY for a playlist the
 * service doesn't hold stores the playlist id and index, then sends the request's load intent. The
 * static onPlaylistLoaded or onPlaylistExpanded later hands the playlist in on the main thread, or
 * loadFailed ends the wait with an error. setState keeps the service state, the playlist's
 * playbackState, the foreground notification and STATE_CHANGED in step.
 */
package com.obdeno.badbunny.ozuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the playlist it holds with MediaPlayer. Screens bind to it (ServiceBinder), hand it their
 * playlist with setPlaylist and drive it with intents (PLAY, PAUSE, STOP, NEXT, PREV). Every
 * change is broadcast through LocalBroadcastManager. While a track plays the service runs in the
 * foreground with a notification that opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both a track loading in MediaPlayer and a PLAY waiting for its playlist;
     * hasTrack counts only Playing and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix of the command actions: the getters append PLAY, PAUSE, STOP, NEXT and PREV, and
     * onStartCommand also matches START built from it.
     */
    private static final String ACTION = "com.obdeno.badbunny.ozuna.audio.action.";
    /**
     * Prefix of every extra this service reads or sends, such as TRACK_INDEX or STATE.
     */
    private static final String EXTRA = "com.obdeno.badbunny.ozuna.extra.";
    /**
     * Prefix of the local broadcasts: TRACK_CHANGED, STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * POSITION_CHANGED and ERROR.
     */
    private static final String BROADCAST = "com.obdeno.badbunny.ozuna.broadcast.";
    /**
     * Notification channel id, created in onCreate on Android O and later and used by
     * buildNotification.
     */
    private static final String CHANNEL = "audio_playback";
    /**
     * setState posts and removes the foreground notification under this id.
     */
    private static final int NOTIFICATION_ID = 554681;

    /** The running service, for the managers' static calls. */
    private static AudioService running;

    /** Added to the TRACK_INDEX of a PLAY; 0 makes it an index of the playlist. */
    public int startIndex;
    /**
     * When true, START with nothing playing begins the playlist's current track, or its first when
     * no cursor is set.
     */
    private boolean autoStart;

    /**
     * The playlist every command works on; null until a screen calls setPlaylist or a waited-for
     * playlist arrives.
     */
    private Playlist playlist;
    /**
     * Kept after stop and releasePlayer, so a later playlist swap can still find the track by
     * indexOf.
     */
    private AudioItem currentItem;
    /**
     * Only the latest MediaPlayer; the listener callbacks compare against this field to ignore a
     * released one.
     */
    private MediaPlayer player;
    /**
     * Mirrored into playlist.playbackState by setState and setPlaylist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Sent with each STATE_CHANGED; PLAY resets it from its extra with default 0, while START
     * keeps the old value when the extra is missing.
     */
    private int playerType;
    /**
     * Never null: setNowPlayingText turns null into an empty string.
     */
    private String nowPlayingText = "";
    /** A PLAY for a playlist the service doesn't hold waits here until that playlist loads. */
    private String pendingPlaylistId;
    /**
     * Track index of the waiting PLAY, handed to playTrack without adding startIndex; a -1 there
     * makes playTrack stop.
     */
    private int pendingIndex;
    /** Ends the wait when the playlist's manager reports it could not load it. */
    private final BroadcastReceiver loadFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reports ERROR and stops, and stop unregisters this receiver through endWait.
            fail();
        }
    };
    /**
     * Set in onCreate; every broadcast and the loadFailed registration go through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Lets takePlaylist's static callers, on any thread, change playback only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance to the static onPlaylistLoaded and onPlaylistExpanded; onDestroy
        // clears it only if it still points here.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O, and the notification built in setState needs this
        // one there; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves the action null, so no branch matches and the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            next(Playlist.TrackAdvance.MANUAL);
        } else if (getPreviousAction().equals(action)) {
            // PREV moves the cursor back, wrapping only under ALL_TRACKS, and restarts the track
            // it lands on, even the one already playing.
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if ((ACTION + "START").equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (autoStart && playlist != null && state == PlaybackState.Stopped) {
                // Math.max turns a cursor of -1 (nothing played yet) into the first track.
                playTrack(Math.max(playlist.getCurrentIndex(), 0));
            }
        }
        // The system won't recreate the service after killing it; playback resumes only on a new
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player without setState, so no STATE_CHANGED goes out as the service ends.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The running player is untouched; only the new list's playbackState is brought in line
        // with the service.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /** Whether START plays the playlist's current track. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report defaults, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track comes over the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track; 0 without a prepared track. */
    public int getPosition() {
        // player is null when Stopped and not yet prepared while Preparing, so both getters return
        // their fallback then.
        return hasTrack() ? player.getCurrentPosition() : 0;
    }

    /** The track's length in milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless a track is prepared; POSITION_CHANGED carries the requested position, not
        // where the player settles.
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /** A manager loaded a playlist: see takePlaylist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /** A manager expanded a playlist and passes the expanded list: see takePlaylist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // An empty list is dropped, so a blank expansion never replaces the held list or answers a
        // waiting PLAY.
        if (playlist != null && playlist.size() > 0) {
            takePlaylist(playlist);
        }
    }

    /**
     * On the main thread, the running service takes the playlist when it holds the same playlist
     * (keeping the track it plays current) or when a PLAY waits for it (then that track starts).
     */
    private static void takePlaylist(final Playlist loaded) {
        // Reads running once, so the posted runnable acts on the service that was current when the
        // playlist arrived.
        final AudioService service = running;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A waited-for playlist comes first: the wait ends, the list is taken and the
                // stored index plays; e.g. pendingIndex 2 plays the third track.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.endWait();
                    service.setPlaylist(loaded);
                    service.playTrack(service.pendingIndex);
                } else if (loaded.isSamePlaylist(service.playlist) && loaded != service.playlist) {
                    int index = service.currentItem != null ? loaded.indexOf(service.currentItem) : -1;
                    loaded.setCurrentIndex(index);
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        // -1 means no track was named; the cursor, or the first track, is used below.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming another playlist, or any playlist while none is held, waits for it; one
        // without PLAYLIST_ID uses the held playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The track is of a playlist this service doesn't hold: it stops what plays, has the
            // playlist loaded and plays the track once the manager hands it over.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            // With no load intent the request is dropped and current playback goes on.
            if (load != null) {
                // A new wait replaces an older one; unregistering first keeps loadFailed from
                // being registered twice.
                endWait();
                releasePlayer();
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                setState(PlaybackState.Preparing);
                // Without a manager prefix no failure broadcast can end the wait; only a later
                // load, PLAY or STOP does.
                if (prefix != null) {
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    // broadcast() adds CATEGORY_DEFAULT to its intents, and an intent with that
                    // category matches only a filter that lists it.
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.registerReceiver(loadFailed, filter);
                }
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent ends the wait at once with an ERROR broadcast.
                    fail();
                }
            }
            return;
        }
        // A PLAY for the held playlist drops any earlier wait.
        endWait();
        if (playlist == null) {
            return;
        }
        // A named index is shifted by startIndex; e.g. TRACK_INDEX 3 with startIndex 1 plays item
        // 4. With no index the cursor is used, -1 becoming 0.
        index = index < 0 ? Math.max(playlist.getCurrentIndex(), 0) : index + startIndex;
        // The same track means the cursor already sits on index and the item there is the one last
        // loaded.
        boolean sameTrack = currentItem != null && playlist.isCurrentIndex(index)
                && currentItem.isSameAs(playlist.getItem(index));
        // A paused track resumes where it stopped instead of reloading.
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    private void endWait() {
        // loadFailed is registered only while a wait is active, so unregistering depends on
        // pendingPlaylistId being set.
        if (pendingPlaylistId != null) {
            pendingPlaylistId = null;
            broadcastManager.unregisterReceiver(loadFailed);
        }
    }

    private void playTrack(int index) {
        // The old player goes first, so its late callbacks never match the player field.
        releasePlayer();
        // An index outside the list, e.g. -1 or size(), stops playback instead of throwing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        String title = currentItem.title;
        // Falls back to the URI when the title is null or empty.
        setNowPlayingText(title != null && title.length() > 0 ? title : currentItem.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing leaves any foreground notification in place; only Paused and Stopped remove
        // it.
        setState(PlaybackState.Preparing);
        try {
            // Asset tracks open relative to the playlist's folder; e.g. folder music and uri a.mp3
            // open music/a.mp3.
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError continues from here.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or a bad URI reports ERROR and stops.
            fail();
        }
    }

    private void pause() {
        // During Preparing the request is ignored, and the track still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clearing the wait too means a STOP also drops a PLAY that is still waiting for its
        // playlist.
        endWait();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void next(Playlist.TrackAdvance advance) {
        // Under RepeatMode.OFF, past the last track advance returns false, which stops playback
        // with the cursor left on that track.
        if (playlist != null && playlist.advance(advance)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player already released and replaced.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // AUTOMATIC lets ONE_TRACK repeat the finished track.
            next(Playlist.TrackAdvance.AUTOMATIC);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    /** The current track can't be played: ERROR with a message, then Stopped. */
    private void fail() {
        Intent intent = new Intent(BROADCAST + "ERROR");
        // nowPlayingText names the track, because both playTrack and the waiting path set it
        // before anything can fail.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(intent);
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            // A released player can't be used again, hence the null.
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Playing posts or refreshes the notification with the current text; Preparing leaves it
        // alone so switching tracks keeps it; Paused and Stopped remove it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        // The state travels by enum name, e.g. "Playing", so receivers read it back with
        // PlaybackState.valueOf.
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /** Tapped, it opens the playlist's owner screen with fromNotification set. */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.ownerName != null) {
            open.setClassName(this, playlist.ownerName);
        }
        open.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP brings an open owner
        // screen forward instead of stacking another.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one PendingIntent
        // carrying the latest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
