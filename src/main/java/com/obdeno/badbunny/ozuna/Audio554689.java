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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * Playlist screen for the classics. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and its playlist is loaded, expanded and saved by Audio554689_PlaylistManager.
 * Receivers are registered in onStart and removed in onStop, so no UI update arrives while stopped.
 */
public class Audio554689 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    //-- PRIVATE CONSTANTS ---------------------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Request codes of the storage permission, one per sound type. */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /** The RingtoneManager.TYPE_* values SetRingtoneService takes. */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /** Group IDs for the track context menu; the item ID of each entry is the track index. */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_PLAYER_CACHE = 19;

    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    private static final String PLAYLIST_ID = "Audio554689/playlist_4";
    private static final String PLAYLIST_FILENAME = "Audio554689_playlist.json";

    private static final String EXTRA = "com.obdeno.badbunny.ozuna.extra.";
    private static final String MANAGER_EXTRA = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.";
    private static final String CACHE_ACTION = "com.obdeno.badbunny.ozuna.AudioCache.action.";
    private static final String RINGTONE = "com.obdeno.badbunny.ozuna.SetRingtoneService.";

    //-- PRIVATE VARIABLES ---------------------------------------------------

    int themeColor = -1;

    /** Track title and other status text */
    private String statusText;

    /** Parent Activity class checker */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    // Track info popup
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** Currently showing track info popup (modal dialog) */
    boolean showingTrackInfo;
    /** Track info task */
    TrackInfoTask infoTaskRunning;
    /** Address of the last stream whose status page could not be read */
    volatile String lastBadHtml;
    /** Item that track info is requested for */
    AudioItem pendingItem;

    // Services
    private AudioService audioService;
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlayerType playerType = PlayerType.STREAM;

    /** True if playlist is expandable by refreshing */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action
    private MenuItem refreshMenuItem;
    /** Start the spinner once the refresh menu item exists. */
    private boolean progressWhenReady;
    /** Offer the refresh menu item. */
    private boolean refreshNeeded;

    private Playlist playlist;

    /** Pending permission request code and its track index, or -1 */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private Toast toast = null;

    /** Indicator colors when active and inactive */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /** Track to autoplay after service connects, or -1 */
    private int autoPlayTrack = -1;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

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

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio554689_activity_title);

        // Inflate control buttons, keeping the inflated layout's own ID
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null)
                button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppSettings.getThemeColor(this);

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBadHtml");
            // An interrupted fetch restarts when the restored progress dialog is prepared again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // While the manager loads or expands, the list arrives through its broadcasts.
        if (!Audio554689_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio554689_track_types, R.array.Audio554689_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A recreation keeps the saved playlist whatever its age; a normal start takes it
                // for one day.
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                playlist = newExpander().fromResources(this,
                    R.array.Audio554689_track_files,
                    R.array.Audio554689_track_titles,
                    R.array.Audio554689_track_descriptions,
                    R.array.Audio554689_track_types
                ).build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554689_track_types, R.array.Audio554689_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio554689_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (playlistReceiver == null) {
            String prefix = Audio554689_PlaylistManager.getActionPrefix() + "broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
            filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "PLAYLIST_EXPANDED");
            filter.addAction(prefix + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio554689_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // A saved file older than a day is not loaded, and is expanded again.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBadHtml", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio554689_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The pending item is already saved, so a recreation fetches its info again.
        if (infoTaskRunning != null) {
            infoTaskRunning.cancel(true);
            infoTaskRunning = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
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
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += ' ';
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                }
                startShare(shareText);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            MenuItem checkedItem = shuffleItem.getSubMenu().findItem(
                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
                checkedItem.setChecked(true);
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatSubmenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressBar = new ProgressDialog(this);
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTaskRunning != null) {
                            infoTaskRunning.cancel(true);
                            infoTaskRunning = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressBar;
            }
            case DIALOG_TRACK_INFO: {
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

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolled once the text is laid out
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch the station's status page; assets are read through a file
            // descriptor, other tracks through their URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose page could not be read last time opens without figures.
                    if (hasNewHtml(item.uri)) {
                        MetadataFetchTask task = new MetadataFetchTask(new Audio554689$16(this, item));
                        infoTaskRunning = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    InfoListener listener = new Audio554689$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTaskRunning = assetTask;
                        try {
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder) ? folder + '/' + item.uri : item.uri;
                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTaskRunning = null;
                            pendingItem = null;
                            handler.post(new Audio554689$18(this, item));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTaskRunning = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // Nothing is pending, for example after the fetch was cancelled.
                handler.post(new Audio554689$19(this));
            }
        }
    }

    /**
     * Shows a track info section (heading, divider and text) with the value, or hides it all when
     * there is none. Returns true if shown.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null)
                view.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (shown && textView != null)
            textView.setText(value);
        return shown;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                setSound(PERMISSION_SET_RINGTONE, index);
                break;
            case CONTEXT_MENU_NOTIFICATION:
                setSound(PERMISSION_SET_NOTIFICATION, index);
                break;
            case CONTEXT_MENU_ALARM:
                setSound(PERMISSION_SET_ALARM, index);
                break;
            case CONTEXT_MENU_TRACK_INFO:
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    startShare(buildShareText(audioItem));
                }
                break;
            case CONTEXT_MENU_CACHE:
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Download the item, with an intent that plays it once it is there.
                    int requestId = IdGenerator.next();
                    Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
                    playIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
                    playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
                    playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio554689_PlaylistManager.getActionPrefix());
                    if (audioItem.title != null && !audioItem.title.isEmpty())
                        playIntent.putExtra(EXTRA + "TITLE", audioItem.title);
                    Intent loadIntent = Audio554689_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent startIntent = new Intent(CACHE_ACTION + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra(EXTRA + "FROM_URI", audioItem.uri);
                        startIntent.putExtra(EXTRA + "AUTOPLAY", true);
                        startIntent.putExtra(EXTRA + "AUTOPLAY_INTENT", pendingIntent);
                        startService(startIntent);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadItem(audioItem.uri);
                    } else {
                        Intent startIntent = new Intent(CACHE_ACTION + "DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra(EXTRA + "FROM_URI", audioItem.uri);
                        startIntent.putExtra(EXTRA + "AUTOPLAY", false);
                        startService(startIntent);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (audioItem != null && cacheService != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_MENU_DELETE_PLAYER_CACHE:
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(audioItem.uri);
                    } else {
                        Intent startIntent = new Intent(CACHE_ACTION + "DELETE", null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra(EXTRA + "FROM_URI", audioItem.uri);
                        startService(startIntent);
                    }
                }
                break;
            case CONTEXT_MENU_RESET_POSITION:
                // The playing track is rewound in the player; any track's kept position is reset.
                if (audioService != null && playlist != null) {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                    }
                    if (cacheService != null) {
                        cacheService.setItemInt(playlist.getItemKey(index), 0);
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            // Pause and stop act only on the row the service plays from this list.
            case CONTEXT_MENU_PAUSE:
            case CONTEXT_MENU_STOP:
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    String action = item.getGroupId() == CONTEXT_MENU_PAUSE
                        ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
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

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                // While the service plays another list, only this list's cursor moves.
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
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

    /**
     * Returns the "listening to" text for the item: its title with artist, album and year in
     * parentheses where known, then its address if it is remote; without a title, its address.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder extras = new StringBuilder();
                for (String extra : new String[]{item.artist, item.album, item.year}) {
                    if (extra != null && extra.length() > 0) {
                        extras.append(extras.length() > 0 ? ", " : "").append(extra);
                    }
                }
                shareText = extras.length() > 0 ? title + " (" + extras + ")" : title;
                if (item.isRemote()) {
                    shareText += ' ' + item.uri;
                }
            } else if (item.uri != null) {
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private void startShare(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    // Ringtone, notification and alarm sound: write-settings access first, then the storage
    // permission, then SetRingtoneService. The pending request and index carry each step over.

    private void setSound(int permissionRequest, int index) {
        if (canWriteSettings()) {
            requestStoragePermission(permissionRequest, index);
        } else {
            requestWriteSettingsPermission(permissionRequest, index);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                clearPendingRequest();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestStoragePermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio554689.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                            } else {
                                clearPendingRequest();
                            }
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            startRingtoneService(index, getRingtoneType(permissionRequest));
            clearPendingRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
            case PERMISSION_SET_NOTIFICATION:
            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, getRingtoneType(requestCode));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        clearPendingRequest();
    }

    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The result comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    } else {
                        clearPendingRequest();
                    }
                }
            });
    }

    private void clearPendingRequest() {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a yes/no dialog; no and cancel drop the pending request.
     */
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

    private static int getRingtoneType(int permissionRequest) {
        switch (permissionRequest) {
            case PERMISSION_SET_RINGTONE:
                return RINGTONE_TYPE_RINGTONE;
            case PERMISSION_SET_NOTIFICATION:
                return RINGTONE_TYPE_NOTIFICATION;
            default:
                return RINGTONE_TYPE_ALARM;
        }
    }

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                return getString(R.string.alarm_sound);
        }
    }

    private void startRingtoneService(int index, int type) {
        AudioItem audioItem = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (type == RINGTONE_TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(RINGTONE + "AUDIO_ITEM", audioItem);
            intent.putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder);
            intent.putExtra(RINGTONE + "RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /** True if this device has telephony (or its type is unknown). */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Shuffle and repeat

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        } else {
            shuffleIndicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode in this list and the service's, updates the indicator, keeps the mode
     * in the preferences, and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if it is not already in this list's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        getPrefs().edit().putString(PLAYLIST_MODE_SETTING, shuffleMode.name()).commit();
        showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK
            ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor,
            PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode in the service and this list, updates the indicator, keeps the mode in
     * the preferences, and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString(REPEAT_MODE_SETTING, repeatMode.name()).commit();
        showToast(message);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** The preferences that hold the last chosen shuffle and repeat modes, shared by the screens. */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name()));
    }

    // Controls

    /** One toast, reused, so a new message replaces the one on screen. */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Sets the active and inactive indicator colors and applies them to the controls.
     *
     * @param textColor text color, or -1 to use the toolbar theme's color
     */
    private void applyThemeColors(int textColor) {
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
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            ImageView icon = (ImageView) findViewById(id);
            if (icon != null)
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView textView = (TextView) findViewById(id);
            if (textView != null)
                textView.setTextColor(activeColor);
        }
    }

    /** statusText keeps the title across recreation, even without the view. */
    private void setTrackTitle(String title) {
        statusText = title;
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /** Shows pause while this playlist plays, play otherwise. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean busy = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(busy ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the service's state into the track title, times, seek bar and buttons; when the
     * service plays no track of this list, shows "no track" and idle controls.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // A title set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackPosition = audioService.getPosition();
                seekBar.setProgress(Math.max(trackPosition, 0));
                setCurrentTimeText(trackPosition != -1 ? TimeFormat.format(trackPosition) : "0:00");
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }

                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int trackPosition = audioService.getPosition();
                seekBar.setProgress(trackPosition);
                setCurrentTimeText(trackPosition != -1 ? TimeFormat.format(trackPosition) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /** Blinks the current time while paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Playback

    /**
     * Moves this list's cursor to the track and, with the service bound, hands the service this
     * list and plays the track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA + "TRACK_INDEX", index);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /** True if the service holds this very playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Playlist

    /** An expander for this screen's playlist, with its id, owner and the saved modes. */
    private Playlist.Expander newExpander() {
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = PLAYLIST_ID;
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        return expander;
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(Audio554689_PlaylistManager.getActionPrefix() + "action.LOAD",
            null, this, Audio554689_PlaylistManager.class);
        loadIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Has the playlist manager expand this screen's arrays into the playlist and save it, and
     * starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(Audio554689_PlaylistManager.getActionPrefix() + "action.EXPAND",
            null, getApplicationContext(), Audio554689_PlaylistManager.class);
        Audio554689_PlaylistManager.setCurrentPlaylist(newExpander().build());
        expandIntent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio554689_track_files);
        expandIntent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio554689_track_titles);
        expandIntent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554689_track_descriptions);
        expandIntent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554689_track_types);
        expandIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(Audio554689_PlaylistManager.getActionPrefix() + "action.SAVE",
            null, this, Audio554689_PlaylistManager.class);
        saveIntent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Audio554689_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /** Shows the playlist in the list, and plays the launch intent's track if it asked for one. */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554689));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        restoreListPosition();

        // Autoplay never interrupts this list while it plays or is paused.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    /**
     * Takes a loaded or expanded playlist: keeps the chosen modes, hands it to the service if the
     * service held this list (or none), and shows it.
     */
    private void takePlaylist(Playlist newPlaylist) {
        boolean wasPlayingThisPlaylist = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        playlist = newPlaylist;
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        syncServicePlaylist(playlist);
        refreshList();
        updateModeIcons();
        if (wasPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Hands the new playlist to the service if the service holds this list, keeping the service's
     * current track (found by item, then by URI) and playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            if (!serviceList.matches((Object) playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist))
                    return;
                int currentIndex = serviceList.getCurrentIndex();
                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), currentTrack)) {
                    currentIndex = -1;
                    if (currentTrack != null) {
                        currentIndex = newPlaylist.indexOf(currentTrack);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                    }
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void restoreListPosition() {
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** Keeps the first fully shown row, and this list's state and current track. */
    private void saveListPosition() {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("listIndex", index == RecyclerView.NO_POSITION ? 0 : index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /** Shows the refresh spinner, or remembers to once the menu item exists. */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    // Track info

    /**
     * Shows the track info popup for the item with the stream's metadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTaskRunning = null;
        pendingItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Sets the popup's fields from the item and the stream's figures: the song playing under the
     * title, and the server's status, listeners and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            }
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** True for any address other than that of the last stream whose page could not be read. */
    private boolean hasNewHtml(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    // The track-info step's own small steps, called by its helpers Audio554689$16..$18.

    /** Shows the track info popup for the item with the stream metadata fetched for it. */
    static void access$3300(Audio554689 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /** Forgets the finished track info task, so cancelling the progress dialog finds none. */
    static void access$5300(Audio554689 activity) {
        activity.infoTaskRunning = null;
    }

    /** Forgets the item the info was asked for, so a recreation does not fetch it again. */
    static void access$5500(Audio554689 activity) {
        activity.pendingItem = null;
    }

    /** Shows the popup's text from its top. */
    static void access$5100(Audio554689 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Services

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An idle service gets this list; one that holds this list lends it its instance.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        if (recyclerView.getAdapter() != null) {
                            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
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
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio554689.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    /** True if the cached file exists. */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Syncs the cache states of the playlist items with the cache files and the playback state.
     */
    static final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio554689 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            if (playlist == null || cache == null)
                return false;

            boolean updated = false;
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownload();
            AudioService audioService = activity.audioService;
            boolean isSameList = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            AudioItem currentTrack = isSameList ? audioService.getCurrentItem() : AudioItem.empty();

            for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                AudioItem item = playlist.getItem(i);
                String url = item.uri;
                boolean isCurrentTrack = isSameList && item.isSameAs(currentTrack);

                if (cache.hasItem(url)) {
                    CacheItem cacheInfo = cache.getItem(url);
                    // The downloaded flag stays only while caching is on and the file exists.
                    if (cacheInfo.pinned) {
                        if (!(cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key))) {
                            cache.setItemFlag(url, false);
                            updated = true;
                        }
                    } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                        if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key)) {
                            cache.setItemFlag(url, true);
                        } else {
                            cache.setItemStatus(url, CacheItem.CacheState.READY);
                        }
                        updated = true;
                    }

                    CacheItem.CacheState state = cacheInfo.state;
                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                            cache.downloadItem(url);
                        }
                    } else if (audioService != null && !isCurrentTrack
                        && (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                        cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                        updated = true;
                    }
                }

                // The service's current track of this list follows the player's state.
                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        cache.setItemStatus(url, audioService.isStreaming()
                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        updated = true;
                    } else if (audioService.isPaused()) {
                        cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                        updated = true;
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView.getAdapter() != null) {
                activity.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Hears AudioService's broadcasts for this playlist: state, position, title and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist())
                return;

            String action = intent.getAction();
            if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        resetProgress();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // The title is blanked, unless it reads "no track".
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormat.format(trackPosition));
                }
            } else if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While stopped the title stays blank.
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Hears the playlist manager: a loaded or expanded playlist is taken from it; a playlist that
     * could not be loaded is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio554689_PlaylistManager.getActionPrefix() + "broadcast.";

            if ((prefix + "PLAYLIST_LOADED").equals(action)) {
                Playlist loadedList = Audio554689_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    takePlaylist(loadedList);
                    // Saved back at once, so the manager's status turns SAVED.
                    savePlaylist();
                    refreshPlaybackUi();
                    if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ((prefix + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((prefix + "PLAYLIST_EXPANDED").equals(action)) {
                Playlist loadedList = Audio554689_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    takePlaylist(loadedList);
                }
                stopRefreshAnimation();
            } else if ((prefix + "ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    stopRefreshAnimation();
                }
            }
        }
    }
}
