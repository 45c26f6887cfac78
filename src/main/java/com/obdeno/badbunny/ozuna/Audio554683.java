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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio554683 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    //-- PRIVATE CONSTANTS ---------------------------------------------------

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog IDs passed to showDialog and removeDialog. The value 2 is the track info
     * popup built in onCreateDialog, and 3 is the indeterminate progress dialog whose
     * onPrepareDialog also starts the info fetch for pendingItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to pick up a
     * ringtone action that was waiting for that access.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each value serves twice: as the runtime-permission request code passed to
     * requestPermissions, and as pendingPermissionRequest, which tells the later callbacks which
     * kind of sound to set once access is granted.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Sound kinds sent to SetRingtoneService in its RINGTONE_TYPE extra. getRingtoneTypeName
     * accepts only these three values and throws IllegalArgumentException for any other.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context-menu group IDs. onCreateItemContextMenu puts the action in the group and the track
     * index in the item ID, so onContextItemSelected switches on the group and reads the index
     * back from the item ID.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_2 = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_PLAYER_CACHE = 19;

    /**
     * Keys in the preferences returned by getPrefs. Each holds an enum constant's name(), which
     * readSavedShuffleMode and readSavedRepeatMode turn back into a mode with valueOf.
     */
    private static final String PLAYLIST_MODE_SETTING = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING = "REPEAT_MODE";
    /**
     * File name the playlist manager loads from and saves to. The same name goes into the load,
     * save, expand and cache-autoplay intents, so all of them address one stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio554683_playlist.json";

    //-- PRIVATE VARIABLES ---------------------------------------------------

    // User options
    private static boolean sAutoStart = true;

    /**
     * -1 means not yet loaded. onCreate fills it from AppSettings, and the value is passed on
     * whenever the app name is looked up as fallback share text.
     */
    int themeColor = -1;

    // Status
    /** Track title and other status text */
    private String statusText;

    // Other
    /** Parent Activity class checker */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /** Track info popup view */
    private View trackInfoView;
    /** Track info scroll position */
    int trackInfoScrollY;
    /** Currently shown track title */
    String trackInfoTitle;
    /** Currently shown album */
    String trackInfoAlbum;
    /** Currently shown artist */
    String trackInfoArtist;
    /** Currently shown track year */
    String trackInfoYear;
    /** Currently shown shoutcast info */
    String trackInfoShoutcast;
    /** Currently shown description */
    String trackInfoDescription;

    // Services
    /** Audio playback */
    private AudioService audioService;
    /** Indicates that the audio service is bound */
    private boolean serviceBound;
    /** Indicates that there is a pending bind */
    private boolean bindRequested;
    /** Receiver for state change and other events from audio service */
    private AudioServiceReceiver audioReceiver;
    /** Task that syncs the cache states with the playlist */
    private CacheSyncTask cacheSyncTask;

    /** Cache storage service */
    private AudioCacheService cacheService;
    /** Indicates that the cache service is bound */
    private boolean cacheBound;

    /** Set ringtone service receiver */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist service receiver */
    private PlaylistManagerReceiver playlistReceiver;
    /** Broadcast manager instance */
    private LocalBroadcastManager broadcastManager;

    /** Track info popup task */
    TrackInfoTask trackInfoTask;
    /** Stream URL of the last failed metadata fetch */
    volatile String lastFailedUrl;
    /** Item that track info is requested for */
    AudioItem pendingItem;
    /** True if playlist is expandable by refreshing */
    private boolean playlistExpandable;
    /** True if starting autoplay after service connects. */
    private boolean autoPlayPending;
    /** True while the activity instance is retained across a configuration change */
    private boolean retainingInstance;

    // Adapter / list
    protected RecyclerView recyclerView;
    /**
     * Used both to lay the list out and, in saveListPosition and restoreListPosition, to read and
     * set the scroll position across pauses.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar items
    private MenuItem refreshMenuItem;

    /** Indicates that RefreshAction should start progress animation when ready. */
    private boolean progressWhenReady;
    /** Indicates that RefreshAction should be created. */
    private boolean refreshNeeded;

    // Playback
    private Playlist playlist;

    private AudioCacheApi pendingCallback;

    // External storage access
    /** Pending request code for file access permission, or -1 if request not pending */
    private int pendingPermissionRequest = -1;
    /** Track index for pending external file access request, or -1 if request not pending */
    private int pendingTrackIndex = -1;

    // Track info popup
    /** Currently showing track info popup (modal dialog) */
    boolean showingTrackInfo;
    /** Player type from the preferences */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so that quick successive messages from showToast replace the text of the
     * shown toast instead of queuing separate toasts.
     */
    private Toast toast = null;

    /** Toolbar indicator color when active */
    private int activeColor = 0xdfffffff;
    /** Toolbar indicator color when inactive */
    private int inactiveColor = 0xdfffffff;
    /** Toolbar background color */
    private int toolbarColor;

    // Context menu
    /** True if the context menu item for set ringtone is enabled */
    private boolean ringtoneEnabled = true;
    /** True if the context menu item for set notification sound is enabled */
    private boolean notificationEnabled = true;
    /** True if the context menu item for set alarm sound is enabled */
    private boolean alarmEnabled = true;
    /** True if the context menu item for share is enabled */
    private boolean shareEnabled = true;
    /** True to show share menu on action bar */
    private boolean shareMenuVisible = true;

    /** Visibility state flag */
    private boolean blinkVisible = false;
    /** Handler to allow code to run on the main thread */
    private final Handler handler = new Handler();
    /** Display orientation (-1 = not set) */
    private int rotation = -1;
    /** Track to autoplay after service connects, or -1 to disable */
    private int autoPlayTrack = -1;

    // Controls
    private SeekBar seekBar;
    /**
     * currentTimeView and totalTimeView are found on first use by their setters and then kept.
     * trackTitleView is nulled in onStop and playTrack, so setTrackTitle looks it up again the
     * next time.
     */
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

    /**
     * Delegates to the checker with the key "material". The checker is held in a static field, so
     * its state is shared by every instance of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent class names are read from the activity_000_classes string-array
     * resource on each call.
     */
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

    /**
     * Overridden with an empty body and no super call, so the base class's handling does not run
     * when the user leaves through Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A backgroundColor of -1 leaves toolbarColor and the control bar background as they were.
        // textColor is passed through unchanged, and applyThemeColors treats -1 there as a request
        // for the toolbar theme's own text color.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        // Set active/inactive text colors.
        applyThemeColors(textColor);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart, which always follows onCreate, registers all three
        // receivers through it and onStop unregisters them through the same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio554683_activity_title);

        // Inflate control buttons
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub in the main layout. Inflating it here, before the button
        // lookups below, lets those lookups see any views the inflated layout adds.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID
            musicControls.setInflatedId(View.NO_ID);
            // inflate() returns either inflated layout or null
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set OnClickListeners for control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play and pause are kept in fields because updatePlayPauseButtons later switches their
        // visibility; prev, next and the indicators only need a click listener and stay local.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Both indicators are ImageButtons routed to onClick, which toggles shuffle and cycles the
        // repeat mode, each with a toast.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);


        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is looked up without a null check, so the layout must contain
        // R.id.recycler. Fixed size tells RecyclerView that adapter changes do not alter its own
        // size, which saves a full layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 is the unset marker; the color is read from AppSettings once per instance here.
        if(themeColor == -1)
            themeColor = AppSettings.getThemeColor(this);


        // Restore saved state
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote under the same keys. A non-null saved
        // pendingItem means an info fetch was running; together with an open track info popup it
        // later makes the playlist load ignore the saved list's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the scroll offset only while the
            // popup is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is pushed to the title view; otherwise the view keeps
            // its layout text until refreshPlaybackUi or a broadcast sets one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Turn refresh animation on if it was running (the menu item is not available yet so
            // save a flag for now and call startRefreshAnimation() later)
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here; when the playlist manager is still loading, the else-branch below
            // recomputes it only on a fresh start, so this restored value stands after a
            // recreation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Set autoplay track
        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default when the extra is absent, disables autoplay. refreshList or
            // onServiceConnected plays this index at most once and then resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on every creation. refreshList and onServiceConnected start track 0 only while
        // this flag is true.
        autoPlayPending = false;
        // Three paths. With no manager load running and an expandable list, the manager is asked
        // for the saved list. With no load running and a fixed list, the list is built at once
        // from the resource arrays. With a load already running, as after a rotation, the code
        // only waits for the manager's broadcast and shows a spinner if it is expanding.
        if (!Audio554683_PlaylistManager.isLoading(this)) {
            // No playlist has been loaded -- use playlist in activity.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio554683_track_types, R.array.Audio554683_track_files);

            if (playlistExpandable) {
                refreshNeeded = true; // callback will display refresh button and progress
                long maxAgeMillis;
                // Example: a rotation while the info popup is open restores showingTrackInfo as
                // true, so maxAgeMillis is 0; a cold start uses one day, which is 86,400,000 ms.
                if (showingTrackInfo || gettingInfo) {
                    // Reconfiguring, so ignore the age of the saved playlist
                    maxAgeMillis = 0;
                } else {
                    // Normal start
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // The result comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, handled by PlaylistManagerReceiver, which onStart registers.
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the items in the resources.
                Playlist.Expander expander = new Playlist.Expander(this);
                // Key, expansion type, modes and owner are set the same way in expandPlaylist, so
                // a list built here and one seeded for expansion carry identical settings.
                expander.key = "Audio554683/playlist_1";
                expander = expander.fromResources(this,
                    R.array.Audio554683_track_files,
                    R.array.Audio554683_track_titles,
                    R.array.Audio554683_track_descriptions,
                    R.array.Audio554683_track_types
                );
                expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
                // The modes come from the saved preferences first, so a fixed list opens with the
                // last chosen shuffle and repeat modes.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                // This activity holds the built list until onServiceConnected may replace it with
                // the service's own copy of the same list.
                playlist = expander.build();

                // Show list
                refreshList();
            }
        } else {
            // After a recreation expandability was restored from the bundle above, so it is
            // recomputed only on a fresh start. refreshNeeded follows it so that
            // onCreateOptionsMenu keeps the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio554683_track_types, R.array.Audio554683_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio554683_PlaylistManager.isExpanding(this)) {
                // Expanding -- show progress bar
                startRefreshAnimation();
            }
        }

        // Control sound volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are placed into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadAd(this, contentAdLayout);

        // Get the display orientation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // rotation keeps -1 when the window manager has no default display.
        if (display != null)
            rotation = display.getRotation();

        // Set theme colors (active/inactive indicators and foreground text)
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first is still connecting, because
        // serviceBound only turns true in onServiceConnected. onStop clears both flags so the next
        // start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to audio service, or start it if there isn't one.
            Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
            // Player type 0 also goes into the play intent from onClick and into the
            // cache-autoplay intent. BIND_AUTO_CREATE creates the service if it is not running.
            startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is tracked by its own flag; its onServiceConnected merges this
        // screen's cache file and starts CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // 1. Set up filter for AudioService broadcasts
        if (audioReceiver == null) {
            // Each receiver field is nulled in onStop, so these null checks register exactly one
            // receiver per start and match the single unregister in onStop.
            IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED");
            filter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to the filter; a broadcast intent carrying a category that
            // the filter lacks would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // 2. Set up filter for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // 3. Set up filter for playlist manager broadcasts
        if (playlistReceiver == null) {
            // Playlist manager results arrive on these five actions. PlaylistManagerReceiver acts
            // on loaded, not-loaded, expanded and error; the saved action matches but changes
            // nothing.
            IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Restore playback ui once receivers are set up
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed when the screen comes back; a fixed list built from
        // resources stays as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's last recorded status decides the step: EXPANDED re-runs the expansion
            // and SAVED reloads the stored file under the one-day age limit. Any other status,
            // such as a load still running, leaves the list alone.
            PlaylistStatus playlistStatus = Audio554683_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load saved version, or re-expand if it is over 24 hours old
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state across a configuration change; onPause sets
        // the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so a restore yields null and onCreate treats the
        // info fetch as idle.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // Saved even when null. The restore then yields null, and isNewUrl treats every URL as
        // new.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Y position of scrollable track info contents
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live popup only while it is showing; otherwise
            // the key is omitted and onCreate falls back to 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info popup contents
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Did we set progress before the action button was ready?
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        // Do we need the refresh action?
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText lets onCreate put the last title back before the service reconnects and
        // refreshPlaybackUi runs.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist unless the manager is saving or expanding one
        if (playlistExpandable) {
            // Expandable lists are saved on every stop unless the manager is saving or expanding a
            // copy.
            if (!Audio554683_PlaylistManager.isSavingOrExpanding(this)) {
                // savePlaylist overwrites the manager's static loaded-playlist slot, which
                // expandPlaylist also uses to seed an expansion; skipping the save while the
                // manager is busy leaves that slot alone.
                savePlaylist();
            }
        }

        // Cancelled with interruption. The task's loops check isCancelled and onPostExecute skips
        // the adapter refresh, so no update lands after the screen has stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared together so the next onStart binds again. A bind that was
        // requested but not yet connected is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered through the same LocalBroadcastManager and nulled, which
        // is what lets onStart register it again.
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

        // Dropped so that setTrackTitle and refreshPlaybackUi look these views up again.
        // progressRunnable also stops rescheduling itself once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // Turn off action spinner in case it was on
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled before the base teardown. pendingItem is cleared too,
        // although onSaveInstanceState has already stored it for a possible recreation.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remember where the list was scrolled to
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        final boolean OVERFLOW = false;

        // Show share menu if enabled
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing rather than hiding the item means onOptionsItemSelected never receives
            // R.id.share while shareMenuVisible is false.
            menu.removeItem(R.id.share);
        }

        // Show refresh menu if needed
        if (refreshNeeded) {
            // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can swap
            // its action view. A spinner requested before the menu existed is carried by
            // progressWhenReady until this point.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // Turn on spinner now that the menu item exists
                startRefreshAnimation();
            }

        } else {
            // Without the refresh item the field is nulled, so startRefreshAnimation only records
            // progressWhenReady instead of touching a menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, OVERFLOW);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;

        // handled stays false for both shuffle items and for the repeat items when no playlist is
        // loaded, so those fall through to the base class at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Remember where the list was scrolled to
                saveListPosition();

                // The expansion is asynchronous; the PLAYLIST_EXPANDED broadcast later swaps in
                // the new list and stops the spinner that expandPlaylist starts.
                expandPlaylist();
                handled = true;
            }
            break;
            case R.id.share: {
                // Build text
                String shareText = "";
                // Share text comes from the service when it holds a track, otherwise from this
                // list's current item, and finally falls back to the app name. Example: a service
                // title "T" for a remote item gives the listening_to string formatted with "T",
                // then a space and the item's URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title; only a real, non-empty
                    // title fills the text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += ' ';
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                // Stop is sent as a start command with the service's stop action; with no bound
                // service nothing is sent, yet the item still counts as handled.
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

        // Set checked item for shuffle and repeat modes

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // The radio item for the effective mode is checked each time the menu opens, so a
                // mode changed with the indicator buttons also shows here.
                MenuItem checkedItem = shuffleSubmenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int id = R.id.repeat_mode_off; // default
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = repeatSubmenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fill in the track info popup
        if (id == DIALOG_TRACK_INFO) {
            // The fields are filled by setTrackInfo or restored from the bundle, and the view
            // exists only after onCreateDialog built this dialog. Each section below is hidden
            // when its text is null or empty and shown with the text otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                // Track title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the title line.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast status
                View sciHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sciLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView sciTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener statistics text built by setTrackInfo; it is empty for anything but
                // fetched stream metadata, so the section is hidden in that case.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (sciHeading != null)
                        sciHeading.setVisibility(View.GONE);
                    if (sciLine != null)
                        sciLine.setVisibility(View.GONE);
                    if (sciTextView != null)
                        sciTextView.setVisibility(View.GONE);
                } else {
                    if (sciHeading != null)
                        sciHeading.setVisibility(View.VISIBLE);
                    if (sciLine != null)
                        sciLine.setVisibility(View.VISIBLE);
                    if (sciTextView != null) {
                        sciTextView.setText(trackInfoShoutcast);
                        sciTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descTextView != null)
                        descTextView.setVisibility(View.GONE);
                } else {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. It runs only when a description is shown, so a popup
                            // without one always opens at the top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                }
            } // end if showingTrackInfo && trackInfoView != null
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Start a task that gets the info for the pending item
            if (pendingItem != null) {
                // The local copy keeps the item available to the tasks and runnables below even
                // after pendingItem is cleared.
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URL differs from
                    // lastFailedUrl. Otherwise the popup opens right away with empty metadata.
                    if (isNewUrl(item.uri)) {
                        MetadataFetchTask.Listener callback = new Audio554683_MetadataListener(this, item);

                        MetadataFetchTask task;
                        // trackInfoTask holds the running fetch so that the progress dialog's
                        // cancel listener and onDestroy can cancel it.
                        trackInfoTask = task = new MetadataFetchTask(callback);
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackMetadata.empty());

                    }
                } else {
                    InfoListener callback = new Audio554683_TrackInfoListener(this, item);
                    // Bundled assets are opened through the AssetManager and handed over as a file
                    // descriptor; any other item goes to StreamInfoTask by URI.
                    if (item.isAsset()) {

                        AssetInfoTask assetTask;
                        trackInfoTask = assetTask = new AssetInfoTask(callback);

                        AssetManager assetManager = getAssets();
                        try {
                            String audioAssetPath = item.uri; // filename or folder/filename
                            String folder = playlist.folder;
                            String assetPath;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri itself as the asset path.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + '/' + audioAssetPath;
                            } else {
                                assetPath = audioAssetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetPath);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened the task is dropped unstarted, the
                            // pending state is cleared, and a runnable shows default info on a
                            // later main-loop pass.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio554683_ShowDefaultInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Create the stream info task and start it
                        StreamInfoTask streamTask;
                        trackInfoTask = streamTask = new StreamInfoTask(callback);
                        streamTask.execute(item.uri);
                    }
                }

            } else {

                // Nothing is pending, for example after the fetch finished or was cancelled. The
                // restored progress dialog is dismissed on the next main-loop pass, with a toast.
                if (handler != null) {
                    handler.post(new Audio554683_ShowInfoErrorRunnable(this));
                }

            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {  // menu with header has no item ID
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // Settings write access comes first. Without it the user is sent to the
                        // system screen, and onActivityResult then continues with the storage
                        // request, using the saved code and index.
                        if (canWriteSettings()) {
                            // Request external storage file permission if needed, then start action
                            requestStoragePermission(PERMISSION_SET_RINGTONE, index);

                        } else {
                            // Request access to write settings
                            requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Request external storage file permission if needed, then start action
                            requestStoragePermission(PERMISSION_SET_NOTIFICATION, index);

                        } else {
                            // Request access to write settings
                            requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, index);
                        }
                    }
                }
                break;
                case CONTEXT_MENU_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Request external storage file permission if needed, then start action
                            requestStoragePermission(PERMISSION_SET_ALARM, index);

                        } else {
                            // Request access to write settings
                            requestWriteSettingsPermission(PERMISSION_SET_ALARM, index);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for this dialog reads it to choose and start the fetch task.
                            pendingItem = audioItem;

                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;
                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);

                                // buildShareText already wraps its text in listening_to, so this
                                // app-name fallback applies only if that formatted result is
                                // empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                }
                break;
                case CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Caching applies only to downloadable items that are not live streams;
                        // for other items the action does nothing.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download the item, and set an autoplay intent to be returned via the callback.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            String audioUri = audioItem.uri;

                            // The play intent, wrapped below in a PendingIntent for the cache
                            // service, carries the track index, player type 0, playlist ID,
                            // manager prefix, the title when present, and a nested load intent for
                            // the playlist file.
                            Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, Audio554683.this, AudioService.class);
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio554683_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                                playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TITLE", trackTitle);

                            // Create load intent to return in playIntent
                            Intent loadIntent = Audio554683_PlaylistManager.createLoadIntent(Audio554683.this,
                                PLAYLIST_FILENAME);
                            // PendingIntents that differ only in their extras match one another,
                            // so each gets a fresh request code from IdGenerator; with flags 0 a
                            // matching existing PendingIntent would come back with its old extras.
                            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio554683.this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(Audio554683.this, requestId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets a direct call. Otherwise the download
                                // is requested by starting the service with the URI, AUTOPLAY true
                                // and the same autoplay PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.download(audioUri, false, true, pendingIntent);
                                } else {
                                    Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioUri);
                                    startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                            } else {
                                Toast.makeText(Audio554683.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The same download without autoplay: the started-service path sends
                            // AUTOPLAY false and no autoplay intent, and the bound path calls
                            // downloadItem.
                            if (cacheService == null) {
                                Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
                                startService(startIntent);
                            } else {
                                cacheService.downloadItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; without it the selection is consumed
                    // with no effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_PLAYER_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
                                startService(startIntent);

                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // If the item is the current track of the list the service is playing,
                        // playback seeks to 0 and the stored position is cleared; otherwise only
                        // the stored position under the item's key is cleared. In both cases the
                        // rows redraw.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemInt(playlist.getItemKey(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemInt(playlist.getItemKey(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_PLAY_2: {
                    playTrack(index);
                }
                break;
                case CONTEXT_MENU_PAUSE:
                    // Pause from the context menu in the playlist.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Pause and stop act only on the row that is the service's current track
                        // in this same list; for other rows the selection does nothing.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    // Stop from the context menu in the playlist.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above counts as consumed, even when its guard skipped the
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // With no playlist or an invalid index the menu stays empty.
        if (playlist == null || playlist.isValidIndex(index) == false)
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Each entry's group is the action and its item ID the track index, which
            // onContextItemSelected reads back.
            menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; the notification, alarm and share entries
        // depend only on their enabled flags.
        if (ringtoneEnabled && hasTelephony())
            menu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio554683_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Plays the clicked item.
     *
     * @param index item index in the list
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this activity's playlist before the play command.
                // TRACK_INDEX is the list's current index, or 0 without a list, so Play starts at
                // the list's current track.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list it moves the track itself; otherwise only the
            // local cursor moves and the rows redraw, and nothing plays.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Returns text for "share" menu item.
     *
     * @param item audio item
     * @return the "listening to" text with the title, optional artist, album and year,
     * and optional URL of the item
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Examples with title "T": artist "Ar" and year "Yr" give "T (Ar, Yr)"; album "Al"
                // alone gives "T (Al)"; no artist, album or year gives just "T".
                if (haveArtist || haveAlbum || haveYear) {
                    shareText += " (";
                    if (haveArtist) {
                        shareText += artist;
                        if (haveAlbum) {
                            shareText += ", " + album;
                        }
                        if (haveYear) {
                            shareText += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            shareText += album;
                            if (haveYear) {
                                shareText += ", " + year;
                            }
                        } else if (haveYear) {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                }

                // Add URL at end
                if (item.isRemote()) {
                    // Only remote items get their URI appended, separated by a space.
                    if (shareText.length() > 0) {
                        shareText += ' ';
                    }
                    shareText += item.uri;
                }
            } else {
                // Without a title the URI stands alone, and an empty URI leaves an empty text.
                // Either way the result is formatted through listening_to.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached when the system write-settings screen returns. Access is decided by checking
        // canWriteSettings again rather than by the result code; if access is still missing, the
        // pending request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Try to set ringtone
                if (canWriteSettings()) {
                    // Request external storage file permission if needed, then start action
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Solicits user permission to write to external storage.
     *
     * @param permissionRequest permission request ID
     * @param index             track index
     */
    private void requestStoragePermission(int permissionRequest, final int index) {

        // Stored before any dialog or request, because the rationale dialog's listeners and
        // onRequestPermissionsResult read these fields rather than the arguments.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog attaches this one listener to both Yes and No, so it switches
                // on which button was pressed; anything but the positive button drops the pending
                // request.
                DialogInterface.OnClickListener okCancelListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(Audio554683.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    };

                // Dismissing the dialog without a button, for example with Back, also drops the
                // pending request.
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    okCancelListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequest);
                // onRequestPermissionsResult will be called as a callback.
            }
        } else {
            // Permission has already been granted
            switch (permissionRequest) {
                // Already granted: the action runs at once, and the pending fields are cleared
                // because no callback will follow.
                case PERMISSION_SET_RINGTONE:
                    startRingtoneService(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    startRingtoneService(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM:
                    startRingtoneService(index, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Handle the set ringtone request codes.
     *
     * @param requestCode  must match the request code passed to requestPermissions()
     * @param permissions  array of permission names requested
     * @param grantResults results for each requested permission, can be either PERMISSION_GRANTED or PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the kind of sound, and pendingTrackIndex, set by
        // requestStoragePermission, names the track.
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, including denial and codes handed to the base class, so a
        // later request starts from -1.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, forgets the item and removes the dialog so
                // it is rebuilt fresh next time. If no task is recorded, the cancel only dismisses
                // the dialog.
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
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Both OK and cancel clear showingTrackInfo, so onPrepareDialog,
                        // onSaveInstanceState and onCreate stop treating the popup as open.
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
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Update the shuffle icon active/inactive display.
     *
     * @param shuffleMode shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        // SHUFFLE only tints the current drawable with activeColor; SEQUENTIAL, and any other
        // value, restores the shuffle drawable and tints it with inactiveColor.
        switch (shuffleMode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                Drawable image = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(image);
                shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set shuffle mode in the playlist and in the service's playlist.
     * <p>
     * Updates the indicator and the preference.
     *
     * @param shuffleMode shuffle mode
     * @param message     message to show in popup, or null/empty to not show any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles the order right away; switching to SEQUENTIAL only
            // sets the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this list's,
                // so a shared or identical list is not shuffled a second time. With no local list
                // it is always reshuffled.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update icon
        updateShuffleIcon(shuffleMode);

        // Store mode
        SharedPreferences prefs = getPrefs();
        // commit writes the preference synchronously; getShuffleMode reads this key before it
        // looks at any in-memory mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING, shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat icon active/inactive display.
     *
     * @param repeatMode repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;
        // ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable.
        // Active modes end up tinted with activeColor and OFF with inactiveColor.
        switch (repeatMode) {
            case ONE_TRACK:
                Drawable image = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                repeatIndicator.setImageDrawable(image);
                repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(image);
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                image = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(image);
                repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set repeat mode in AudioService.
     * <p>
     * Updates the indicator and the preference.
     *
     * @param repeatMode repeat mode
     * @param message    message to show in popup, or null/empty to not show any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Update service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // The service is updated first, then the local list, so both hold the same mode; unlike
        // shuffle, a repeat mode change needs no reordering.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update icon
        updateRepeatIcon(repeatMode);

        // Store mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a confirmation dialog.
     *
     * @param message        dialog message
     * @param confirmAction  confirmation button handler
     * @param onCancelAction cancel handler
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmAction,
                                   DialogInterface.OnCancelListener onCancelAction) {
        // One listener serves both buttons, so callers tell them apart by the which argument; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, confirmAction)
            .setNegativeButton(android.R.string.no, confirmAction)
            .setOnCancelListener(onCancelAction)
            .create()
            .show();
    }

    /**
     * Update play/pause button display.
     *
     * @param isPlaying true if audio is playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show pause only while this playlist is playing
        boolean busy = isPlaying && isPlayingThisPlaylist();

        // Exactly one of the two buttons ends up visible: pause while this list is playing, play
        // otherwise, including when the service plays a different list.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (busy)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (busy)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. A null URL is never new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Solicits user permission to write settings, which is required for
     * Build.VERSION.SDK_INT 23 and above so we can change ringtones.
     *
     * @param permissionRequest permission request ID
     * @param index             track index
     */
    private void requestWriteSettingsPermission(int permissionRequest, final int index) {

        // Stored first because the answer returns later through onActivityResult, which reads only
        // these fields.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener okCancelListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the write settings screen for this app
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI limits the system screen to this app's own package; the
                            // result returns with REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.obdeno.badbunny.ozuna"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            okCancelListener, cancelListener);

    }

    /**
     * Shows a toast with the given text.
     *
     * @param text text to display
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. Otherwise the one cached Toast gets the new text and
        // is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Sets active and inactive indicator colors and applies them to the controls.
     *
     * @param textColor text color, or -1 to use the toolbar theme's color
     */
    private void applyThemeColors(int textColor) {
        // With -1, activeColor comes from the toolbar theme's text color; if that theme attribute
        // does not resolve to a style (ID 0), the previous activeColor stays. inactiveColor starts
        // equal to it and is derived from the theme when the style resolves.
        if (textColor == -1) {
            final int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, styleId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        final int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, styleId), activeColor);
        }

        // Playback controls, the title and both time labels take the active color, while the two
        // mode indicators start inactive; updateShuffleIcon and updateRepeatIcon later retint
        // whichever mode is on.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set shuffle/repeat indicators
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null)
            timeText.setTextColor(activeColor);
    }

    /**
     * Start service to set ringtone etc.
     *
     * @param index item index
     * @param type  RINGTONE_TYPE_RINGTONE, RINGTONE_TYPE_NOTIFICATION, or RINGTONE_TYPE_ALARM
     */
    private void startRingtoneService(final int index, final int type) {
            // The checks run in order: storage mounted, playlist present, index valid, not a live
            // stream and, for the ringtone kind only, telephony present. Each failure shows its
            // own toast, and nothing is started.
            if (isExternalStorageMounted()) {
                if (playlist != null) {
                    AudioItem audioItem = null;
                    if (playlist.isValidIndex(index)) {
                        audioItem = playlist.getItem(index);
                    }
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        } else {
                            if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                // The service receives the item, the playlist's folder and the
                                // kind of sound; its result actions are the ones
                                // SetRingtoneReceiver is registered for.
                                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                                ringtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM", audioItem);
                                ringtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                ringtoneIntent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(ringtoneIntent);
                            }
                        }
                    } else {
                        // Playlist contains no track at specified index
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }
        }

    private void setTotalTimeText(String time) {
        // The view is looked up once and cached; without the view the text is dropped.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Starts playback of the given track.
     *
     * @param index track index
     */
    private void playTrack(int index) {
        // The list's cursor moves first. The item is then read through the adapter, and a null
        // item or a missing service ends the method with only the cursor moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            // The service gets this list, startIndex 0 and autostart off before the PLAY intent,
            // so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Unset because we will have to reacquire it
            trackTitleView = null;

            // Without a binding, binding with the play intent leads to onServiceConnected, which
            // refreshes the UI; when already bound, the UI is refreshed at once.
            if (!serviceBound) {
                // Trigger onServiceConnected()
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }

        }
    }

    /**
     * Sets a track position value.
     *
     * @param time time to display
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns the display name of the ringtone type (e.g. "ringtone")
     */
    private String getRingtoneTypeName(int type) {
        int id;
        // Maps a RINGTONE_TYPE value to its display string for toasts; any other value throws.
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the
        // no_track comparisons elsewhere see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Playlist

    /**
     * Launches the playlist manager's expand action and starts a progress spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio554683_PlaylistManager.class);
        // The manager's static loaded-playlist slot is seeded with a list built only from the key,
        // expansion type, modes and owner, without the resource arrays that onCreate reads; the
        // array IDs go into the intent for the manager instead.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.key = "Audio554683/playlist_1";
        expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio554683_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554683_track_files);
        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554683_track_titles);
        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio554683_track_descriptions);
        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio554683_track_types);
        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, though an onStop after that still calls
        // savePlaylist.
        expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expansion runs in the manager; a PLAYLIST_EXPANDED broadcast, or ERROR with
        // ERROR_EXPANDING, stops the spinner started next.
        startService(expandIntent);

        // Start the refresh progress animation
        startRefreshAnimation();
    }

    /**
     * Shows the playlist in the list and handles a pending autoplay.
     */
    private void refreshList() {

        // Without the list view there is nothing to show, and no autoplay is attempted.
        if (recyclerView == null)
            return;

        // Set list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {

            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554683);
            recyclerView.setAdapter(adapter);


        } else {

            // Update adapter to use the given playlist
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                  ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }

        }

        // Restore saved list position
        restoreListPosition();

        // Autoplay needs both a list and a connected service; when the service connects later,
        // onServiceConnected handles the same flags. Example: AutoPlayTrack 2 while the service is
        // stopped plays track 2 and resets autoPlayTrack to -1, while a pause in this same list
        // plays nothing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // unset

            } else if (!autoPlayPending) {
                // With no autoplay requested there is nothing to clear, so the method ends here.
                return;

            } else {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the audio preferences object, which holds the
     * last selected playlist repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        // A named preferences file holding both mode settings; unlike getPreferences in the list
        // position methods, its name does not depend on the activity class.
        return getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the current/saved shuffle mode.
     * <p>
     * Shuffle mode is loaded in the following order:
     * <ol>
     * <li>Explicitly saved mode
     * <li>Current mode (or default)
     * </ol>
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // readSavedShuffleMode supplies SEQUENTIAL when nothing is stored, so the playlist and
        // service fallbacks below run only if getPrefs returns null.
        Playlist.ShuffleMode result = readSavedShuffleMode();

        if (result == null) {
            // Default
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL; // default
            }
        }

        return result;
    }

    /**
     * Returns the current/saved repeat mode.
     * <p>
     * Repeat mode is loaded in the following order:
     * <ol>
     * <li>Explicitly saved mode
     * <li>Current mode (or default)
     * </ol>
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the stored default OFF means the fallbacks run only without a
        // preferences object.
        Playlist.RepeatMode result = readSavedRepeatMode();

        if (result == null) {
            // Default
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF; // default
            }
        }

        return result;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default name covers a missing key, while a stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException; the shuffle reader below
            // behaves the same way.
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SETTING, Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SETTING, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Scrolls list to the saved position, or to the beginning if there isn't one.
     */
    private void restoreListPosition() {
        // Reads the index written by saveListPosition from this activity's own preferences, 0 when
        // absent, and jumps there without animation.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save list position in preference {@code Activity.getPreferences()}
     * under unique string key "listIndex".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible, NO_POSITION
            // becomes 0, so the restore scrolls to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playback state name and the current track index are stored alongside,
                    // under playerState and currentTrack.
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
     * Check to see if the list and service both have playlist and if the lists are the
     * same.
     *
     * @return true if service has one and lists are same
     */
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; whether two lists are the same is left to
        // Playlist.isSamePlaylist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Unified ringtone permission check for Build.VERSION.SDK_INT >= 23.
     */
    private boolean canWriteSettings() {
        boolean result;

        // Write-settings access is a runtime check from API 23 (M); below that there is no such
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true; // Old permission system
        }
        return result;
    }

    /**
     * Return true if this device has telephony (or its type is unknown).
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Storage must be in the MEDIA_MOUNTED state; read-only or absent storage fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if the cached file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // The bound cache service maps the name to a path. Null or empty names and an unbound
        // service give false without touching the file system.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Service connection for binding to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. Each later use below checks
            // audioService for null first, and refreshPlaybackUi checks it itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Restart the blinking if paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track of this list restarts the blinking time display that goes with
                // the paused state.
                startBlinking();
            }

            // Sync playlist with the service
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                // Three cases. The service holds a non-empty copy of this same list, which
                // replaces the local object so both share one cursor and state; the service has no
                // list or an empty one, so it receives this one; or it holds a different non-empty
                // list, which is left untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    // Use the service's list if it is the same list
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayPending.
                // Both flags are cleared after either one is handled, so autoplay happens at most
                // once per connection. As in refreshList, it never interrupts something already
                // playing or paused in this list.
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // idle is true when the service is stopped or paused on another list, so a paused
                // track of this list is never restarted by autoplay.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isSameList);
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay
                    if (idle)
                        playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Sync the shuffle/repeat icons
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The shared cache file is selected first and this screen's own cache file merged into
            // it before the sync task reads item states.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio554683_cache.dat");
            // A new sync task starts on every connection, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio554683.this;
            cacheSyncTask.execute();

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis travels with the request: onCreate passes 0 after a reconfiguration and one
        // day otherwise, and onRestart always passes one day.
        Intent loadIntent = new Intent("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.LOAD",
            null, this, Audio554683_PlaylistManager.class);

        loadIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Shows the track info popup for the item.
     *
     * @param item     item the info is for
     * @param metadata stream metadata
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Task and item are cleared before posting, so a cancel of the progress dialog in between
        // finds no task, and a recreation does not restart the fetch.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler created with this activity, so it runs on
            // the main thread whichever thread calls this method. The progress dialog is removed
            // before the popup shows, and the scroll resets to the top.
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
    }

    /**
     * Sets the track info popup contents from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Example: item title "Station" with song title "Tune" gives "Station", two line
        // separators and "Tune"; an empty song title leaves just "Station". A nonzero status
        // selects the online string and 0 the offline one.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so onPrepareDialog hides those three
        // sections; only the title, the listener text and the description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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

    /**
     * Syncs the service's playlist with the given playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list, and a service holding no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                // Unless the service already holds newPlaylist itself, its list must be the same
                // list as newPlaylist, or the service is left out of the sync entirely: the early
                // return skips setPlaylist below.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // The service's cursor is trusted only if the item there is the service's
                    // current item; otherwise the current track is looked up in the new list by
                    // item, then by URI. Example: the service's list is at index 3 but its current
                    // item sits at 5 in the new list, so 5 is used.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Don't reset if track is not in list
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state, so it reports the same
                // state as the service.
                newPlaylist.playbackState = audioService.getState();
            }

            // startIndex is reset to 0 whenever a list is handed over, as in every other place
            // here that sets the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the current modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Receiver for playlist manager events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded lists arrive through the manager's static getLoadedPlaylist. The
         * intent carries the action and, where known, the file name, playlist id and error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing the old list, or had none, is captured before
                // the field is replaced, since isSamePlaylist afterwards would compare against the
                // new list.
                boolean isPlayingThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The effective modes are read before the swap and stamped onto the loaded list,
                // so a stored list does not override the saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio554683_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the list
                    refreshList();

                    // Update indicators
                    updateModeIcons();

                    // The loaded list is saved back at once through the manager's static slot.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        // Update service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Restart the blinking if paused
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                }

            } else if ("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No stored list could be used, so it is rebuilt by expansion; the spinner starts,
                // and PLAYLIST_EXPANDED completes the swap.
                expandPlaylist();

            } else if ("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingThisPlaylist = (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio554683_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Show the list
                    refreshList();

                    // Update indicators
                    updateModeIcons();

                    if (isPlayingThisPlaylist) {
                        // Update service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // The spinner stops even when the manager delivered no list.
                stopRefreshAnimation();

            } else if ("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCodeString = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS");

                if (statusCodeString != null) {
                    // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING is handled, and an
                    // unknown name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCodeString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Starts a spinning progress icon.
     * <p>
     * If the menu item is not ready yet, progressWhenReady is set so the
     * spinner starts as soon as it is.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the spinning progress icon.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Reads the current service info and updates the views such as track name and playback progress.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call, which also restores the field that onStop
        // nulled; without it, no playback view is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // Audio state update: title and playback position
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration, so progress values share the scale
                // of getPosition. A position of -1 shows 0 and "0:00".
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet, nothing is known, or the
                // no_track placeholder is shown, so a status such as an error message from the
                // service receiver is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int trackPosition = audioService.getPosition();
                String currentTimeString;
                if (trackPosition != -1) {
                    seekBar.setProgress(trackPosition);
                    currentTimeString = TimeFormat.format(trackPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }
                setCurrentTimeText(currentTimeString);

                int duration = audioService.getDuration();
                String durationString = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTimeText(durationString);

                // While playing, progressRunnable is scheduled one second ahead and keeps
                // rescheduling itself after that.
                if (audioService.isPlaying()) {
                    // Set timer to update clock
                    seekBar.postDelayed(progressRunnable, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is playing; the time label follows
            // the drag either way.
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

            // Play/pause
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Disable seek bar
            seekBar.setEnabled(false);
            // Idle state: the controls reset, the title becomes no_track, blinking stops and all
            // rows redraw.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Refresh adapter to remove selection
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Saves the playlist via the playlist manager.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.SAVE",
            null, this, Audio554683_PlaylistManager.class);
        saveIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list goes to the manager through its static slot rather than the intent, so the slot
        // must be set before the service starts.
        Audio554683_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);

    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Runnable for progress timer.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run redraws the position and schedules the next run one second later while
            // playing. The chain ends when playback stops, the service reference is gone, or
            // onStop has nulled seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                            seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormat.format(trackPosition));
                    } else {
                            seekBar.setProgress(trackPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Set timer to update clock
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Blinks the current time while paused */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible; BlinkController
            // decides when the ticks come.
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

    /**
     * Turns the blink timer on.
     */
    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Turns the blink timer off and shows the current time.
     */
    private void stopBlinking() {
        // Stopping and the visibility reset happen only once the time view is known, and the view
        // is left visible so a stop never leaves it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Syncs the cache states of the playlist items with the cache files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; doInBackground reads this activity's playlist,
         * services and helpers through it from a worker thread.
         */
        Audio554683 activity;

        @Override
        protected void onCancelled() { }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated = false;

            // Nothing is synced until both a playlist and the cache service exist; the result is
            // then false and no redraw follows.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();

                AudioService audioService = activity.audioService;

                if (audioService != null) {

                    boolean isSameList = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, currentTrack is AudioItem.empty(), and
                    // isCurrentTrack is only used together with isSameList, so no row is treated
                    // as current.
                    AudioItem currentTrack = isSameList ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemSize = activity.playlist.size();
                    // isCancelled is checked on every iteration, so the cancel from onStop ends
                    // the walk at the next item.
                    for (int i = 0; i < itemSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(url);
                                // A downloaded flag stays set only while caching is on and the
                                // file exists. A DOWNLOADED state without the flag is set to
                                // downloaded or reset to READY by the same test.
                                if (cacheInfo.pinned) {
                                    // Example: caching enabled, item flagged as downloaded, file
                                    // deleted; the flag is cleared and updated becomes true, so
                                    // the rows redraw afterwards.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }

                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheInfo.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream is started here. An item left PLAYING or
                                // STREAMING that is no longer the service's current track in this
                                // list is marked STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start download
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isSameList || !isCurrentTrack)) {
                                    // No longer playing
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track of this list gets STREAMING, PLAYING or PAUSED
                            // from the service, overriding any state set above.
                            if (isSameList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;

                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the downloaded flags and states are reconciled;
                    // playback states are left as they are.
                    int itemSize = activity.playlist.size();
                    for (int i = 0; i < itemSize && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(url);

                                if (cacheInfo.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }

                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.key)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.READY);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned as a boxed Boolean through the raw AsyncTask type; onPostExecute casts it
            // back.
            return updated;
        }

        @Override
        protected void onPostExecute(Object updated) {
            // Skipped after cancellation; otherwise any change redraws all rows.
            if (!isCancelled() && (boolean)updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update for this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.STATE");
                // The state travels as a PlaybackState name; a missing or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing already shows the pause button and resets progress to "0:00"
                        // before any position arrives.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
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
                    // Stopped clears the progress and sets the title to empty unless it already
                    // shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows.
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int trackPosition = intent.getIntExtra("com.obdeno.badbunny.ozuna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormat.format(trackPosition));
                }

            } else if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: the service is stopped and the title shows
                // "Song"; new text "Other" blanks the title instead, as the Stopped state does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves the title as it is.
                String message = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
