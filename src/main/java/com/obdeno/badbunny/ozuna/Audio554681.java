/*
 * Shows the app's track playlist and drives playback through a bound AudioService and caching
 * through a bound AudioCacheService. The playlist either is built at once from resource arrays or
 * comes from Audio554681_PlaylistManager, which takes requests by startService and answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist, a service sync and a
 * redraw. onStart binds both services and registers the receivers, and onStop undoes all of it and
 * saves an expandable playlist. Shuffle and repeat modes live in shared preferences and override
 * the playlist's own values. Setting a track as a sound passes through a write-settings step and
 * then a storage permission step, linked by pendingRequestCode and pendingTrackIndex.
 */
package com.obdeno.badbunny.ozuna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener of the control buttons and as the row click and row context menu
 * listener of PlaylistAdapter, so row taps reach playTrack and row menus are built in
 * onCreateItemContextMenu.
 */
public class Audio554681 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only touches views while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            AudioService.PlaybackState state;
            String stateText;
            int seekPosition;
            String nowPlayingText;
            String errorMessage;

            action = intent.getAction();
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback of another playlist never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                stateText = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.STATE");
                // PlaybackState.valueOf throws if the extra holds a name that is not a constant of
                // the enum, or if the extra is missing.
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Before the track has a position, the title comes from the service, the
                    // slider and time go back to zero, and the pause button shows while the time
                    // text blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Set pause button visible
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Update everything
                        updateControls();
                        // Set pause button visible
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        // Set play button visible
                        updatePlayPauseButtons(false);
                        // Stops the time text from toggling while playback is paused.
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Stopped:
                        // Reset controls
                        if (seekBar == null) {
                            // onStop sets seekBar to null, so it is looked up again before being
                            // reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Set play button visible
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so that message survives a stop.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        // Don't care about other states
                        break;
                }
                // Any state change redraws every row, so each row is bound again against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the time display
                if (seekBar != null) {
                    // The position uses the same units as the slider's maximum, which
                    // updateControls sets from getDuration.
                    seekPosition = intent.getIntExtra("com.obdeno.badbunny.ozuna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. Otherwise the text is blanked
                // when the service is stopped and the title already shows real text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        // Clear the title once playback has stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore for now
            } else if ("com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
                // Show the error message
                errorMessage = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two outcome broadcasts of SetRingtoneService, which
     * setRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of loadPlaylist, expandPlaylist and savePlaylist. A loaded or expanded
     * playlist replaces the field, a missing saved playlist starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Event handlers
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String statusName;
            PlaylistStatus status;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isActivePlaylist;

            action = intent.getAction();
            if ("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist, before the field is replaced. False when no
                // service is connected or the service holds a different playlist, true when the
                // service holds none. Example: service holds A and the field holds A, so true;
                // service holds B, so false.
                isActivePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isActivePlaylist = false;
                }
                // The modes are read before the swap, so the preference values (or the old
                // playlist's values) overwrite whatever the loaded playlist carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static holder, not through the
                // broadcast intent.
                loadedPlaylist = Audio554681_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Moves the service's current track index into the new instance when both are
                    // the same playlist and gives it to the service. A service playing a different
                    // playlist is left alone.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back so the adjusted modes are stored in the playlist
                    // file.
                    savePlaylist();
                    // isActivePlaylist is true only when audioService was non-null, so the
                    // dereferences below cannot hit a null service.
                    if (isActivePlaylist) {
                        // Update the playlist being used
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    // Matches the Paused branch of AudioServiceReceiver: a paused service on this
                    // playlist shows a steady time text.
                    if ((audioService != null) &&
                            (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to load and expand the playlist
                expandPlaylist();
            } else if ("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, but nothing is saved here, because
                // expandPlaylist asks the manager to save after expanding.
                isActivePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                        (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isActivePlaylist = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio554681_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isActivePlaylist) {
                        // Update the playlist being used
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered, so a failed handover
                // cannot leave it running.
                stopRefreshAnimation();
            } else if ("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore for now
            } else if ("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs handling here, because only expandPlaylist
                    // starts the spinner. Other error statuses leave the screen as it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * A helper task for syncing the playlist with the cache.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        // Attributes
        Audio554681 activity;

        // Inherited methods
        @Override
        protected final Object doInBackground(Object... arg0) {
            String uri;
            AudioItem audioItem;
            AudioItem current;
            int count;
            boolean updateNeeded;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean cachingEnabled;
            boolean autoCaching;
            boolean isCurrentPlaylist;
            boolean isCurrentItem;

            // The result tells onPostExecute whether any cache entry changed and the list needs a
            // redraw.
            updateNeeded = false;
            // The task starts when the cache service connects. If the playlist has not arrived
            // yet, it does nothing and returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Loop through the playlist and check for needed updates
                cachingEnabled = CachePreferences.isCacheEnabled();
                autoCaching = CachePreferences.isAutoDownload();
                // With the audio service bound, the loop also brings the play states up to date.
                // Without it, the else branch only checks the pinned and downloaded flags.
                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        // Items of a playlist the service is not playing are compared against an
                        // empty item instead of the service's track.
                        current = AudioItem.empty();
                    }
                    count = activity.playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrentItem = audioItem.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. Example: caching disabled gives setItemFlag(uri, false)
                                // and updateNeeded becomes true.
                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || !activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry is pinned if its file exists
                                    // and caching is on. Otherwise it is reset to `READY`. Either
                                    // way the row changes.
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    updateNeeded = true;
                                }
                                state = cacheItem.state;
                                // With auto-download on, a queued entry is downloaded only if the
                                // item is downloadable and not a live stream.
                                if ((autoCaching) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                                        activity.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // If this was on the current playlist but no longer is, stop it
                                    if ((! isCurrentPlaylist) || (! isCurrentItem)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the status as it is. This runs whether or not hasItem found an
                            // entry.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pin and download reconciliation of the
                    // first loop runs.
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!cachingEnabled || !activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.READY);
                                    }
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean. onPostExecute casts it back.
            return updateNeeded;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult;

            boolResult = (Boolean)result;
            // A cancelled task skips the redraw, so work finishing after onStop does not touch the
            // list.
            if ((! isCancelled()) && (boolResult) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Attributes
    int themeColor;

    /**
     * Set when the audio binding connects and set to null only in onDestroy, so the reference
     * outlives onStop. Most callers still check it for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects. Several context menu actions fall back to intents sent
     * to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean audioBound;
    private boolean cacheServiceBound;
    /**
     * True from a bindService call on audioConnection until onStop. It keeps onStart from binding
     * a second time while a connection is still pending.
     */
    private boolean audioConnectionActive;
    /**
     * The five feature switches below all start true in the constructor. They decide which context
     * menu entries exist and whether the share action is pinned to the toolbar.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;

    /**
     * The visibility the next blinker tick applies to the time text. Each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * Set when a spinner is requested before the refresh menu item exists. onCreateOptionsMenu
     * then starts it. Kept across recreation.
     */
    private boolean progressPending;
    /**
     * Set to true when the activity hands over a non-configuration instance and to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the refresh menu item is kept. It follows playlistExpandable and is saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * From Playlist.isExpandable over the type and file arrays. It picks the load and expand path
     * over the built-in playlist, and it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. It is used up once, by
     * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service.
     */
    private boolean autoPlayOnStart;
    /**
     * Scroll offset of the description in the track info dialog. It is saved with the instance
     * state and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should show. onPrepareDialog fills nothing when it is false, and its
     * buttons reset it.
     */
    boolean showingTrackInfo;
    /**
     * The URL whose metadata fetch last failed with code -1 or -3. isNewUrl refuses it, so the
     * dialog opens at once with empty metadata instead of fetching again. Volatile so a write from
     * the fetch callback is seen by later reads.
     */
    volatile String lastFailedUrl;

    /**
     * Rotation of the default display when created; -1 until read.
     */
    private int displayRotation;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It wins over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * The two pending values below carry a sound request across the permission steps. -1 means
     * none, and codes 1, 2 and 3 mean ringtone, notification and alarm.
     */
    private int pendingTrackIndex;
    private int pendingRequestCode;
    /**
     * primaryColor tints active controls. secondaryColor, derived as the inactive variant in
     * applyThemeColors, tints indicators that are off.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Swatch color from the toolbar, applied as the background of the control bar.
     */
    private int toolbarColor;

    /**
     * Each receiver field is null whenever that receiver is unregistered. onStart creates and
     * registers one only when its field is null.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Mirrors the title text even when the view is missing. It is compared with the no-track
     * string in several places and saved across recreation.
     */
    private String statusText;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * View references looked up lazily. onStop sets titleView and seekBar to null, so the next use
     * finds them again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One toast is reused by showToast, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist the list shows. Manager broadcasts can replace it, and onServiceConnected can
     * swap in the service's instance.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Null until the options menu is created, or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    /**
     * Created during construction, so it posts to the thread that creates the activity, the main
     * thread on Android. Dialog changes from fetch callbacks go through it.
     */
    private final Handler handler;
    private BlinkController blinker;
    private Runnable progressUpdater;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog.
     */
    private View trackInfoView;

    private AudioCacheApi cacheApi;
    /**
     * The item whose details are being fetched. It is non-null while progress dialog 3 is working
     * and is saved as a Parcelable, so a recreated activity knows a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The strings below are the content of the track info dialog. They are saved across recreation
     * so the dialog can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable uses
     * it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Binding to AudioService. The callback syncs the controls, reconciles the service's playlist
     * with this one, and uses up any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Event handlers
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;

            // Update control visibility and text
            updateControls();

            if ((audioService != null) &&
                    (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // Update the audio service with playlist and any other pending info
            if ((playlist != null) && (audioService != null)) {
                // An empty or missing service playlist takes this one, with autostart off so the
                // handover does not start playback by itself.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Only take over the service's playlist if it's the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over plain autoplay. Both are
                // consumed here so a later rebind does not start playback again. As in
                // `refreshPlaylistView`, only a stopped service, or one paused on another
                // playlist, is started.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on another playlist.
                // Example: paused on this same playlist gives false, and the user's paused track
                // is not restarted.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !isSame;
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Refreshed last because, without a preference value, the modes could now come from
            // the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its reference.
            audioBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. Each connection loads the cache records and starts a
     * CacheSyncTask against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Event handlers
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Load the cache database
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio554681_cache.dat");
            // A new task on each connection. onStop cancels the one held in cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio554681.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    // Constructors
    public Audio554681() {
        // -1 means the theme color is not resolved yet. onCreate then fetches it from AppSettings.
        themeColor = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;
        audioBound = false;
        audioConnectionActive = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionEnabled = true;
        blinkVisible = false;
        // Built here rather than in onCreate, so the field can be final.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Each tick shows the time text if blinkVisible is true and hides it otherwise, then flips
        // the flag. From false, ticks give hidden, shown, hidden and so on. startBlinking makes
        // the text visible at once.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Polls the service's position. It posts itself again after 1000 ms only while the service
        // is playing, and it stops when the service or the slider is null.
        progressUpdater = new Runnable() {
            // Event handlers
            @Override
            public void run() {
                int position;

                if (audioService == null) {
                    // Nothing playing, stop polling
                    return;
                }

                if (seekBar != null) {
                    // Update the slider and text
                    position = audioService.getPosition();
                    // A position of -1 resets the time to 0:00. ProgressBar clamps progress into
                    // its range, so setProgress(-1) shows the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    // Methods
    private boolean isCachedFile(String fileName) {
        // True only for a non-empty name whose file exists at the path the cache service gives for
        // it. False while the cache service is not connected.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Turns the three RingtoneManager types into display names for messages. Any other type throws
     * IllegalArgumentException, and the shown callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: break;
        }

        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Below API 23 there is no runtime switch for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound, reached once writing settings is allowed. Without the
     * storage permission it asks for it, after a rationale dialog when the system wants one. With
     * the permission it sets the sound at once and clears the pending values.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        String permission;

        // Both values are stored first so `onRequestPermissionsResult` can finish the job after
        // the system dialog.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when the button is pressed, and
                                        // that value becomes the request code that
                                        // onRequestPermissionsResult matches.
                                        ActivityCompat.requestPermissions(Audio554681.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or dismissing the rationale drops the pending
                                    // request, so a later result cannot set a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is 1, 2 or 3, which onRequestPermissionsResult maps back to a
                // sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of setting a sound when writing settings is not allowed. It stores the request
     * and offers the system settings screen, and the answer comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Intent intent;

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Before API 23 there is no settings screen to visit, since
                                // `canWriteSettings` is always true there. Request code 50 is
                                // matched in `onActivityResult`.
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens the settings page of this one app.
                                intent.setData(Uri.parse("package:com.obdeno.badbunny.ozuna"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean isNewUrl(String url) {
        // True only for a non-null URL that differs from `lastFailedUrl`. Null always gives false.
        if ((url != null) && (!url.equals(lastFailedUrl))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs both the blinker and the view. The view is made visible at once, so a blink always
     * begins from a shown state.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and shown
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The static holder is set before startService, so the manager finds this playlist when it
     * handles SAVE.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.action.SAVE", null, this,
                Audio554681_PlaylistManager.class);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554681_playlist.json");
        Audio554681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver call expandPlaylist. onCreate passes one day, or 0 when the info dialog was
     * showing.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        intent = new Intent("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.action.LOAD", null, this,
                Audio554681_PlaylistManager.class);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554681_playlist.json");
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Without a menu item yet, only progressPending is set, and onCreateOptionsMenu starts the
     * spinner when the item appears.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in every case, so a spinner that was never shown does not start
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Stores an empty template playlist with key, modes and owner in the manager's static holder,
     * then passes the ids of the four track resource arrays. The manager fills the template, saves
     * it because of SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio554681_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio554681/playlist_0";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audio554681_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio554681_track_files);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio554681_track_titles);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio554681_track_descriptions);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio554681_track_types);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554681_playlist.json");
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the share text "title (album, artist, year)" from the non-empty parts, then the URI
     * for a remote item. Examples: album "A" and year "2000" give "Song (A, 2000)"; artist "B"
     * only gives "Song (B)". Without a title the URI alone is used, and a null item gives "". The
     * result is always wrapped by the listening_to format.
     */
    private String describeItem(AudioItem item) {
        boolean hasArtist;
        String text;
        String title;
        String album;
        String artist;
        String year;
        boolean hasAlbum;
        boolean hasYear;

        text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            title = item.title;
            album = item.album;
            artist = item.artist;
            year = item.year;
            hasAlbum = ((album != null) && (album.length() > 0));
            hasArtist = ((artist != null) && (artist.length() > 0));
            hasYear = ((year != null) && (year.length() > 0));

            if (hasAlbum || hasArtist || hasYear) {
                // Something besides the title is present
                text = title + " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";

            } else {
                // Use title only
                text = title;
            }

            // Add the URI for a stream
            if (item.isRemote()) {
                // Keeps a space between the description and the URI, and adds none when the
                // description is empty.
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else {
            // No title, or null item: fall back to the URI
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Both time setters look up their view lazily and do nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Called from the metadata task's callback. The dialog work is posted to the handler so it
     * runs on the main thread. Task and item are cleared first, so a save after this point does
     * not mark a fetch as still running.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String separator;
                    String icyData;

                    removeDialog(3);
                    // An identity check, so only the very instance TrackMetadata.empty() returns
                    // counts as no metadata.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        separator = System.getProperty("line.separator");
                        // A song title from the stream goes after the item title with a blank line
                        // between them.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener, peak, maximum and
                        // bitrate values are put into their format strings one per line.
                        icyData = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        icyData = "";
                    }
                    trackInfoShoutcast = icyData;
                    // Streams give no artist, album or year, so those sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Gives newPlaylist to the service. When the service holds another instance of the same
     * playlist, the playing index is carried over, and a different playlist makes it return
     * without any change. Example: service instance at index 3 playing X. If item 3 is X, index 3
     * is kept. Otherwise X is searched in newPlaylist by item and then by URI, and -1 leaves the
     * new index as it was.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // The index carry-over below runs whenever the service holds another instance than
                // `newPlaylist`, even one with the same tracks.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the currently playing track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new instance also takes the service's playback state, so rows show the real
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554681_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the playlist's current index first, so the list marks the row even when nothing plays.
     * Playback starts only if the adapter has an item at that index and a service exists. Without
     * a binding it binds with the same intent and returns, and onServiceConnected then calls
     * updateControls.
     */
    private void playTrack(final int trackIndex) {
        Intent startIntent;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (((adapter != null) ? adapter.getItem(trackIndex) : null) != null && (audioService != null)) {
            // Ask the service to play the current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!audioBound) {
                audioConnectionActive = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Mode preferences shared by getPrefs callers. The scroll position uses getPreferences, a
     * separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference comes first. readRepeatMode returns null only when getPrefs does, and only
     * then are the playlist, the service and finally OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        mode = readShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored name is not a constant of the enum. A missing key gives OFF.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null)
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return (preferences != null)
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Assumes a phone unless a TelephonyManager is present and reports PHONE_TYPE_NONE. A null
     * manager counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager;
        int phoneType;

        hasPhone = true;
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by `requestWriteSettingsPermission`. If write-settings is now
        // granted, the flow re-enters and may still ask for the storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be pending. A denial clears them instead.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Event handlers
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and asks for the current index, or 0 without a
     * playlist. Prev and next go to the service only when it plays this playlist. Otherwise only
     * the local cursor moves and the list redraws without starting playback.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Ask the service to play the current playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
            // OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries carry the row position as item id and the action as group id, as added in
        // onCreateItemContextMenu. An id of -1 is not a row entry.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing progress dialog 3 starts the fetch in onPrepareDialog, which opens dialog 2 when
        // done.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        AudioItem selectedItem;
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // If writing settings is allowed, the storage step comes next. Otherwise the
                    // settings screen comes first. The same holds for groups 2 and 3.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String description = describeItem(selectedItem);
                            // Falls back to a message naming the app.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Distinct request codes keep the PendingIntents of different downloads
                        // from replacing each other, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio554681_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TITLE", title);
                        }
                        // The manager's load intent for the playlist file is passed along with the
                        // play intent as a PendingIntent.
                        Intent loadIntent = Audio554681_PlaylistManager.createLoadIntent(this,
                                "Audio554681_playlist.json");
                        playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Without a bound cache service the same download goes as an intent to
                            // AudioCacheService, with AUTOPLAY true and the play intent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", true);
                                intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only. The fallback intent sets AUTOPLAY false and carries no play intent.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(selectedItem.uri);
                        } else {
                            intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause acts only when the row is the current index of the playlist the service holds.
            // Other rows are ignored.
            case 16:
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) &&
                        (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current row the service seeks to 0 and the stored value under the item's key
            // is set to 0. For another row only the stored value is reset, which needs the cache
            // service. The list redraws only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId))) {
                        // Restart the playing track
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemKey(itemId), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        // Set the saved time to 0 seconds
                        cacheService.setItemInt(playlist.getItemKey(itemId), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly or by a DELETE intent when the cache service
                // is not connected.
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(selectedItem.uri);
                        } else {
                            intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and status state, then gets the playlist. An
     * expandable one is loaded through the manager, and any other one is built from resources
     * right away. Autoplay is decided from the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo;
        ViewStub controlStub;
        Intent intent;
        Display display;
        boolean fromNotification;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554681_activity_title);

        controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = controlStub.inflate();
            if (musicControls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Set up the buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        //  Set up the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must provide the recycler, since it is used without a null check here and in
        // many handlers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppSettings.getThemeColor(this);
        }

        wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as a showing dialog, so the playlist load
            // below uses a max age of 0.
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch without the notification extra gives true, and a recreation
        // gives false whatever the intent says.
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // While the manager is already loading, this instance waits for its broadcast. A fresh
        // start still works out whether the playlist is expandable, and a running expansion gets
        // its spinner back.
        if (!Audio554681_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554681_track_types, R.array.Audio554681_track_files);
            if (playlistExpandable) {
                // Need to load the saved playlist
                refreshNeeded = true;
                // Maximum age of one day, or 0 when the track info dialog was showing.
                loadPlaylist(((!showingTrackInfo) && (!wasShowingTrackInfo)) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the built-in playlist
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.key = "Audio554681/playlist_0";
                Playlist.Expander resourceExpander = expander.fromResources(this,
                        R.array.Audio554681_track_files,
                        R.array.Audio554681_track_titles,
                        R.array.Audio554681_track_descriptions,
                        R.array.Audio554681_track_types);
                resourceExpander.expansionType = Playlist.ExpansionType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = this.getClass().getName();
                // The built-in playlist is complete here, so the list can be shown without waiting
                // for the manager.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio554681_track_types, R.array.Audio554681_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio554681_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 means the toolbar theme's text color. If that theme attribute does not resolve,
     * primaryColor keeps its last value. secondaryColor is the theme's inactive variant of
     * primaryColor. Transport buttons and time texts get the primary color, and the shuffle and
     * repeat indicators the secondary one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        LayoutInflater inflater;
        Dialog dialog;
        ProgressDialog progressDialog;

        // Dialog 2 shows track details, and its OK button and cancel both reset showingTrackInfo.
        // Dialog 3 is the indeterminate progress shown while they are fetched.
        switch (dialogId) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only does something while a fetch runs. The dialog is removed
                        // rather than dismissed, so the next showDialog(3) builds and prepares it
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar, otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable playlist, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls AndromoActivity's three-argument overload rather than the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its callback does not show dialogs for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnState = false;

        switch (item.getItemId()) {
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnState = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView returns to
                // the same row.
                saveScrollPosition();
                expandPlaylist();
                returnState = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnState = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnState = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnState = true;
                }
                break;
            case R.id.share:
                String content = "";
                // While the service has a track, the text uses its now-playing title (unless it is
                // the no-track string) plus the URI of a remote item. Otherwise describeItem
                // describes the playlist's current row.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        content = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        content = describeItem(playlist.getCurrentItem());
                    }
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                returnState = true;
                break;
            // The shuffle entries leave returnState false, so super.onOptionsItemSelected also
            // runs for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                returnState = true;
                break;
            default:
                break;
        }
        if (!returnState) {
            returnState = super.onOptionsItemSelected(item);
        }
        return returnState;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list reopens at the same row.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries carry the row position as item id and the action as group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), matching onContextItemSelected. The
        // ringtone entry needs a phone.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add the show track data item
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                int visibility;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text are shown or hidden together. The same
                // holds for album, year, stream data and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (visibility == View.VISIBLE) {
                        textView.setText(trackInfoArtist);
                    }
                    textView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (visibility == View.VISIBLE) {
                        textView.setText(trackInfoAlbum);
                    }
                    textView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (visibility == View.VISIBLE) {
                        textView.setText(trackInfoYear);
                    }
                    textView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (visibility == View.VISIBLE) {
                        textView.setText(trackInfoShoutcast);
                    }
                    textView.setVisibility(visibility);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                ScrollView scrollView;
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                if (headingView != null) {
                    headingView.setVisibility(visibility);
                }
                if (lineView != null) {
                    lineView.setVisibility(visibility);
                }
                if (textView != null) {
                    if (visibility == View.VISIBLE) {
                        textView.setText(trackInfoDescription);
                    }
                    textView.setVisibility(visibility);
                    if (visibility == View.VISIBLE) {
                        // Use the saved scroll position
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;
                            // Posted so the scroll happens after the dialog's layout, when the
                            // text has a height to scroll.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get stream metadata, asset items are read through a file
                    // descriptor, and other items are read from their URI. Each path ends by
                    // removing dialog 3 and showing dialog 2.
                    if (item.type.isLiveStream()) {
                        // Metadata is fetched only for a URI that differs from `lastFailedUrl`.
                        // Otherwise the dialog shows at once with empty metadata.
                        if (isNewUrl(item.uri)) {
                            // Get the stream metadata in a separate task
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onMetadataError(String url, int code) {
                                    // -1 the server answered with an HTTP error, -2 it could not be
                                    // reached, -3 it answered something that is no status page.
                                    // Only -1 and -3 keep the URL.
                                    if (code == -3 || code == -1) {
                                        lastFailedUrl = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        // Returns so the detail fetch below does not also run for a stream.
                        return;
                    }

                    InfoListener detailsListener = new InfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            if (details != null) {
                                // A non-empty item title wins over the title found in the file.
                                trackInfoTitle = (item.title != null) && (item.title.length() > 0)
                                        ? item.title
                                        : details.title;
                                trackInfoArtist = details.artist;
                                trackInfoAlbum = details.album;
                                trackInfoYear = details.year;
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask fetchTask = new AssetInfoTask(detailsListener);
                        trackInfoTask = fetchTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3". A null
                            // or empty folder gives the URI alone.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            fetchTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(detailsListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    // Without an item there is nothing to fetch, so only the progress dialog is
                    // closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default : break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes, so the radio
        // groups reflect preferences each time the menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default: break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1-3 come from `setSoundWithPermission`, and `pendingTrackIndex` holds the track
        // position saved there.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and nothing is set.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including ones handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist: EXPANDED triggers a new expansion, SAVED a load with a
        // one-day max age, and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio554681_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch runs, and onCreate reads it to mark the dialog as
        // wanted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows. Otherwise no offset
        // is written, and onCreate's default of 0 applies.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // Save the scroll position if the dialog is showing
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True only when both exist and the service's playlist is the same playlist as this one.
     * Controls, receivers and seeking all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent;

        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the service
        if ((!audioBound) && (!audioConnectionActive)) {
            audioConnectionActive = true;
            intent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        IntentFilter filter;

        if (audioReceiver == null) {
            filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554681.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sync with the service
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is busy, so it is not written while a load
        // or expansion is running.
        if ((playlistExpandable) && (!Audio554681_PlaylistManager.isBusy(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // An established binding, or one still waiting for `onServiceConnected`, is undone.
        if (audioBound || audioConnectionActive) {
            unbindService(audioConnection);
            audioBound = false;
            audioConnectionActive = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
        // Sets the controls background color
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The same listener handles both buttons and tells them apart by `which`. The cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks with the shared parentChecker under the "material" name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter once and later only gives it the new playlist, then restores the saved
     * row. With both playlist and service present, it uses up pending autoplay as
     * onServiceConnected does. Example: autoPlayTrack 2 with a stopped service plays row 2 and
     * resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554681));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track or start autoplay there is nothing to use up, so the
                // flags are left as they are.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void updateControls() {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was dropped, the title was never
                    // set, or it shows the no-track string. A title already showing, such as an
                    // error message, stays.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Get position updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call. User drags seek the service only while it plays this
                // playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Sync the playing/paused buttons with the service
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Audio is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Show the play button
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it. The service's playlist gets the same
     * mode, and it is shuffled only when there is no local playlist or hasSameOrder says its order
     * differs from the local one. The mode is then stored with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        Playlist audioServicePlaylist;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || (!audioServicePlaylist.hasSameOrder(playlist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, in this activity's own
     * preferences, together with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        int firstVisibleIndex;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Shuffle on keeps the current drawable and tints it primary. Any other mode shows the
            // plain icon in the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // OFF and unknown modes show the plain icon inactive, ONE_TRACK the repeat-one icon in
            // primary, and ALL_TRACKS the plain icon in primary.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then on the indicator, and stores
     * it in preferences, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibilityFlag;

        // The pause button shows only while playing this activity's playlist. In every other case
        // the play button shows, and exactly one of the two is visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            visibilityFlag = View.VISIBLE;
        } else {
            visibilityFlag = View.GONE;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visibilityFlag == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visibilityFlag == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        Toast toast;

        if ((msg != null) && (msg.length() > 0)) {
            toast = this.toast;
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone for the ringtone type. Each failure shows its own message. On success
     * SetRingtoneService gets the item, the playlist's folder and the type, and reports back by
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        AudioItem selectedItem;
        Intent setRingtoneIntent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Live streams cannot be set as a ringtone/notification sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Ringtones only work with a phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
