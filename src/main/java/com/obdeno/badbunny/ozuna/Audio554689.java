/*
 * Shows one playlist in a RecyclerView and drives playback through the bound AudioService: taps,
 * buttons and menu entries become intents to the service, and its local broadcasts update the
 * title, seek bar and play/pause buttons. The list comes either straight from resource arrays or,
 * when expandable, from Audio554689_PlaylistManager, which loads a saved JSON file or expands the
 * arrays and answers by broadcast; takePlaylist then shows the result and may hand it to the
 * service. Track info runs through a progress dialog whose preparation starts a fetch task; its
 * listener then opens the info popup. Shuffle and repeat modes live in shared preferences.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen for the classics. It binds to AudioService for playback and to AudioCacheService
 * for downloads; Audio554689_PlaylistManager loads, expands and saves its playlist. Receivers are
 * registered in onStart and removed in onStop, so no UI update arrives while stopped.
 */
public class Audio554689 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    /**
     * DIALOG_TRACK_INFO is the popup with the result and DIALOG_GET_TRACK_INFO the progress dialog
     * whose preparation starts the fetch; as managed dialogs the activity shows them again after
     * recreation, which is how an interrupted fetch restarts.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; storage
     * permission requests use the sound type as their code instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Group IDs for the track context menu; the item ID of each entry is the track index. */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_PLAYER_CACHE = 19;

    /**
     * Preference keys whose values are enum names, read back with valueOf by getShuffleMode and
     * getRepeatMode.
     */
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    /**
     * Key set on every playlist this screen builds; also sent as the PLAYLIST_ID extra of the
     * cache download's play intent.
     */
    private static final String PLAYLIST_ID = "Audio554689/playlist_4";
    /**
     * File the manager loads and saves this screen's playlist in; every manager intent carries it
     * as the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Audio554689_playlist.json";
    /**
     * 86,400,000 ms, the max age passed with LOAD on a fresh start and on restart.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Prefixes joined to names at each use, for example EXTRA + "TRACK_INDEX" gives
     * com.obdeno.badbunny.ozuna.extra.TRACK_INDEX; the receiving service must read the same full
     * string.
     */
    private static final String EXTRA = "com.obdeno.badbunny.ozuna.extra.";
    private static final String MANAGER_EXTRA = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.";
    private static final String BROADCAST = "com.obdeno.badbunny.ozuna.broadcast.";
    private static final String RINGTONE = "com.obdeno.badbunny.ozuna.SetRingtoneService.";

    /**
     * One checker shared by all instances; it holds no state.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves colorPrimary; afterwards it is used only to pick the app name for
     * share text.
     */
    int themeColor = -1;
    /** Track title and other status text */
    private String statusText;

    // Track info popup
    private View trackInfoView;
    /**
     * Scroll offset of the popup's text, read from the live view in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Popup fields, filled by the info listeners or setTrackInfo and read by onPrepareDialog; they
     * are saved together as one six-element string array.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a result is ready until OK or cancel; it decides whether
     * onPrepareDialog fills the popup, and makes onCreate load the saved playlist at any age.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, if any; the progress dialog's cancel listener and onDestroy cancel it,
     * and clearTrackInfoTask drops it once done.
     */
    TrackInfoTask trackInfoTask;
    /** Address of the last stream whose status page could not be read */
    volatile String lastFailedUrl;
    /** Item that track info is requested for */
    AudioItem pendingItem;

    // Services
    private AudioService audioService;
    /**
     * bindRequested is set when bindService is called, serviceBound only when the connection
     * arrives; onStart checks both to bind once, and onStop unbinds when either is set, even
     * before connecting.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Re-read from PodcastPreferences on every onStart; its ordinal travels in the PLAYER_TYPE
     * extra.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until built from the arrays or delivered through the manager's broadcast.
     */
    private Playlist playlist;
    /** True if the playlist is expanded by the manager, and so can be refreshed */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is created and whenever refresh was removed from it;
     * startRefreshAnimation then only records progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /** Start the spinner once the refresh menu item exists */
    private boolean progressWhenReady;
    /** Offer the refresh menu item */
    private boolean refreshNeeded;

    /** Sound type (RingtoneManager.TYPE_*, also the permission request code) and track index waiting for a permission, or -1 */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private Toast toast;
    /**
     * Placeholders until applyThemeColors runs; activeColor tints the controls and modes that are
     * on, inactiveColor the modes that are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch listeners touch
     * dialogs and views there.
     */
    private final Handler handler = new Handler();

    /**
     * seekBar and trackTitleView are dropped in onStop and looked up again; currentTimeView is
     * kept for the screen's life.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The style argument is not read by ParentChecker; the answer depends only on whether a
        // class in activity_000_classes loads as an Activity.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554689_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The text color arrives as -1 from AndromoActivity, so applyThemeColors takes the toolbar
     * theme's text color; the controls bar takes the toolbar's plain background color when there
     * is one.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        View musicControls = findViewById(R.id.music_controls);
        if (backgroundColor != -1 && musicControls != null)
            musicControls.setBackgroundColor(backgroundColor);
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base call sets the content view and toolbar, so the stub and recycler lookups below
        // find their views.
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554689_activity_title);

        // Inflate the controls, keeping the inflated layout's own ID
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            musicControls.inflate();
        }
        // Buttons the layout lacks are skipped; every one present routes to onClick.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip a full layout
        // pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppSettings.getThemeColor(this);

        boolean gettingInfo = false;
        // Restores the popup, the fetch in progress, the title and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBadHtml");
            // An interrupted fetch starts again when the restored progress dialog is prepared.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
            // Always present after a save, since onSaveInstanceState writes it unconditionally;
            // the index order must match that write.
            String[] trackInfo = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = trackInfo[0];
            trackInfoArtist = trackInfo[1];
            trackInfoAlbum = trackInfo[2];
            trackInfoYear = trackInfo[3];
            trackInfoShoutcast = trackInfo[4];
            trackInfoDescription = trackInfo[5];
            // Defaults to 0 because the offset is only saved while the popup was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // While the manager loads or expands, the list arrives through its broadcasts.
        boolean managerBusy = Audio554689_PlaylistManager.isLoadingOrExpanding(this);
        if (savedInstanceState == null || !managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio554689_track_types, R.array.Audio554689_track_files);
            refreshNeeded |= playlistExpandable;
        }
        // Three ways to a playlist: wait for the busy manager's broadcast, with the spinner if it
        // is expanding; ask the manager to load the saved file; or build the list from the arrays
        // at once.
        if (managerBusy) {
            if (Audio554689_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else if (playlistExpandable) {
            // A recreation takes the saved playlist whatever its age.
            loadPlaylist(showingTrackInfo || gettingInfo ? 0 : ONE_DAY_MILLIS);
        } else {
            // Fixed lists skip the manager and are shown right away.
            playlist = newExpander().fromResources(this, R.array.Audio554689_track_files, R.array.Audio554689_track_titles,
                R.array.Audio554689_track_descriptions, R.array.Audio554689_track_types).build();
            refreshList();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is asked for here and again from onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Tints the controls from the toolbar theme before onPostCreate can supply the toolbar's
        // background.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a player type changed elsewhere applies to the next binding, which
        // carries its ordinal.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver,
                newFilter(BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"));
        }
        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            // The manager's actions use its own prefix plus "broadcast.", the same strings
            // PlaylistManagerReceiver compares against.
            broadcastManager.registerReceiver(playlistReceiver, newFilter(Audio554689_PlaylistManager.getActionPrefix()
                + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));
        }

        // audioService survives onStop from the earlier binding, so the controls can show its
        // state before the new connection arrives; onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Builds one filter for several actions sharing a prefix; newFilter(BROADCAST, "ERROR")
     * matches com.obdeno.badbunny.ozuna.broadcast.ERROR.
     */
    private static IntentFilter newFilter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + action);
        // Intents without categories still match, and ones marked DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists are reloaded; a fixed list is unchanged by a restart, and
        // statuses other than EXPANDED and SAVED start nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio554689_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // A saved file older than a day is not loaded, but expanded again.
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a fetch is pending; onCreate treats its presence as a fetch to restart.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBadHtml", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the popup shows; otherwise
        // nothing is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null && trackInfoView.findViewById(R.id.scrollview) != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        savedInstanceState.putStringArray("TrackInfo", new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription});
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list for the next start, unless the manager is already busy saving or
        // expanding.
        if (playlistExpandable && !Audio554689_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Checks bindRequested too, so a bind still waiting for its connection is undone.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so refreshPlaybackUi and setTrackTitle look them up again after a restart;
        // progressRunnable stops rescheduling once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The pending item is already saved, so a recreation fetches its info again.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // audioService is dropped only here, not in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause so refreshList can scroll back to the same first row.
        saveListPosition();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            // Share is forced onto the toolbar with its own icon, whatever the menu resource says.
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        // The refresh item only exists for expandable lists; a spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a playlist the repeat items fall through to the base class; shuffle
                // works without one, through the service and preferences.
                if (playlist == null)
                    break;
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                    : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Saved first so the list scrolls back to this row when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.share:
                startShare(buildNowPlayingShareText());
                return true;
            case R.id.stop:
                // With no service reference, stop does nothing.
                if (audioService != null)
                    sendToPlayer(audioService.getStopAction());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checks mirror the stored preferences, not the playlist's own fields.
        MenuItem checkedItem = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
            checkedItem.setChecked(true);

        Playlist.RepeatMode repeatMode = getRepeatMode();
        checkedItem = menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
            : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
        if (checkedItem != null)
            checkedItem.setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the fetch and removes the dialog, so the next
                // showDialog builds it fresh; when no task is running a cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO: {
                // Kept for onPrepareDialog to fill and for onSaveInstanceState to read the scroll
                // offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface di) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog and on dialogs the activity restores, so both
        // the popup and the fetch are redone here.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the track_has_no_title text instead.
                textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                    ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription) && scrollView != null) {
                // Scrolled once the text is laid out
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch the station's status page; assets are read through a file
            // descriptor, other tracks through their URI.
            final AudioItem item = pendingItem;
            if (item == null) {
                // Nothing is pending, for example after the fetch was cancelled.
                handler.post(new Audio554689_ShowInfoErrorRunnable(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose page could not be read last time opens without figures.
                if (isNewUrl(item.uri)) {
                    // Stored in trackInfoTask so cancelling the progress dialog can stop it.
                    MetadataFetchTask task = new MetadataFetchTask(new Audio554689_MetadataListener(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // setTrackInfo compares against TrackMetadata.empty() by identity to leave out
                    // the status lines.
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Audio554689_TrackInfoListener(this, item));
                trackInfoTask = assetTask;
                try {
                    // With folder music and uri a.mp3 the asset opened is music/a.mp3; a null or
                    // empty folder opens the uri itself.
                    String folder = playlist.folder;
                    assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + '/' + item.uri : item.uri));
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    handler.post(new Audio554689_ShowDefaultInfoRunnable(this, item));
                }
            } else {
                // Every other track is read by URI in StreamInfoTask, with the same listener as
                // assets.
                StreamInfoTask streamTask = new StreamInfoTask(new Audio554689_TrackInfoListener(this, item));
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
            }
        }
    }

    /** Shows a track info section (heading, divider, text) with the value, or hides it if none. */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        // Null and empty both hide the section; the result tells onPrepareDialog whether to
        // restore the scroll.
        boolean shown = value != null && value.length() > 0;
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null)
                view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (shown && textView != null)
            textView.setText(value);
        return shown;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries carry the track index as item ID and the action as group ID; an ID of -1 is left
        // to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Null without a playlist or for an index the playlist has no item for; each action checks
        // it.
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        // The cache items act through the bound cache service.
        boolean downloadable = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                setSound(RingtoneManager.TYPE_RINGTONE, index);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setSound(RingtoneManager.TYPE_NOTIFICATION, index);
                break;
            case CONTEXT_MENU_ALARM:
                setSound(RingtoneManager.TYPE_ALARM, index);
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (audioItem != null) {
                    // Set before showDialog, because the progress dialog's preparation reads it to
                    // start the fetch.
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (audioItem != null) {
                    startShare(buildShareText(audioItem));
                } else {
                    // The toast tells a missing playlist apart from a missing item.
                    Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                        : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                break;
            case CONTEXT_MENU_CACHE:
                if (downloadable && cacheService != null) {
                    // Downloads the track with an intent that plays it once it is there.
                    int requestId = IdGenerator.next();
                    Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
                    playIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
                    playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
                    playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio554689_PlaylistManager.getActionPrefix());
                    // An empty title is left out rather than sent.
                    if (audioItem.title != null && !audioItem.title.isEmpty())
                        playIntent.putExtra(EXTRA + "TITLE", audioItem.title);
                    // Also hands over a pending manager LOAD intent for this screen's playlist
                    // file.
                    playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                        Audio554689_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME), 0));
                    cacheService.download(audioItem.uri, false, true, PendingIntent.getService(this, requestId, playIntent, 0));
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (downloadable && cacheService != null)
                    cacheService.downloadItem(audioItem.uri);
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioItem != null && cacheService != null)
                    cacheService.cancelDownload(audioItem.uri);
                break;
            case CONTEXT_MENU_DELETE_PLAYER_CACHE:
                if (audioItem != null && cacheService != null)
                    cacheService.deleteCache(audioItem.uri);
                break;
            case CONTEXT_MENU_RESET_POSITION:
                // The playing track is rewound in the player; a track's kept position is reset.
                if (audioService != null && playlist != null) {
                    // The service is only touched when it plays this very list and this index is
                    // current; other rows only have their stored position zeroed.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null)
                        cacheService.setItemInt(playlist.getItemKey(index), 0);
                    // Redraws the rows so the cleared position shows.
                    notifyListChanged();
                }
                break;
            case CONTEXT_MENU_PAUSE:
            case CONTEXT_MENU_STOP:
                // Only the row the service plays from this list is paused or stopped.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    sendToPlayer(item.getGroupId() == CONTEXT_MENU_PAUSE
                        ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // Each entry uses the action as group and the track index as ID, which
        // onContextItemSelected splits again.
        menu.setHeaderTitle(playlist.getItem(index).title);
        menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        // The ringtone entry is offered only where hasTelephony holds.
        if (hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0)
            playTrack(index);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this list first; the PLAY intent then starts it at the list's
                // current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                playIntent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                sendToPlayer(audioService.getPauseAction());
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service plays this list, prev and next become service actions so the player
            // itself moves.
            if (isPlayingThisPlaylist()) {
                sendToPlayer(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                // While the service plays another list, only this list's cursor moves.
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                }
                notifyListChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void sendToPlayer(String action) {
        // The action string alone names the command; the explicit class routes it to AudioService.
        startService(new Intent(action, null, this, AudioService.class));
    }

    // Share

    /**
     * Returns the "listening to" text for the item: its title with artist, album and year in
     * parentheses where known, then its address if it is remote; without a title, its address.
     */
    private String buildShareText(AudioItem item) {
        // For title Song, artist Ann, no album and year 1999 on a local file, the text inside
        // listening_to is Song (Ann, 1999); a remote file adds a space and its address.
        String shareText = "";
        if (item.title != null && item.title.length() > 0) {
            StringBuilder extras = new StringBuilder();
            for (String extra : new String[]{item.artist, item.album, item.year}) {
                if (extra != null && extra.length() > 0)
                    extras.append(extras.length() > 0 ? ", " : "").append(extra);
            }
            shareText = extras.length() > 0 ? item.title + " (" + extras + ")" : item.title;
            if (item.isRemote())
                shareText += ' ' + item.uri;
        } else if (item.uri != null) {
            shareText = item.uri;
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Returns the "listening to" text for what the service plays (with its address if remote), or
     * else for this list's current track, or else for the app.
     */
    private String buildNowPlayingShareText() {
        String shareText = "";
        // If the now-playing text is empty or reads no_track but the item is remote, the result is
        // the bare address without the listening_to wrapper.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                shareText = getString(R.string.listening_to, title);
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote())
                shareText += (shareText.length() > 0 ? " " : "") + current.uri;
        } else if (playlist != null && playlist.getCurrentItem() != null) {
            shareText = buildShareText(playlist.getCurrentItem());
        }
        // Falls back to naming the app when nothing else produced text.
        return shareText.length() > 0 ? shareText
            : getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
    }

    private void startShare(String shareText) {
        // Sent as plain text with ACTION_SEND, without a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    // Ringtone, notification and alarm sound: write-settings access first, then the storage
    // permission, then SetRingtoneService. The pending type and index carry each step over.

    private void setSound(int type, int index) {
        // Before Android M canWriteSettings is always true, so the flow starts at the storage
        // permission.
        if (canWriteSettings()) {
            requestStoragePermission(type, index);
        } else {
            requestWriteSettingsPermission(type, index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // resultCode is not consulted; access is checked again, and the storage step resumes
            // with the stored type and index only if both were kept.
            if (canWriteSettings() && pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(int type, int index) {
        // Stored before the dialog so the settings result can resume the request; no or cancel
        // clears them.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    clearPendingRequest();
                }
            }
        });
    }

    private void requestStoragePermission(int type, int index) {
        // With storage already granted the sound is set at once and nothing stays pending.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            clearPendingRequest();
            startRingtoneService(index, type);
            return;
        }
        // The sound type doubles as the request code, so onRequestPermissionsResult can match it
        // against pendingPermissionRequest and pass it on as the type.
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        // A rationale is shown first when the system asks for one; otherwise the request goes
        // straight out.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio554689.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                    } else {
                        clearPendingRequest();
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the pending request is handled here, and only a grant starts the service; a denial
        // just drops it. Every result, matched or not, clears the pending request.
        if (requestCode == pendingPermissionRequest) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startRingtoneService(pendingTrackIndex, requestCode);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        clearPendingRequest();
    }

    private void clearPendingRequest() {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /** Shows a yes/no dialog; no and cancel drop the pending request. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, confirmAction)
            .setNegativeButton(android.R.string.no, confirmAction)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    clearPendingRequest();
                }
            })
            .create()
            .show();
    }

    private void startRingtoneService(int index, int type) {
        // Any type other than ringtone and notification is named as an alarm sound.
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
            : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        // The checks run in order: mounted external storage, an item, not a live stream, and
        // telephony for ringtones; the first that fails gives its toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        } else if (audioItem == null) {
            Toast.makeText(this, playlist == null ? R.string.error_no_playlist
                : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE + "AUDIO_ITEM", audioItem);
            // The playlist's folder goes with the item, as onPrepareDialog also uses it to build
            // asset paths.
            intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /** True if this device has telephony (or its type is unknown). */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shuffle and repeat, kept in the preferences the screens share

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is the default when nothing is stored; valueOf needs the exact enum name.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name()));
    }

    /** Sets the shuffle mode of this list and the service's, shows it, keeps it, says the message. */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Choosing SHUFFLE again reshuffles this list each time.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if it is not already in this list's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        // commit writes the file synchronously before returning.
        getPrefs().edit().putString(PLAYLIST_MODE_SETTING, shuffleMode.name()).commit();
        updateModeIcons();
        showToast(message);
    }

    /** Sets the repeat mode of the service and this list, shows it, keeps it, says the message. */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        getPrefs().edit().putString(REPEAT_MODE_SETTING, repeatMode.name()).commit();
        updateModeIcons();
        showToast(message);
    }

    private void updateModeIcons() {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Icons read the stored modes; shuffle is tinted active only for SHUFFLE.
            shuffleIndicator.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Only ONE_TRACK swaps in the repeat-one icon; OFF keeps the plain icon but tinted
            // inactive.
            repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    // Controls

    /** One toast, reused, so a new message replaces the one on screen. */
    private void showToast(String text) {
        // Null or empty text shows nothing, so menu actions that pass null change modes silently.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        }
    }

    /** Applies the text color (or, for -1, the toolbar theme's) and its inactive shade to the controls. */
    private void applyThemeColors(int textColor) {
        // 0 when the theme has no toolbar_theme; then activeColor keeps its last value unless
        // textColor gives one, and inactiveColor equals activeColor.
        final int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (textColor != -1) {
            activeColor = textColor;
        } else if (styleId != 0) {
            activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, styleId));
        }
        inactiveColor = styleId != 0
            ? ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, styleId), activeColor) : activeColor;

        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ImageView icon = (ImageView) findViewById(id);
            if (icon != null)
                icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null)
                textView.setTextColor(activeColor);
        }
        updateModeIcons();
    }

    /** statusText keeps the title across recreation, even without the view. */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is looked up lazily and cached until onStop or playTrack drops it.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /** Shows pause while this playlist plays, play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playback is reported and the service holds this list.
        boolean playing = isPlaying && isPlayingThisPlaylist();
        View playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        View pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void showPosition(int trackPosition) {
        // Negative positions show as 0 on the bar; 0 and below show as 0:00.
        if (seekBar != null)
            seekBar.setProgress(Math.max(trackPosition, 0));
        setCurrentTimeText(trackPosition > 0 ? TimeFormat.format(trackPosition) : "0:00");
    }

    private void notifyListChanged() {
        // Does nothing before refreshList has set an adapter.
        if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /** Shows the service's track, times and state, or "no track" and idle controls if it holds another list. */
    private void refreshPlaybackUi() {
        // Looked up fresh each time; without a seek bar in the layout nothing below is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the duration, so progress values are positions in the same
                // unit.
                seekBar.setMax(audioService.getDuration());
                // A title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                showPosition(audioService.getPosition());
                int duration = audioService.getDuration();
                ((TextView) findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Polling starts a second later and continues through progressRunnable while
                // playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only while this list is playing; progress set from
            // code is ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }

                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Blinking stops and the rows are redrawn as well.
            seekBar.setEnabled(false);
            showPosition(0);
            updatePlayPauseButtons(false);
            ((TextView) findViewById(R.id.time_total)).setText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            notifyListChanged();
        }
    }

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once playback halts or onStop has dropped the seek bar.
            if (audioService != null && seekBar != null) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /** Blinks the current time while paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility; nothing happens until setCurrentTimeText has cached the
            // view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        blinker.start();
    }

    private void stopBlinking() {
        if (currentTimeView != null) {
            blinker.stop();
            // The time is left visible after stopping, whatever phase the blink was in.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Playback

    /** Moves this list's cursor to the track; with the service bound, has it play the track of this list. */
    private void playTrack(int index) {
        // The cursor moves even when playback cannot start, so the list's current row follows the
        // tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Stops here without an adapter, a row for the index or a service reference.
        if (adapter == null || adapter.getItem(index) == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
        startService(playIntent);

        // Dropped so the title view is looked up again.
        trackTitleView = null;
        // When the reference remains but the connection is gone, the play intent also rebinds;
        // otherwise the controls refresh now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /** True if the service holds this very playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Playlist

    /** An expander for this screen's playlist, with its id, owner and the kept modes. */
    private Playlist.Expander newExpander() {
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = PLAYLIST_ID;
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        return expander;
    }

    private Intent newManagerIntent(String action) {
        // With action LOAD the intent's action is the manager prefix plus action.LOAD; the
        // filename extra is added to every intent.
        return new Intent(Audio554689_PlaylistManager.getActionPrefix() + "action." + action, null,
            getApplicationContext(), Audio554689_PlaylistManager.class).putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver takes a PLAYLIST_LOADED answer and expands the arrays on
        // PLAYLIST_NOT_LOADED.
        startService(newManagerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
    }

    /** Has the manager expand this screen's arrays into its playlist and save it; shows the spinner. */
    private void expandPlaylist() {
        // The built list is placed in the manager's static slot before the EXPAND intent is sent.
        Audio554689_PlaylistManager.setCurrentPlaylist(newExpander().build());
        startService(newManagerIntent("EXPAND")
            .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio554689_track_files)
            .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio554689_track_titles)
            .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554689_track_descriptions)
            .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554689_track_types)
            .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // Saving also goes through the static slot, holding the list as it is at the moment of the
        // call.
        Audio554689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(newManagerIntent("SAVE"));
    }

    /** Shows the playlist in the list, scrolled to where it was. */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            // The adapter is made once, with this screen as click and context-menu listener; later
            // calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554689));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Scrolls to the row saved by saveListPosition, or the top when none was saved.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Takes a loaded or expanded playlist with the kept modes and shows it. A service that holds
     * this list, or none, gets it too, with the track it plays (found by item, then by URI).
     */
    private void takePlaylist(Playlist newPlaylist) {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // The service takes the new list only when it holds none, or holds the old or new version
        // of this list; a service playing another screen's list keeps it.
        boolean handOver = audioService != null && (serviceList == null || serviceList.isSamePlaylist(playlist)
            || serviceList.isSamePlaylist(newPlaylist));
        playlist = newPlaylist;
        // Stored modes override whatever the loaded list carried.
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        if (handOver) {
            AudioItem currentTrack = audioService.getCurrentItem();
            // Without a playing track the new list keeps its own current index.
            if (serviceList != null && currentTrack != null) {
                int currentIndex = playlist.indexOf(currentTrack);
                if (currentIndex == -1)
                    currentIndex = playlist.indexOfUri(currentTrack.uri);
                playlist.setCurrentIndex(currentIndex);
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
        refreshList();
        updateModeIcons();
    }

    /** Keeps the first fully shown row, for refreshList. */
    private void saveListPosition() {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, when no row is fully visible, is stored as 0.
        getPreferences(MODE_PRIVATE).edit().putInt("listIndex", index == RecyclerView.NO_POSITION ? 0 : index).commit();
    }

    /** Shows the refresh spinner, or remembers to once the menu item exists. */
    private void startRefreshAnimation() {
        // progressWhenReady is true only while the menu item is missing, so onCreateOptionsMenu
        // can start the spinner later.
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    // Track info

    /** Shows the track info popup for the item with the stream's metadata. */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and pending item are cleared at once; the dialog work is posted to the main-thread
        // handler, whichever thread the listener calls from.
        trackInfoTask = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(item, metadata);
                // A new result always opens at the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Sets the popup's fields from the item and the stream's song, status, listeners and bitrate. */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With item title Radio and song title Tune, the popup title becomes Radio, two line
            // separators, then Tune; an empty song title leaves the item title alone.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            // Status 0 reads offline and any other value online, followed by listener counts and
            // bitrate, one per line.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Streams never fill artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** True for any address other than that of the last stream whose page could not be read. */
    private boolean isNewUrl(String url) {
        // A null address is never new, so no fetch starts for it.
        return url != null && !url.equals(lastFailedUrl);
    }

    /** Forgets the finished track info task, so cancelling the progress dialog finds none. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Forgets the item the info was asked for, so a recreation does not fetch it again. */
    void clearPendingItem() {
        pendingItem = null;
    }

    /** Shows the popup's text from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Services

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist handoff below; the mode icons are
            // updated after it.
            refreshPlaybackUi();
            if (isPlayingThisPlaylist() && audioService.isPaused())
                startBlinking();

            // An idle service gets this list; one that holds this list lends this screen its
            // instance, so the service's moves show in the rows.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service holding a different, non-empty list keeps it, and this screen stays on
                // its own list.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    if (recyclerView.getAdapter() != null)
                        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(serviceList);
                }
                // Applied whenever the service now holds this list, as playTrack does.
                if (isPlayingThisPlaylist()) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is current, and this screen's own cache file is merged in.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio554689_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /** Hears AudioService's broadcasts for this playlist: state, position, title and errors. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service holds another list or none.
            if (!isPlayingThisPlaylist())
                return;

            String action = intent.getAction();
            if ((BROADCAST + "STATE_CHANGED").equals(action)) {
                // The STATE extra must be a PlaybackState name; valueOf throws for anything else.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        // Preparing shows the pause button and the new title before any position
                        // arrives.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        showPosition(0);
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts position polling.
                        refreshPlaybackUi();
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // The title is blanked, unless it reads "no track".
                        showPosition(0);
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change.
                notifyListChanged();
            } else if ((BROADCAST + "POSITION_CHANGED").equals(action)) {
                // A missing extra shows as 0.
                showPosition(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            } else if ((BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped the title stays blank.
                    text = "";
                }
                setTrackTitle(text);
            } else if ((BROADCAST + "ERROR").equals(action)) {
                // Errors replace the title text; a missing message changes nothing.
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /** Takes the manager's loaded or expanded playlist; expands one that could not be loaded. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio554689_PlaylistManager.getActionPrefix() + "broadcast.";
            // The list travels through the manager's static slot, not the intent, and is read
            // before the action is checked.
            Playlist loadedList = Audio554689_PlaylistManager.getCurrentPlaylist();

            // A LOADED broadcast with no list in the slot is ignored.
            if ((prefix + "PLAYLIST_LOADED").equals(action) && loadedList != null) {
                takePlaylist(loadedList);
                // Saved back at once, so the manager's status turns SAVED.
                savePlaylist();
                // Refreshed because the handoff may have given the service this list.
                refreshPlaybackUi();
                if (isPlayingThisPlaylist() && audioService.isPaused())
                    startBlinking();
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                // A list that could not be loaded is expanded from the arrays, which also shows
                // the spinner.
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                // The spinner stops even if no list arrived.
                if (loadedList != null)
                    takePlaylist(loadedList);
                stopRefreshAnimation();
            } else if ((prefix + "ERROR").equals(action)
                && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(MANAGER_EXTRA + "STATUS"))) {
                stopRefreshAnimation();
            }
        }
    }
}
