/*
 * Shows a playlist of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files for the same
 * items. The playlist is built directly from resources, or for expandable lists it is loaded,
 * expanded and saved by Audio554688_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver and replace the shown list. Playback broadcasts reach
 * AudioServiceReceiver, which updates the seek bar, times, title, play/pause buttons and paused
 * blinking, but only while the service holds this screen's playlist. Shuffle and repeat modes are
 * kept in shared preferences and pushed into both the local and the service playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, so every service call first
 * checks that the service reference is set.
 */
package com.obdeno.badbunny.ozuna;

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

public class Audio554688 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
  {

  /*
   * Playlist control:
   * These buttons indicate the repeat mode and shuffle mode. Touch the shuffle button
   * to toggle the shuffle mode on or off. Touch the repeat button once to repeat the
   * current track; touch it a second time to repeat the entire playlist.
   */

  // Keys for the list position and player state saved in the activity preferences.
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_PLAYER_STATE = "playerState";

  // Keys for the shuffle and repeat modes saved in the shared audio preferences.
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  private static boolean sHasAutoPlay = true;

  /**
   * Shared by all instances of this screen; isParentReachable asks it whether the parent screen
   * can be reached with the "material" argument.
   */
  private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

  /**
   * Background color from the toolbar swatch; onToolbarSwatchReady stores it and paints it behind
   * the music controls.
   */
  private int toolbarColor;
  /**
   * Last text written to the title view by setTrackTitleText; it survives recreation through the
   * saved state and is compared with the no_track string to decide whether the title may be
   * overwritten.
   */
  private String statusText;
  /**
   * Set when the audio service connects and cleared in onDestroy; it stays null until binding
   * completes, which is why nearly every method checks it first.
   */
  private AudioService audioService;
  /**
   * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
   * it from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between connecting to the cache service and onStop or a disconnect; onStart binds again
   * only while this is false.
   */
  private boolean cacheBound;
  /**
   * Bound cache service; when it is null, the cache actions in onContextItemSelected fall back to
   * sending intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  /**
   * Listens for the ringtone service's result broadcasts while the screen is started.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Receives load, expand, save and error broadcasts from the playlist manager while the screen is
   * started.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Local broadcast manager obtained in onCreate; all three receivers are registered with and
   * unregistered from it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * A new sync task is started on each cache-service connection and cancelled in onStop, so its
   * loop stops when the screen leaves the foreground.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Content view of the track info dialog, inflated in onCreateDialog(2) and filled in
   * onPrepareDialog(2); its scroll offset is saved with the instance state.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info text; reset to 0 for each newly shown track and restored after
   * recreation.
   */
  int trackInfoScrollY;
  /**
   * Title shown in the info dialog; an empty or null value shows the track_has_no_title string
   * instead.
   */
  String trackInfoTitle;
  /**
   * Album line of the info dialog; when empty or null its heading, divider and text are hidden.
   */
  String trackInfoAlbum;
  /**
   * Artist line of the info dialog; setTrackInfo always sets it to "", so the artist section is
   * hidden after a fetch.
   */
  String trackInfoArtist;
  /**
   * Year line of the info dialog; like artist and album it is cleared by setTrackInfo and its
   * section then hidden.
   */
  String trackInfoYear;
  /**
   * Multi-line stream status block built by setTrackInfo from fetched metadata; "" when no
   * metadata came back, which hides the section.
   */
  String trackInfoShoutcast;
  /**
   * Item description shown at the bottom of the info dialog, whose scroll position is restored
   * only when this text is present.
   */
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while the progress dialog is up, and saved as a
   * parcelable so recreation resumes the fetch.
   */
  AudioItem pendingInfoItem;
  /**
   * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when results arrive.
   */
  TrackInfoTask infoTask;
  /**
   * URL of the last stream whose status page could not be read; isNewUrl compares against it.
   */
  volatile String lastFailedUrl;

  /**
   * True when the track resources need expanding through the playlist manager; then the playlist
   * is loaded, saved and refreshed through it rather than built directly.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track starts once both the playlist and the service are available;
   * onCreate clears it, and the autoplay paths clear it again after use.
   */
  private boolean expandOnLoad;
  private boolean refreshPending;

  /**
   * List of tracks; playTrackAt and the receivers read rows back through its adapter, so it must
   * have a PlaylistAdapter before tracks can be played.
   */
  protected RecyclerView recyclerView;
  /**
   * Used to save the first fully visible row on pause and to scroll back to it when the playlist
   * view is refreshed.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh item of the options menu; null whenever the menu has not been created or the item was
   * removed because no refresh action is needed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when the spinner was asked for before the refresh item existed; onCreateOptionsMenu then
   * shows it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set for expandable
   * playlists.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog should be on screen; saved so it comes back after recreation,
   * and cleared by the dialog's OK button or cancel.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown by this screen; it may be swapped for the service's instance on connect or for
   * the manager's loaded or expanded list.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheApi cacheHandle;

  /**
   * Looked up again on each updateControls call and nulled in onStop, so the progress runnable and
   * receivers skip it while it is null.
   */
  private SeekBar seekBar;

  // Displays the elapsed time for the current track.
  private TextView currentTimeView;

  // Displays the length of the current track.
  private TextView totalTimeView;

  // Displays the title of the current track.
  private TextView trackTitleView;

  /**
   * Looked up lazily; updatePlayPauseButtons makes exactly one of the play and pause buttons
   * visible.
   */
  private ImageButton playButton;
  /**
   * Shown instead of the play button only while the service is playing this screen's playlist.
   */
  private ImageButton pauseButton;

  /**
   * -1 until the theme color is looked up in onCreate.
   */
  int themeColor = -1;

  // Request and item index waiting for a permission answer.
  private int pendingPermRequest = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // For displaying Toast messages.
  private Toast toast = null;

  // Color for the controls when they're active.
  private int activeColor = -536870913;

  // Color for the controls when they're inactive.
  private int inactiveColor = -536870913;

  /**
   * True between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
   * twice and onStop still unbinds a pending binding.
   */
  private boolean bindRequested = false;

  // Whether we can set a ringtone.
  private boolean ringtoneEnabled = true;

  /**
   * Gates both adding the notification-sound context item and acting on it.
   */
  private boolean notificationEnabled = true;

  /**
   * Gates both adding the alarm-sound context item and acting on it.
   */
  private boolean alarmEnabled = true;
  /**
   * Gates both adding the per-track share context item and acting on it.
   */
  private boolean shareEnabled = true;

  // Whether the share action is shown in the options menu.
  private boolean shareMenuItemEnabled = true;

  // Whether the elapsed time is currently showing (toggled while blinking).
  private boolean blinkState = false;
  /**
   * Created with the thread that builds the activity, so runnables posted to it from info
   * listeners run on the UI thread where dialogs may be changed.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once so a
   * later reconnect or refresh does not restart it.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles this screen with the audio service each time the binding completes: controls,
   * paused blinking, playlist ownership, one-time autoplay and mode icons, in that order.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // The binder carries a reference to the service; the null checks below allow for the
      // reference yielding null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Runs before the playlist reconciliation below, so it compares the service list with the
      // playlist this screen built or loaded.
      updateControls();

      // If the service is paused on our playlist, put the player in blinking display mode.
      if (audioService != null && isServicePlayingCurrent()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
        // Paused playback on this list is shown by blinking the elapsed time.
        startBlinking();
      }

      // If the service has a non-empty copy of the same list, its instance is adopted so both
      // share current index and order; if it has none, ours is handed over; a different non-empty
      // list is left alone.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the version of the playlist that came from the service.
            playlist = servicePlaylist;
            // A start index of 0 makes the track index sent in play intents refer to positions in
            // this playlist.
            audioService.startIndex = 0;
            // isCacheListOutdated always returns false, so the service's auto-start is switched
            // off here.
            audioService.setAutoStart(isCacheListOutdated());

            // The adapter must show the adopted instance, otherwise rows would reflect a list the
            // service no longer advances.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // Store our playlist into the service.
          audioService.setPlaylist(playlist);
          // Same rule as above: track indexes must be relative to the handed-over playlist.
          audioService.startIndex = 0;
          audioService.setAutoStart(isCacheListOutdated());
        }

        // The autoplay track from the intent is used once and then cleared, so a later reconnect
        // does not restart it. Explicit autoplay wins over expandOnLoad, and both are cleared
        // either way. As when the list is shown, a track that is playing, or paused on this list,
        // is never interrupted.
        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Playback may start only when the service is stopped or paused on another list; paused on
        // this list, for example, counts as busy and is left untouched.
        final boolean idle = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
        // An explicit AutoPlayTrack from the intent takes priority over expandOnLoad, which would
        // otherwise start track 0.
        if (autoPlayTrack >= 0) {
          if (idle) {
            playTrackAt(autoPlayTrack);
          }
          // Cleared whether or not playback started, so a later reconnect does not replay it.
          autoPlayTrack = -1;
          expandOnLoad = false;
        } else if (expandOnLoad) {
          if (idle) {
            playTrackAt(0);
          }
          expandOnLoad = false;
        }
      }

      // Runs even without a playlist, so the indicators follow the stored modes as soon as the
      // service is known.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is reset; the service reference stays until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Sets up the cache service when it connects and starts a sync task that reconciles cache states
   * with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) {
      // Same binder pattern as the audio service: the binder carries a reference to the service
      // instance.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      // The common cache file is selected before this screen's own file is merged, and only then
      // does the sync task read item states.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio554688_cache.dat");
      // A fresh task is needed for each connection because an AsyncTask can be executed only once.
      cacheSyncTask = new CacheSyncTask();
      // The owner must be set before execute, because doInBackground reads the playlist and both
      // services through it.
      cacheSyncTask.owner = Audio554688.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // The cache handle is dropped along with the binding.
      cacheHandle = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    // Each run flips the elapsed-time view between visible and invisible; stopBlinking makes it
    // visible again afterwards.
    @Override
    public final void run() {
      // The view is only known after setCurrentTimeText has looked it up; until then a run changes
      // nothing, not even the blink state.
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        // Toggled only when the view exists, so the first run after the view appears shows it.
        blinkState = !blinkState;
      }
    }
  });

  // Updates the SeekBar and elapsed time once a second while playing.
  private Runnable progressRunnable = new Runnable() {
    // Reposts itself every 1000 ms only while the service reports playing, so updates stop by
    // themselves on pause or stop.
    @Override
    public final void run() {
      // Without a service or a seek bar nothing is updated and nothing is rescheduled.
      if (audioService != null) {
        if (seekBar != null) {
          // A position of -1 means the service has no position yet; the time then reads "0:00".
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Checked after updating, so the final position is shown once before the updates stop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
          return;
        }
      }
    }
  };

  /**
   * Always returns false; its result is passed to the service's setAutoStart.
   */
  private static boolean isCacheListOutdated() {
    return false;
  }

  /**
   * True only for MEDIA_MOUNTED, so read-only or removed storage makes ringtone setting show an
   * error toast.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds the controls and list, restores saved state, then either asks the playlist manager for
   * the list or builds it from resources; binding to the services waits for onStart.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers all receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio554688_activity_title);

    // The music controls are inflated into the stub here, so the lookups of play, pause, prev and
    // next below find the inflated buttons.
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id from its own layout instead of being given a new
      // one.
      stub.setInflatedId(View.NO_ID);
      final View inflated = stub.inflate();
      if (inflated == null) {
        // Hide the stub--it wasn't inflated.
        stub.setVisibility(View.GONE);
      }
    }

    // Looked up only when not already known; updatePlayPauseButtons uses the same lazy lookup.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // One variable serves the prev, next, shuffle and repeat buttons; any that the layout lacks
    // are skipped.
    ImageButton btn = (ImageButton) findViewById(R.id.prev);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.next);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    btn = (ImageButton) findViewById(R.id.indicator_repeat);
    if (btn != null) {
      btn.setOnClickListener(this);
    }

    // The list and its layout manager are set up before any playlist exists; refreshPlaylistView
    // attaches the adapter later.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the RecyclerView that adapter changes do not change its own size, so it can skip
    // relayout on content updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The theme color is looked up only once per instance; -1 means not looked up yet.
    if (themeColor == -1) {
      // An instance keeps the color it already looked up; the value is used as an argument when
      // the app name is needed for share text.
      themeColor = AppSettings.getThemeColor(this);
    }

    // showingInfo may be forced true by a pending info fetch, which makes the playlist load below
    // pass 0 as its age limit.
    boolean showingInfo;
    if (savedInstanceState != null) {
      // Restore state.
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The field and the local start equal; only the local is raised by a pending fetch.
      showingTrackInfo = showingInfo;
      // The last failed status-page URL is restored so isNewUrl keeps skipping that stream after
      // recreation.
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means the progress dialog was up; showDialog state restores it and
      // onPrepareDialog(3) restarts the fetch.
      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        showingInfo = true;
      }

      // The info dialog's texts are restored so onPrepareDialog(2) can show the same content
      // without fetching again.
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0 when the dialog was not showing at save time, because the offset is only
      // saved then.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The previous title text is pushed to the view right away, before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      // These three flags drive the refresh menu item and spinner after recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      // A fresh start never shows the info dialog.
      showingInfo = false;
    }

    // The extra is read on every creation, including after rotation; -1 means no autoplay.
    final Intent intent = getIntent();
    if (intent != null) {
      // Cleared once used, either in onServiceConnected or refreshPlaylistView.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    // Starting the first track on load is off for this screen; only an explicit AutoPlayTrack
    // starts playback.
    expandOnLoad = false;

    // When the manager is idle this screen decides how to get its list; when it is busy, playlist
    // stays null until a manager broadcast delivers one.
    if (!Audio554688_PlaylistManager.isLoadingOrExpanding(this)) {
      // Decided from the track type and file resources.
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio554688_track_types, R.array.Audio554688_track_files);
      if (playlistExpandable) {
        // Expandable lists always get the refresh menu item; loadPlaylist then asks the manager
        // for the saved JSON file with the chosen age limit.
        needRefreshAction = true;
        // The limit is one day; when a track info dialog is showing or pending, 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !showingInfo ? Audio554688_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L);
      } else {
        // Build the playlist directly from the resources.
        final Playlist.Expander builder = new Playlist.Expander(this);
        // The key identifies the playlist so isSamePlaylist can match this list with the one held
        // by the service.
        builder.key = "Audio554688/playlist_3";
        // Files, titles, descriptions and types come from four parallel resource arrays indexed by
        // track.
        builder.fromResources(this, R.array.Audio554688_track_files,
                R.array.Audio554688_track_titles,
                R.array.Audio554688_track_descriptions,
                R.array.Audio554688_track_types);
        builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
        // Modes come from shared preferences, so the list starts in the mode the user last picked.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The owner name is this activity's class name.
        builder.ownerName = getClass().getName();
        // Built synchronously, so the list can be shown at once.
        playlist = builder.build();
        // For a new instance audioService is still null here, because binding starts in onStart,
        // so any autoplay is left to onServiceConnected.
        refreshPlaylistView();
      }
    } else {
      // After recreation the flags come from the saved state instead.
      if (savedInstanceState == null) {
        // Both flags get the same value: an expandable list needs the refresh action.
        needRefreshAction = playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio554688_track_types, R.array.Audio554688_track_files);
      }

      // Shows the spinner, or defers it until the menu exists.
      if (Audio554688_PlaylistManager.isExpanding(this)) {
        // Still working on the playlist.
        showRefreshAction();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads load into the content ad layout; onDelayedAdLoad repeats the same call later.
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation is recorded once per creation.
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
      getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply default theme colors.
    applyThemeColors(-1);
  }

  /**
   * Reloads the content ad when the base class reports a delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Supplies the layout that holds the music controls stub and the recycler.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the options menu and trims it: the share item is promoted or removed, and the refresh
   * item is kept only when a refresh action is needed.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When enabled, share is always shown as a toolbar action with the share icon.
    if (shareMenuItemEnabled) {
      final MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          // Use the share icon.
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Removing the item keeps share out of the overflow entirely.
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only while a refresh action is needed. startProgressWhenReady means a
    // spinner was requested before the menu existed, so it is shown now.
    if (needRefreshAction) {
      // The item is remembered so showRefreshAction can replace its view with a spinner.
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the item is available.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      // Nulled with the item, so show and hide calls become no-ops.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The base class receives the inflater and menu together with a false flag.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the radio item matching the current modes each time the menu opens, so it reflects
   * changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    // Show the repeat mode and shuffle mode.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      final SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        // Any shuffle mode other than SEQUENTIAL is shown as on.
        final Playlist.ShuffleMode mode = this.getShuffleMode();
        // The checked item is looked up inside the submenu.
        item = subMenu.findItem(
                mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      final SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode mode = this.getRepeatMode();
        int id;
        // OFF and any unknown mode both check the off item.
        switch (mode) {
          case OFF:
          default:
            id = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // The base class gets the menu after the checks are set.
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Delegates to the shared checker with the "material" argument.
   */
  @Override
  protected boolean isParentReachable() {
    return Audio554688.sActivityHelper.isReachable(this, "material");
  }

  /**
   * Class names of parent screens come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /*
   * Applies the toolbar text color to the player controls. A value of -1 means the color is
   * taken from the toolbar theme. Indicators that aren't turned on get the inactive color.
   */
  private void applyThemeColors(int textColor) {
    // -1 asks for the toolbar theme's text color; if the theme attribute is missing, activeColor
    // keeps its previous value.
    if (textColor == -1) {
      // Resolves the toolbar theme resource; 0 means the attribute is not defined.
      final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, themeId));
        // Only a resolved theme color replaces the active color.
        this.activeColor = textColor;
      }
    } else {
      // An explicit swatch text color is used as is.
      this.activeColor = textColor;
    }

    // Without a toolbar theme the inactive color equals the active one, so enabled and disabled
    // indicators look alike.
    this.inactiveColor = this.activeColor;
    // The theme is resolved again to derive the inactive color from the active one.
    final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, toolbarThemeId), this.activeColor);
    }

    // Play, pause, prev, next, title and both times get the active color with SRC_IN tinting.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    // The shuffle and repeat indicators are painted inactive whatever their mode;
    // updateModeIndicators must run afterwards to show an active mode.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    // The total time uses the active color like the elapsed time.
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.activeColor);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // We manage applying custom window colors on our own in this activity.
    return false;
  }

  /**
   * Receives colors from the toolbar swatch; a background of -1 leaves the controls' background as
   * it is.
   */
  @Override
  protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
    // Apply the background color.
    if (backgroundColor != -1) {
      // The background is stored before painting.
      this.toolbarColor = backgroundColor;

      // The controls layout is found by the stub's id.
      final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }

    // A text color of -1 makes applyThemeColors use the toolbar theme's color instead.
    applyThemeColors(textColor);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio554688_activity_title);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Row taps from the adapter play the tapped track.
   */
  @Override
  public final void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
  }

  /**
   * Builds a row's context menu; each item's id is the row position and its group selects the
   * action, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    // An invalid position produces an empty menu.
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      // The track info entry is offered only when the row has an item; the other entries are added
      // either way.
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 opens the track info dialog.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        // Without an item the menu gets a generic header.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Group 1 sets a ringtone and is offered only on devices with a phone radio.
      if (ringtoneEnabled && isPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        // Groups 2, 3 and 4 are notification sound, alarm sound and share.
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Handles the control buttons; prev and next move the service when it plays this list, and
   * otherwise only move the list's current index.
   */
  @Override
  public void onClick(final View view) {
    // A null view is ignored.
    if (view == null) {
      return;
    }

    // Buttons are told apart by view id.
    final int id = view.getId();
    // Play hands this playlist to the service before asking it to play, so the index in the intent
    // refers to this list.
    if (id == R.id.play) {
      if (audioService != null) {
        // The playlist is handed over on every press, even when the service already holds it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0; // make sure we're using the playlist track index
        // The action string comes from the service, and the intent targets the service's own
        // class.
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays the list's current track, or track 0 when there is no list.
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        // Player type 0 matches the value used when binding.
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
    }
    else if (id == R.id.pause) {
      // Pause and stop only send their service actions; the state broadcasts then update the
      // controls.
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    // Handle rewind.
    else if (id == R.id.prev) {
      // When the service plays this list it moves to the previous track itself.
      if (isServicePlayingCurrent()) {
        final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else {
        // Otherwise only the highlighted track changes; nothing starts playing.
        if (playlist != null) {
          // The list's own previous rule decides the new index.
          playlist.previous();
          // All rows are redrawn so the highlight follows the new index.
          final RecyclerView.Adapter a = this.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      // Next mirrors previous: the service advances when it plays this list.
      if (isServicePlayingCurrent()) {
        final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else {
        if (this.playlist != null) {
          // MANUAL tells the playlist the user asked for the next track.
          playlist.advance(Playlist.TrackAdvance.MANUAL);
          final RecyclerView.Adapter a = this.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
    // Handle taps on the shuffle and repeat indicators.
    else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
      // state.
      final Playlist.ShuffleMode mode = this.getShuffleMode();
      // Any mode other than SEQUENTIAL counts as on, so it is turned off.
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example two taps
      // from OFF give ALL_TRACKS.
      final Playlist.RepeatMode repeatMode = this.getRepeatMode();
      // An unknown mode leaves the setting unchanged.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Handles the options menu; items not handled here go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean isHandled;

    switch (item.getItemId()) {
      case R.id.stop:
        if (this.audioService != null) {
          final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(intent);
        }
        isHandled = true;
        break;

      // This entry only shows a message.
      case R.id.goto_current_track:
        // The message is shown whatever the playback state.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        isHandled = true;
        break;

      case R.id.refresh: {
        // The list position is saved before expanding so it can be restored when the expanded list
        // is shown.
        saveListPosition();
        expandPlaylist();
      }
      isHandled = true;
      break;

      case R.id.share: {
        // If a track is loaded in the service, share it. If not, share the
        // current playlist item.
        String saveShareText = "";
        // A track loaded in the service takes priority over the list's current item.
        if (this.audioService != null && this.audioService.hasTrack()) {
          final String shareText = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (shareText != null && shareText.length() > 0 &&
            !shareText.equals(getString(R.string.no_track))) {
            saveShareText = getString(R.string.listening_to, shareText);
          }

          // Remote items add their URI; for example now-playing text T and URI U give the
          // listening_to text for T, a space and U.
          final AudioItem current = audioService.getCurrentItem();
          // Local items share only the text.
          if (current != null && current.isRemote()) {
            if (saveShareText.length() > 0) {
              saveShareText = saveShareText + " ";
            }
            saveShareText = saveShareText + current.uri;
          }
        } else if (this.playlist != null &&
                this.playlist.getCurrentIndex() != -1) {
          // Without a loaded track, the list's current item is described instead.
          saveShareText = buildNowPlayingText(this.playlist.getCurrentItem());
        }

        // If nothing could be described, the share text names the app.
        if (saveShareText.length() == 0) {
          saveShareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
        }

        // Plain text is sent through the system share chooser.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, saveShareText);
        startActivity(shareIntent);
      }
      isHandled = true;
      break;

      case R.id.repeat_mode_all:
        // The repeat options are handled only when a playlist exists.
        isHandled = this.playlist != null;
        if (isHandled) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      case R.id.repeat_mode_off:
        isHandled = this.playlist != null;
        if (isHandled) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        isHandled = this.playlist != null;
        if (isHandled) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        isHandled = false;
        break;

      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        isHandled = false;
        break;

      default:
        isHandled = false;
        break;
    }

    // Anything not handled here goes to the base class.
    if (!isHandled) {
      isHandled = super.onOptionsItemSelected(item);
    }

    return isHandled;
  }

  /**
   * When an expandable list comes back to the front, the manager's status decides between
   * re-expanding and reloading the saved list.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable lists are refreshed; a resource-built list is already complete.
    if (this.playlistExpandable) {
      AdManager.refresh();

      // The status comes from the manager.
      final PlaylistStatus status = Audio554688_PlaylistManager.readStatus(this);
      // An EXPANDED status triggers a fresh expansion and skips the reload.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      // Any status other than EXPANDED or SAVED does nothing here.
      if (status == PlaylistStatus.SAVED) {
        // Reload the saved playlist if it's older than a day.
        loadPlaylist(Audio554688_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
      }
    }
  }

  /**
   * Asks the manager service to load the list from its JSON file; the answer arrives as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to expansion.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.action.LOAD",
            null, this, Audio554688_PlaylistManager.class);
    // The same file name is used for loading, saving and expanding.
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554688_playlist.json");
    // The age limit goes with the request; onCreate passes 0 while a track info dialog is showing
    // or pending.
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    // Runs asynchronously; the playlist is replaced only when the receiver gets the broadcast.
    startService(intent);
  }

  /**
   * Hands the manager an empty list carrying this screen's key and modes, plus the resource ids it
   * fills the list from; the result arrives as PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio554688_PlaylistManager.class);
    // The builder gets no resources here; the manager fills the list from the ids in the intent.
    final Playlist.Expander builder = new Playlist.Expander(this);
    builder.key = "Audio554688/playlist_3";
    builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    // The list is passed through a static setter rather than the intent, so it must be set before
    // the service starts.
    Audio554688_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio554688_track_files);
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio554688_track_titles);
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio554688_track_descriptions);
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio554688_track_types);
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554688_playlist.json");
    // The manager also saves the expanded list to the JSON file.
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
    showRefreshAction();
  }

  /**
   * Asks the manager to save the current list; the list goes through the static setter, which must
   * be called before the service starts.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.action.SAVE",
            null, this, Audio554688_PlaylistManager.class);
    intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554688_playlist.json");
    // Must precede startService because the manager reads the list from this setter.
    Audio554688_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Binds both services and registers all receivers each time the screen starts; onStop undoes
   * each step.
   */
  @Override
  public void onStart() {
    super.onStart();

    // The player type is read fresh on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service once.
    if (!this.serviceBound && !this.bindRequested) {
      // Marked before binding so a second onStart before the connection arrives does not bind
      // again.
      this.bindRequested = true;
      // The START action and player type 0 go with the bind request.
      final Intent intent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null,
              this, AudioService.class);
      intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if needed.
      this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever it is not bound yet.
    if (!this.cacheBound) {
      this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Start up the broadcast receiver that gets notified of changes in the audio service.
    if (this.audioServiceReceiver == null) {
      // The five playback broadcasts handled by AudioServiceReceiver.
      IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
      filter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
      filter.addAction("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED");
      filter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    // Listen for the results of setting a ringtone.
    if (this.ringtoneReceiver == null) {
      // Success and error results of setting a ringtone.
      IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    // Register to receive notifications about the playlist.
    if (this.playlistManagerReceiver == null) {
      // Load, not-loaded, saved, expanded and error results from the playlist manager.
      IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // The controls are synced with whatever state is already known; the connection callback syncs
    // them again.
    this.updateControls();
  } // onStart()

  /**
   * Saves the list, stops the sync task, unbinds, unregisters and drops views, so the next onStart
   * starts from scratch.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio554688_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling makes the sync loop stop at its next item.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A requested but not yet connected binding is unbound too.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Only an established cache binding is unbound.
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    // Each receiver is unregistered and nulled so onStart can register a new one.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clearing the title view makes updateControls rewrite the title after the next start.
    trackTitleView = null;
    seekBar = null;
    // Any refresh spinner is removed when the screen stops.
    hideRefreshAction();
  }

  /**
   * Records the list position whenever the screen loses focus.
   */
  @Override
  public void onPause() {
    super.onPause();

    // The position is written before the base class state could change.
    saveListPosition();

    // The flag set while retaining a configuration instance is cleared again.
    refreshPending = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /*
   * Save the current list position, the player state and the current track index
   * in the activity preferences.
   */
  private void saveListPosition() {
    // Nothing is saved until the list has a layout manager.
    if (layoutManager != null) {
      // The first fully visible row is saved; when no row is fully visible, row 0 is saved.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      // These activity-private preferences are separate from the shared file that holds the modes.
      final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, index);

          // Player state and current index are saved only when a playlist exists.
          if (this.playlist != null) {
            editor.putString(PREF_PLAYER_STATE, this.playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, this.playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the screen goes on.
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads the stored shuffle mode name; an absent key gives SEQUENTIAL, and a stored name matching
   * no constant makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    final SharedPreferences preferences = getPrefs();
    // A null preferences object gives null, which makes getShuffleMode use its fallbacks.
    return preferences != null
            ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
  }

  /**
   * Because an absent key already yields SEQUENTIAL, the fallbacks below are reached only when
   * getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = this.loadShuffleMode();
    // Fallback order: this playlist, then the service, then SEQUENTIAL.
    if (mode == null) {
      // The preference value isn't set; use a default.
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Reads the stored repeat mode name; an absent key gives OFF, and an unknown name makes valueOf
   * throw.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    final SharedPreferences preferences = this.getPrefs();
    return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
  }

  /**
   * As with shuffle, the stored or default value wins; the playlist and service are asked only
   * when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = this.loadRepeatMode();
    if (mode == null) {
      // The preference value isn't set; use a default.
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * This named file holds both playlist modes.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Scrolls back to the row saved by saveListPosition, or row 0 if none was saved.
   */
  private void restoreListPosition() {
    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Defaults to row 0.
      int index = preferences.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Shows the current playlist in the list, restores the scroll position and, once the service is
   * known, runs any pending autoplay.
   */
  private void refreshPlaylistView() {
    // Nothing happens before the list view exists.
    if (recyclerView == null) {
      return;
    }

    // If the recyclerView doesn't have an adapter yet, create and assign it.
    if (recyclerView.getAdapter() == null) {
      // The adapter is created once with this activity as click and context-menu listener; later
      // calls only swap its playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this,
              this, this, playlist, R.layout.audio_list_row_audio554688));
    } else {
      // An existing adapter keeps its views and gets the new list.
      final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
      if (a != null) {
        a.setPlaylist(playlist);
      }
    }

    // The saved row is restored after the list changes.
    restoreListPosition();

    // Autoplay needs both a list and a connected service; otherwise it waits for
    // onServiceConnected.
    if (playlist != null && this.audioService != null) {
      // An intent track takes priority; for example AutoPlayTrack 2 with the service stopped plays
      // row 2.
      if (autoPlayTrack >= 0) {
        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() &&
                        !isSamePlaylist)) {
          // Either the player is stopped, or it's paused on a different list.
          playTrackAt(autoPlayTrack);
        }
        // Cleared whether or not it played, so it runs at most once.
        autoPlayTrack = -1;
      } else {
        // Without either autoplay request, nothing more happens.
        if (!expandOnLoad) {
          return;
        }
        // The first track starts only when the service is stopped or paused on another list.
        final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() &&
                        !isSamePlaylist)) {
          playTrackAt(0);
        }
      }
      // Reached only after one of the autoplay paths, so expandOnLoad never triggers twice.
      expandOnLoad = false;
    }
  }

  /**
   * Makes the row current and asks the service to play it, binding first if the service is not
   * connected yet.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      // The index is set even when playback cannot start, so the highlight moves either way.
      playlist.setCurrentIndex(index);
    }

    // The item is read through the adapter, so the adapter must already hold this playlist.
    final PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
    // An index the adapter cannot resolve gives no item, and nothing is sent to the service.
    final AudioItem item = a != null ? a.getItem(index) : null;
    // Without a connected service nothing is played; only the current index has changed.
    if (item != null && this.audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0; // make sure we're using the playlist track index
      // Auto-start is switched off because this play intent starts the track itself.
      audioService.setAutoStart(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", index);
      startService(intent);

      // Clear any previous value for the title header.
      trackTitleView = null;

      // When not bound, the play intent also serves as the bind intent; the connection callback
      // then updates the controls.
      if (!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // When bound, the controls are updated at once.
      this.updateControls();
    }
  }

  /**
   * Treats a missing telephony manager as a phone and only PHONE_TYPE_NONE as a non-phone device.
   */
  private boolean isPhoneDevice() {
    final TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isServicePlayingCurrent() {
    return this.audioService != null && this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Before Android M no write-settings permission is needed, so this is always true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the cache
   * path exists.
   */
  private boolean isCachedFileAvailable(final String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Builds the share text for an item: title plus any artist, album and year in parentheses, the
   * URI for remote items, all wrapped in the listening_to string.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;
        // Details are added only if at least one of artist, album or year is present.
        if (hasArtist || hasAlbum || hasYear) {
          // For example title T, artist A and year Y give "T (A, Y)".
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          // The parenthesis is closed only after some detail was added.
          title = details + ")";
        }
        // Remote items append a space and their URI; local items give the title alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The text is always wrapped in the listening_to string, even when it is empty.
    return getString(R.string.listening_to, text);
  }

  /**
   * Creates the managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress
   * dialog shown while info is fetched.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them on
    // each show.
    switch (id) {
      // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it.
      case 2: {
        // Inflated without a parent because the dialog supplies it.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
        // recreation.
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }

      // The progress dialog can be cancelled by the user.
      case 3: {
        // Indeterminate because the fetch reports no progress.
        final ProgressDialog progDlg = new ProgressDialog(this);
        progDlg.setMessage(getString(R.string.getting_track_info));
        progDlg.setIndeterminate(true);
        progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            // Cancel the running track info task.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              // Removing the dialog makes the next request build a fresh one.
              removeDialog(3);
            }
          }
        });

        return progDlg;
      }
    }

    // Other ids go to the base class.
    return super.onCreateDialog(id);
  }

  /**
   * Fills the info dialog from the stored strings, or starts the fetch matching the pending item's
   * type when the progress dialog appears.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // The base class prepares the dialog first.
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // The info dialog is filled only while it should be showing and its view exists.
      case 2:
        // Five sections follow the same rule: heading, divider and text are visible only when the
        // value is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty or null title shows the track_has_no_title string.
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View heading;
          View line;
          TextView detailText;

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // A non-empty artist shows the section and its text.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoArtist);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoAlbum);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoYear);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoShoutcast);
              detailText.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (detailText != null) {
              detailText.setText(trackInfoDescription);
              detailText.setVisibility(View.VISIBLE);

              // Restore the scroll position.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the text has been laid out.
                scrollView.post(
                        new Runnable() {
                          @Override
                          public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                          }
                        }
                );
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (detailText != null) {
              detailText.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Starts the fetch for pendingInfoItem: live streams fetch stream metadata, assets read from
      // the asset file, and anything else reads the URI.
      case 3: {
        // A local copy keeps the item fixed while the branches run.
        final AudioItem pending = pendingInfoItem;
        if (pending != null) {
          // Live streams are checked against the last failed URL before any network fetch.
          if (pending.type.isLiveStream()) {
            // A URL that failed before, or a null URL, goes straight to the default info.
            if (isNewUrl(pending.uri)) {
              // Fetch the stream's metadata.
              // A failed fetch records the URL so later requests for this stream skip the network.
              final MetadataFetchTask.Listener streamHandler = new Audio554688_MetadataListener(this, pending);
              // The metadata listener receives this activity and the item it was fetched for.
              final MetadataFetchTask metadataTask = new MetadataFetchTask(streamHandler);
              // Stored so a cancel of the progress dialog can stop it.
              infoTask = metadataTask;
              metadataTask.execute(pending.uri);
              return;
            }
            // The metadata of this stream couldn't be read before; show what we have.
            handler.post(new Audio554688_ShowDefaultInfoRunnable(this, pending));
            return;
          }

          // Read the metadata of the audio file.
          final InfoListener fileHandler = new Audio554688_TrackInfoListener(this, pending);

          // Assets are opened through the asset manager and handed over as a file descriptor.
          if (pending.isAsset()) {
            // The task reports to the same listener as the stream branch.
            final AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
            infoTask = assetTask;
            try {
              final String uri = pending.uri;
              final String folder = playlist.folder;
              // The playlist folder is prefixed when set; for example folder "music" and URI
              // "a.mp3" give "music/a.mp3", and an empty folder gives "a.mp3".
              final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              // openFd throws IOException when the asset cannot be opened.
              assetTask.execute(getAssets().openFd(path));
              return;
            } catch (IOException e) {
              // On failure the fetch state is cleared and an error is shown instead of the info
              // dialog.
              e.printStackTrace();
              // Both fields are cleared so recreation does not retry the fetch.
              infoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new Audio554688_ShowInfoErrorRunnable(this));
              }
              return;
            }
          }

          // Non-asset, non-live items are read from their URI.
          final StreamInfoTask streamTask = new StreamInfoTask(fileHandler);
          infoTask = streamTask;
          streamTask.execute(pending.uri);
          return;
        }

        // Without a pending item there is nothing to fetch, so the progress dialog is removed
        // after this call returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
      break;

      default:
        break;
    }
  }

  /**
   * True for a non-null URL that differs from the last failed one; a null URL counts as seen.
   */
  private boolean isNewUrl(String url) {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * Copies a fetched result into the info fields; the title gets the song title after a blank
   * line, and stream status lines are built only for non-empty metadata.
   */
  private void setTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    String shoutcast;
    // The empty metadata object is recognised by identity, not by content.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      final String separator = System.getProperty("line.separator");
      // Title T with song S gives T, two line separators, then S; an empty song title leaves T
      // alone.
      trackInfoTitle = metadata.getSongTitle().length() > 0
              ? item.title + separator + separator + metadata.getSongTitle() : item.title;
      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate, separated by the platform line separator.
      shoutcast = new StringBuilder()
              .append(getString(metadata.status != 0 ?
                      R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
              .append(getString(R.string.metadata_current_listeners,
                      metadata.currentListeners, metadata.uniqueListeners)).append(separator)
              .append(getString(R.string.metadata_peak_listeners,
                      metadata.peakListeners)).append(separator)
              .append(getString(R.string.metadata_max_listeners,
                      metadata.maxListeners)).append(separator)
              .append(getString(R.string.metadata_bitrate,
                      metadata.bitrate)).toString();
    } else {
      // Without metadata only the item title is shown.
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always cleared, which hides their sections.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the playlist item, not from the fetch.
    trackInfoDescription = item.description;
  }

  /**
   * Ends a fetch and swaps the progress dialog for the info dialog on the handler's thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // The task and pending item are cleared at once, so a rotation meanwhile does not restart the
    // fetch.
    infoTask = null;
    pendingInfoItem = null;

    // Dialog changes are posted to the handler so they run on the UI thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog shows.
          removeDialog(3);

          // The fields must be filled before showDialog, because onPrepareDialog reads them.
          setTrackInfo(item, metadata);

          // Reset the scroll position of the info text.
          trackInfoScrollY = 0;

          // Remember that the dialog is showing, so it can be restored.
          showingTrackInfo = true;

          // Dialog 2 is filled in onPrepareDialog.
          showDialog(2);
        }
      });
    }
  }

  /** The track-info task has finished: it is no longer the running one. */
  void clearTrackInfoTask() {
    infoTask = null;
  }

  /** No item is waiting for its info any more, so a rotation doesn't reopen the progress dialog. */
  void clearPendingItem() {
    pendingInfoItem = null;
  }

  /** The info text the dialog shows (and the screen saves) starts at its top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Continues a ringtone, notification or alarm request after the storage permission answer, then
   * forgets the pending request in every case.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      // Request codes 1, 2 and 3 select ringtone, notification and alarm, matching the context
      // menu groups. pendingTrackIndex holds the item index.
      case 1:
        // Only the first grant result is checked, since one permission is requested.
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Cleared for all request codes, including codes passed to the base class.
    pendingPermRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Handles the return from the write-settings screen; other results pass to the base class.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Result of the write settings screen.
    if (requestCode == 50) {
      // Settings access granted: the stored request continues with the storage permission.
      if (canWriteSettings()) {
        // Only a complete pending request is continued.
        if (pendingPermRequest != -1 &&
                pendingTrackIndex != -1) {
          // This may ask for storage permission or act at once if it is already granted.
          requestStoragePermission(pendingPermRequest, pendingTrackIndex);
        }
      } else {
        // Denied: the pending request is dropped.
        pendingPermRequest = -1;
        pendingTrackIndex = -1;
      }
    }

    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Stops any info fetch and drops the service reference before the activity goes away.
   */
  @Override
  public void onDestroy() {
    // A running fetch is cancelled so it does not report to a destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    // Cleared so nothing tries to resume the fetch.
    pendingInfoItem = null;
    // The service reference is dropped; unbinding already happened in onStop.
    this.audioService = null;

    super.onDestroy();
  }

  /**
   * Saves the info dialog, fetch, refresh and title state that onCreate restores.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only while a fetch is pending; its presence makes onCreate treat info as showing.
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    // Saved under the key "LastBad7Html", which onCreate reads back.
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise it is
    // not saved and restores as 0.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The field is updated too, so it matches the saved value.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // Refresh spinner and menu state survive recreation.
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Marks that a configuration instance is being retained; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set before the base class builds the retained object.
    this.refreshPending = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /*
   * Makes sure the activity may write to external storage before setting the item
   * as a ringtone, notification or alarm sound, asking the user if needed.
   */
  private void requestStoragePermission(final int requestCode, final int trackIndex) {
    // The request is stored first because the answer arrives later in a callback or dialog.
    pendingPermRequest = requestCode;
    pendingTrackIndex = trackIndex;

    // Without storage permission, the user is asked, with an explanation first if the system
    // recommends one.
    if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Android recommends an explanation after an earlier denial.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Yes asks the system for the permission; no or cancel drops the request.
        final String msg = getString(R.string.file_save_permission_request);

        // One listener serves both buttons and tells them apart by which.
        final DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // The stored request code is used, so onRequestPermissionsResult can pick
                        // the sound type.
                        ActivityCompat.requestPermissions(Audio554688.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermRequest);
                        break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // User chose not to do it at this time.
                        pendingPermRequest = -1;
                        // Declining drops both pending values.
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                };
        final DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                  }
                };
        // The explanation dialog offers yes and no.
        showPermissionDialog(msg, listener, onCancelListener);
      } else {
        // Asks directly; the answer arrives in onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      // Have permission.
      switch (requestCode) {
        // Permission already granted: codes 1, 2 and 3 set ringtone, notification and alarm at
        // once.
        case 1:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      // The request is complete, so the pending values are cleared.
      pendingPermRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  // Asks the user to allow writing system settings, then opens the settings screen.
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    // Stored so onActivityResult can continue with this request.
    pendingPermRequest = requestCode;
    pendingTrackIndex = trackIndex;

    // Yes opens the system write-settings screen; no or cancel drops the request.
    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The system screen for this package lets the user grant settings access.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI limits the screen to this app.
                    intent.setData(Uri.parse("package:com.obdeno.badbunny.ozuna"));
                    // Request code 50 is the one onActivityResult checks.
                    startActivityForResult(intent, 50);
                    break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining drops both pending values.
                    pendingPermRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Shows a yes/no dialog; the same listener handles both buttons and the cancel listener handles
   * back or outside taps.
   */
  private void showPermissionDialog(final String msg, final DialogInterface.OnClickListener listener,
                                    final DialogInterface.OnCancelListener onCancelListener) {
    // Built and shown at once; it is not a managed dialog, so it is not restored after rotation.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg).
            setPositiveButton(android.R.string.yes, listener).
            setNegativeButton(android.R.string.no, listener).
            setOnCancelListener(onCancelListener).
            create().show();
  }

  /**
   * Starts the service that makes the given playlist item a ringtone, notification or
   * alarm sound.
   */
  private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
    // Checks run in order: mounted storage, a playlist, a valid item, not a live stream, and a
    // phone for ringtones; each failure shows a toast.
    if (isExternalStorageMounted()) {
      // Without a playlist the no-playlist error is shown.
      if (playlist != null) {
        AudioItem item = null;
        // An invalid index leaves the item null, giving the could-not-get-item error.
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          // A live stream cannot become a sound; the toast names the requested type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          } else if (!isPhoneDevice() &&
                  ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            // The service receives the item, the playlist folder and the sound type, and reports
            // back through the broadcasts SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          // Shown when the index does not resolve to an item.
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  // Returns a human-readable label for the ringtone type.
  private String getRingtoneTypeLabel(final int ringtoneType) {
    int id;

    // Maps RingtoneManager types to their label strings.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;

      default:
        // Any other type throws, so callers must pass one of the three constants.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(id);
  }

  /**
   * Sets the shuffle indicator's drawable and tint: active color for SHUFFLE, inactive otherwise.
   */
  @SuppressWarnings("deprecation")
  private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
    // Nothing happens when the layout has no shuffle button.
    final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      // SEQUENTIAL resets the drawable and uses the inactive color.
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;

        // SHUFFLE keeps the current drawable and uses the active color.
        case SHUFFLE:
          color = activeColor;
          break;

        // Any other mode is drawn as off.
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this list and the service's list, updates the icon, stores the mode
   * and optionally shows a toast.
   */
  private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // Switching to SHUFFLE reorders the list; switching back to SEQUENTIAL does not reorder it.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list is updated too when the service holds one.
    final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when its order differs from this list, or when there
      // is no local list.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    // The icon shows the new mode at once.
    updateShuffleIcon(mode);

    // The mode is stored as its enum name, which loadShuffleMode reads back with valueOf.
    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        // commit writes synchronously.
        editor.commit();
      }
    }

    // Menu selections pass null, so they change the mode without a toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the repeat indicator's drawable and tint for the mode.
   */
  @SuppressWarnings("deprecation")
  private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      // OFF shows the plain repeat icon in the inactive color.
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;

        // ONE_TRACK switches to the repeat-one icon in the active color.
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;

        // ALL_TRACKS shows the plain repeat icon; the final tint below is the active color.
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;

        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service and this list, updates the icon, stores the mode and
   * optionally shows a toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
    if (audioService != null) {
      // The service gets the mode directly, whatever list it holds.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // The icon follows the new mode at once.
    updateRepeatIcon(mode);

    final SharedPreferences preferences = getPrefs();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Redraws both indicators from the current modes, overriding the inactive tint applyThemeColors
   * gives them.
   */
  private void updateModeIndicators() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Reuses a single Toast, so rapid taps replace its text instead of queueing messages.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      // Created on first use with empty text.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Shows either the play or the pause button.
  private void updatePlayPauseButtons(final boolean playing) {
    // Pause is shown only when playing and the service holds this list; for example playing
    // another list still shows play.
    final boolean showPause = playing && isServicePlayingCurrent();

    // The buttons are looked up lazily.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    // Exactly one of the two buttons ends up visible.
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Looks up the total time view lazily and sets its text.
   */
  private void setTotalTimeText(final String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Looks up the elapsed time view lazily and sets its text; the blink runnable also needs this
   * view.
   */
  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The text is recorded in statusText even when the view cannot be found.
   */
  private void setTrackTitleText(final String text) {
    // Recorded first so saved state and later checks see the latest title.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Resets the seek bar and shows "0:00".
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Starts blinking the elapsed time.
   */
  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  /**
   * Stops blinking only once the elapsed time view is known.
   */
  private void stopBlinking() {
    // Without the view there is nothing to blink, so nothing is stopped.
    if (blinkRunner != null && currentTimeView != null) {
      blinkRunner.stop();
      // The view is made visible because blinking may have left it hidden.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void showRefreshAction() {
    // If the menu item does not exist yet, startProgressWhenReady asks onCreateOptionsMenu to show
    // the spinner later.
    boolean startWhenReady;
    if (refreshMenuItem != null) {
      // The refresh item shows the progress layout in place of its icon.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    } else {
      startWhenReady = true;
    }
    // True only when the item did not exist yet.
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Removes the spinner and cancels any deferred spinner request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // Cleared so onCreateOptionsMenu does not bring the spinner back.
    startProgressWhenReady = false;
  }

  // Synchronizes the player controls with the state of the audio service.
  private void updateControls() {
    // The seek bar is looked up again on each call because onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Full controls only when the service holds this list; otherwise everything resets.
      if (audioService != null && isServicePlayingCurrent()) {
        seekBar.setEnabled(true);
        // With a track, the seek bar range and times follow the service.
        if (audioService.hasTrack()) {
          // The service's duration is the seek bar maximum.
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is known yet or the title is unset or
          // no_track, so an error message stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          // A position of -1 shows as 0 and "0:00".
          final int position = audioService.getPosition();
          String positionText;
          // A known position drives both bar and text.
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          // A duration of -1 shows "0:00".
          final int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
          // Progress updates start only while the service is playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          // Without a track the bar is at 0.
          seekBar.setProgress(0);
        }
        // A new listener is set each time; it only reacts to user drags.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
            // User drags update the elapsed time even when the service holds another list.
            if (fromUser && audioService != null) {
              // Seeking is sent only when the service holds this list.
              if (isServicePlayingCurrent()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar bar) {
          }
        });
        // Reached only when the service holds this list.
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      // Service absent or holding another list: the bar is disabled and zeroed.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      // The title shows no_track.
      setTrackTitleText(getString(R.string.no_track));
      // Blinking stops and the elapsed time is visible again.
      stopBlinking();
      // All rows are redrawn to clear any playing state.
      final RecyclerView.Adapter a = this.recyclerView.getAdapter();
      if (a != null) {
        a.notifyDataSetChanged();
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    // Nothing happens without a connected service or a new list.
    if (audioService != null && newPlaylist != null) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // The playlist state is logged before syncing.
        Playlist.logState();
        // Carries the service's current track over into the new playlist. This happens only when
        // the service holds another instance of the same list as the new one.
        // The service's own index is trusted only while it still points at the item the service is
        // playing. Otherwise the item is looked up in the new list, first by identity and then by
        // URI. If no valid index results, the new list keeps its own index.
        if (servicePlaylist != newPlaylist) {
          // A list that is not the same playlist is left out of the service entirely.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service index counts only if it still points at the item the service is playing.
          int index = servicePlaylist.getCurrentIndex();
          // If not, the item is searched in the new list; for example the service at index 3
          // playing an item found at 5 in the new list gives index 5.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            final AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              // The item is first looked up in the new list by identity.
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                // Then the item is looked up by its URI.
                index = newPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An invalid index leaves the new list's own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied too, so the new list reports the service's state.
        newPlaylist.playbackState = audioService.getState();
      }
      // The new playlist always replaces the service's list here, and startIndex 0 makes track
      // indexes refer to this playlist.
      audioService.setPlaylist(newPlaylist);
      // Track indexes in later play intents refer to this playlist.
      audioService.startIndex = 0;
    }
  }

  /**
   * Decodes a context item: the item id is the row position and the group the action, as built in
   * onCreateItemContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean isHandled = true;

    // The row position comes from the item id.
    final int index = item.getItemId();
    if (index != -1) {
      // The group picks the action.
      final int group = item.getGroupId();
      switch (group) {
        // Group 6 fetches and shows track info.
        case 6:
          // Without a playlist nothing happens.
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // Set before showDialog because onPrepareDialog(3) reads it to start the fetch.
              pendingInfoItem = audioItem;
              // The progress dialog starts the fetch when it is prepared.
              showDialog(3); // shows "Getting track info" dialog
            }
          }
          break;

        // Groups 1, 2 and 3 pass their number on as the request code for ringtone, notification
        // and alarm.
        case 1:
          // Each is ignored when its feature is switched off.
          if (ringtoneEnabled) {
            // With settings access already granted, the storage permission is the next step.
            if (canWriteSettings()) {
              // The settings permission comes first; storage permission is handled afterwards in
              // requestStoragePermission.
              requestStoragePermission(1, index);
            } else {
              // Without settings access, the settings screen is offered first; onActivityResult
              // then continues with storage.
              requestWriteSettingsPermission(1, index);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;

        // Group 4 shares the text built for the row's item.
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (this.playlist != null) {
              final AudioItem audioItem = this.playlist.getItem(index);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                // An empty text falls back to naming the app.
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Group 11 downloads the item and plays it when the download is done, by giving the cache
        // service a pending play intent.
        case 11:
          // Download the item, then play it.
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // A fresh request code for the trigger keeps this pending intent from matching
              // earlier ones.
              final int triggerId = IdGenerator.next();

              // The current playlist is captured for the play intent.
              final Playlist passPlaylist = playlist;
              final String passTitle = audioItem.title;
              // The play intent carries the row index, player type 0, playlist id, manager action
              // prefix and title.
              final Intent passIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, this, AudioService.class);
              passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", index);
              passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
              // The playlist id is added only when a list exists.
              if (passPlaylist != null) {
                passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_ID", passPlaylist.id);
              }
              // The manager prefix goes with the intent.
              passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio554688_PlaylistManager.getActionPrefix());
              if (passTitle != null && !passTitle.isEmpty()) {
                passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TITLE", passTitle);
              }

              // A load intent for the saved JSON file travels with the play intent.
              final Intent loadIntent = Audio554688_PlaylistManager.createLoadIntent(this, "Audio554688_playlist.json");
              // It gets its own fresh request code so it stays distinct from the trigger.
              passIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              // Flags 0 are used for the pending intent.
              final PendingIntent pendingIntent =
                      PendingIntent.getService(this, triggerId, passIntent, 0);
              // A null pending intent means the download is not started and an error toast is
              // shown.
              if (pendingIntent != null) {
                // A bound cache service downloads directly with the pending intent.
                if (audioCacheService != null) {
                  // The two boolean arguments are false and true.
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  // Unbound, the download is requested by intent with autoplay on.
                  final Intent intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
                  // Start the player once the file is cached.
                  intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", true);
                  // The pending play intent goes with the download request.
                  intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
              } else {
                // Shown when the pending intent could not be created.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Group 12 downloads without playing.
        case 12:
          // Download the item without playing it.
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // An unbound cache service gets an intent with autoplay off.
              if (audioCacheService == null) {
                final Intent intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                // A bound service downloads the item directly.
                audioCacheService.downloadItem(audioItem.uri);
              }
            }
          }
          break;

        // Group 13 cancels a download.
        case 13:
          // It needs a bound cache service; without one nothing happens.
          if (this.playlist != null && this.audioCacheService != null) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
          playTrackAt(index);
          break;

        // Group 16 pauses only the current track of this list in the service.
        case 16:
          // Pause the item if it's the current track.
          if (this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
            this.playlist.isCurrentIndex(index)) {

            this.audioService.startIndex = 0; // make sure we're using the playlist track index
            this.audioService.setAutoStart(false);

            // The pause goes through the service's action intent.
            final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
          break;

        // Group 17 stops only the current track of this list in the service.
        case 17:
          // Stop the item if it's the current track.
          if (this.audioService != null &&
            this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
            this.playlist.isCurrentIndex(index)) {

            this.audioService.startIndex = 0; // make sure we're using the playlist track index
            this.audioService.setAutoStart(false);

            final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
          break;

        // Group 18 rewinds: the current track seeks to 0, and the cache's stored value for the
        // item is reset to 0.
        case 18:
          // Rewind the item to its start.
          if (this.audioService != null &&
            this.playlist != null) {
            // Rows are redrawn only if something changed.
            boolean updateList = false;

            // For the current track of this list both the playback position and the stored value
            // are reset.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
              this.audioService.startIndex = 0; // make sure we're using the playlist track index
              this.audioService.setAutoStart(false);
              // Seeks the playing track to its start.
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                // Needs the cache service; otherwise only the seek happens.
                this.audioCacheService.setItemInt(this.playlist.getItemKey(index), 0);
              }
              updateList = true;
            } else if (this.audioCacheService != null) {
              // For any other row only the stored value is reset.
              this.audioCacheService.setItemInt(this.playlist.getItemKey(index), 0);
              updateList = true;
            }
            // The rows are redrawn after a change.
            if (updateList) {
              final RecyclerView.Adapter a = this.recyclerView.getAdapter();
              if (a != null) {
                a.notifyDataSetChanged();
              }
            }
          }
          break;

        // Group 19 deletes the cached file.
        case 19:
          // Delete the cached file of the item.
          if (this.playlist != null) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              // An unbound cache service is reached by intent; a bound one is called directly.
              if (this.audioCacheService == null) {
                final Intent intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
              } else {
                this.audioCacheService.deleteCache(audioItem.uri);
              }
            }
          }
          break;

        // Unknown groups go to the base class.
        default:
          isHandled = super.onContextItemSelected(item);
          break;
      }
    } else {
      // An item id of -1 is not a row, so it goes to the base class.
      isHandled = super.onContextItemSelected(item);
    }

    return isHandled;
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
   * Applies manager results: a loaded or expanded list replaces this screen's list, a not-loaded
   * result starts expansion, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Loaded lists are also saved, which expanded lists are not.
      final boolean loaded = "com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action);
      // Whether the service should receive the new list directly.
      boolean updateService = true;
      // The loaded list replaces the current one only if the manager has one.
      if (loaded) {
        // A missing service, or one holding another list, is not given the new list; this also
        // keeps the direct calls below from running without a service.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // Modes are read before the list changes, so the stored modes override the loaded list's
        // own modes.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The list comes from the manager's static getter.
        final Playlist loadedPlaylist = Audio554688_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list becomes this screen's list.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track is carried over before the view refresh.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // The list with its modes is written back through the manager.
          savePlaylist();
          // The list is handed to the service only when allowed above.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // The controls reflect the new list.
          updateControls();
          // A paused service on this list makes the elapsed time blink.
          if (audioService != null && isServicePlayingCurrent()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        // Nothing else is done for a loaded list.
        return;
      }
      // No saved list is available, so the list is expanded instead.
      if ("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expansion shows the spinner until the expanded broadcast.
        expandPlaylist();
        return;
      }
      // Expanded lists replace the current one like loaded lists, without saving.
      if ("com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The same rule decides whether the service gets the list.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist expandedPlaylist = Audio554688_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The service's current track is carried over.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          // Handed to the service only when allowed.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when no list came back.
        hideRefreshAction();
        return;
      }
      // A saved result does nothing; only errors are handled below.
      if (!"com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String status = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies playback broadcasts to the controls, but only while the service holds this list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts about other lists are ignored entirely.
      if (!isServicePlayingCurrent()) {
        return;
      }
      // The state extra holds a PlaybackState name.
      if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
        final String state = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.STATE");
        // The name is mapped back to the enum.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title and pause button, stops blinking and zeroes the bar.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets the bar, shows play and clears the title unless it already shows
          // no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A no_track title is kept.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;

          // Playing re-syncs all controls, which also restarts the progress updates.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows play and makes the elapsed time blink.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // Rows are redrawn after any state change.
        final RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
        return;
      }
      // Position updates move the bar and elapsed time.
      if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra gives 0.
          final int position = intent.getIntExtra("com.obdeno.badbunny.ozuna.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
          return;
        }
        return;
      }
      // Now-playing text updates the title.
      if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows no_track.
        if (text != null && text.length() != 0) {
          // A stopped service blanks the title unless it shows no_track.
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          // The no_track string replaces an empty text.
          text = getString(R.string.no_track);
        }
        setTrackTitleText(text);
        return;
      }
      // Error broadcasts show their message as the title.
      if (!"com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED".equals(action)
              && "com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
        final String message = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitleText(message);
        }
      }
    }
  }

  /*
   * Brings the cache state of the playlist items up to date with the files on disk
   * and with the state of the audio service.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    /**
     * The screen being synced, set before execute; the task reads its playlist and both services.
     */
    Audio554688 owner;

    /**
     * Reconciles each item's cache entry with the files on disk and, when the service is bound,
     * with playback; returns whether any row needs redrawing.
     */
    @Override
    protected final Boolean doInBackground(final Object... ignored) {
      final Playlist currentPlaylist = owner.playlist;
      boolean doNotify = false;

      // Nothing is done without a list and a bound cache service.
      if (currentPlaylist != null && owner.audioCacheService != null) {
        // Both cache settings are read once for the whole loop.
        final boolean cachingEnabled = CachePreferences.isCacheEnabled();
        final boolean autoDownload = CachePreferences.isAutoDownload();
        // With the audio service bound, playback states are reconciled too; otherwise only pins
        // and downloads are.
        if (owner.audioService != null) {
          // Playing states are kept only for items of the list the service holds.
          final boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service holds another list, the comparison item is AudioItem.empty(), and
          // isPlayingItem is also gated by isSamePlaylist below.
          final AudioItem current = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          final int size = owner.playlist.size();
          doNotify = false;
          // The loop stops early once onStop cancels the task.
          for (int i = 0; i < size && !this.isCancelled(); i++) {
            final AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              // Marks the item the service is playing.
              final boolean isPlayingItem = item.isSameAs(current);
              // Only items known to the cache are reconciled here.
              if (owner.audioCacheService.hasItem(url)) {
                final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                // A pinned entry loses its pin when caching is off or its file is gone.
                if (cacheItem.pinned) {
                  // Both conditions must hold to keep the pin.
                  if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.key))) {
                    owner.audioCacheService.setItemFlag(url, false);
                    doNotify = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An unpinned downloaded entry is pinned when its file is available, and
                  // otherwise reset to READY.
                  if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.key)) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    // A missing file resets the item to READY.
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
                  }
                  doNotify = true;
                }

                // The state is read from the same cache item object fetched above.
                final CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are downloaded only when auto-download is on.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  // Live streams and non-downloadable items are never downloaded.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.downloadItem(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        && (!isSamePlaylist || !isPlayingItem)) {
                  // A playing or streaming state left on an item that is no longer playing is
                  // reset to STOPPED.
                  owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  doNotify = true;
                }
              }

              // The playing item's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isSamePlaylist && isPlayingItem) {
                final CacheItem.CacheState stateToSet;
                // Streaming playback gets STREAMING; otherwise PLAYING.
                if (owner.audioService.isPlaying()) {
                  stateToSet = owner.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                } else {
                  // A stopped service leaves the item's state as it is.
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  // Paused playback sets PAUSED.
                  stateToSet = CacheItem.CacheState.PAUSED;
                }
                // The item state is written and a redraw requested.
                owner.audioCacheService.setItemStatus(url, stateToSet);
                doNotify = true;
              }
            }
          }
        } else {
          // Without the audio service only pins and downloaded states are reconciled.
          final int size = owner.playlist.size();
          doNotify = false;
          // This loop also stops once the task is cancelled.
          for (int i = 0; i < size && !this.isCancelled(); i++) {
            final AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (owner.audioCacheService.hasItem(url)) {
                final CacheItem cacheItem = owner.audioCacheService.getItem(url);
                // A pin stays only while caching is on and the file exists.
                if (cacheItem.pinned) {
                  // A valid pin needs no change and no redraw.
                  if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.key)) {
                    continue;
                  }
                  // The pin is removed.
                  owner.audioCacheService.setItemFlag(url, false);
                } else {
                  // Only DOWNLOADED entries are checked here.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // Available files are pinned; missing ones are reset to READY.
                  if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.key)) {
                    owner.audioCacheService.setItemFlag(url, true);
                  } else {
                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.READY);
                  }
                }
                // Every change in this loop requests a redraw.
                doNotify = true;
              }
            }
          }
        }
      }

      // False when nothing changed or there was no list or cache service.
      return doNotify;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the rows on the UI thread when the background pass changed any cache state.
     */
    @Override
    protected final void onPostExecute(final Boolean doNotify) {
      // A cancelled task or a missing list view skips the redraw.
      if (!this.isCancelled() && doNotify && owner.recyclerView != null) {
        final RecyclerView.Adapter a = owner.recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged(); // refresh the indicators
        }
      }
    }
  }

}
