/*
 * Shows one playlist in a list and drives a background audio player and a download cache from it.
 * Playback requests go to the bound AudioService through direct calls and started intents, and its
 * state comes back as local broadcasts. The playlist is either built at once from array resources
 * or loaded and expanded by Audio554685_PlaylistManager, which answers through
 * PlaylistManagerReceiver. The playlist, audioService and the autoPlayTrack and refreshPending
 * flags are shared by the connection callback, the receivers and refreshAdapter, and whichever of
 * them first has both a playlist and a service consumes a pending auto-play. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them, so every
 * service-dependent path checks for null. The activity also sets a track as ringtone, notification
 * or alarm after two permission checks, shows a track info dialog filled by background tasks, and
 * syncs per-item cache states in CacheSyncTask.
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
 * The activity is its own click listener for the player buttons and is passed three times to
 * PlaylistAdapter, as context, item click listener and context menu listener, so row taps reach
 * onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio554685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Layout
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Looked up again by refreshPlayerUi and resetSeekBar and set to null in onStop, so every use
	 * checks it for null first.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached by setTrackTitle and cleared in playTrack and onStop, which forces a fresh lookup;
	 * refreshPlayerUi also treats a null value as a reason to reset the title from the service.
	 */
	private TextView titleView;
	
	// Visibility toggle of the current time view while blinking
	private boolean blinkVisible = false;
	
	// Theme color
	int themeColor = -1;
	
	/**
	 * Last text passed to setTrackTitle, kept even when no view was found; it is saved in the
	 * instance state and compared against the no_track string to decide when the title may be
	 * cleared or replaced.
	 */
	private String statusText;
	
	// Display rotation when the activity was created
	private int rotation = -1;
	
	// Misc
	private Toast toast = null;
	// Toolbar Colors
	private int toolbarColor;
	/**
	 * Replaced by applyThemeColors in onCreate and onToolbarSwatchReady; used as the SRC_IN tint
	 * of the player buttons and of the shuffle and repeat icons when their mode is on.
	 */
	private int activeColor = -536870913;
	/**
	 * Starts equal to activeColor in applyThemeColors and is then derived from it by
	 * ThemeUtils.getInactiveColor when the toolbar theme attribute resolves; it tints the shuffle
	 * and repeat icons when their mode is off.
	 */
	private int inactiveColor = -536870913;
	
	// Playlist
	private Playlist playlist;
	
	private static boolean firstLoad = true;
	
	// Flag that tells us that we need to start an animation on the refresh action when it's ready
	private boolean startProgressWhenReady;
	// Flag that tells us whether the refresh action is shown at all
	private boolean needRefreshAction;
	// Whether the playlist can be expanded by the playlist manager
	private boolean playlistExpandable;
	// Refresh menu item
	private MenuItem refreshMenuItem;
	
	// Track to play automatically, passed in the starting intent
	private int autoPlayTrack = -1;
	// The playlist needs refreshing because we're going to auto-play one of its songs.
	private boolean refreshPending;
	// We're getting info on a track
	AudioItem pendingItem;
	// Track info
	TrackInfoTask metadataTask;
	/**
	 * True while the track info dialog is up; its OK and cancel listeners clear it, and when it is
	 * restored as true onCreate loads the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the description view; read from the live view in onSaveInstanceState and
	 * applied in onPrepareDialog after the text is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
    /**
     * Read by isNewUrl: a live stream whose uri equals this value gets no metadata fetch and shows
     * empty metadata. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;

	// messing with ringtones, notifications, alarms
	private int pendingRequestCode = -1;
	/**
	 * Set together with pendingRequestCode by requestStoragePermission and
	 * requestWriteSettingsPermission, and both go back to -1 once the sound is set, the user
	 * declines, the dialog is cancelled or a permission result arrives.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * These three codes pick the sound type and also serve as the runtime permission request
	 * codes, so onRequestPermissionsResult can tell from the code alone which type to set.
	 */
	private static final int SET_RINGTONE = 1;
	private static final int SET_NOTIFICATION_SOUND = 2;
	private static final int SET_ALARM_SOUND = 3;

	// Player type with which to launch the Audio Service
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each of these flags gates both adding the matching context menu entry and acting on it when
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls only the share action in the options menu; false removes the item there.
	 */
	private boolean shareActionEnabled = true;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	/**
	 * Runs on every bind: it stores the service, redraws the player, lines up the service's
	 * playlist with ours and then runs any auto-play request that was waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
		    // The binder is cast to ServiceBinder and its weak-style reference is read with get(),
		    // so audioService can still be null and later code checks it.
		    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			// A service already paused on our playlist resumes the blinking of the current time
			// text.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			// Make sure audio service playlist matches our playlist.
			if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service without tracks simply receives our playlist; start offset 0 and
                // auto-start off mean nothing plays until a PLAY intent names a track.
                if (serviceList == null || serviceList.size() == 0) {
                    // The audio service has no playlist or an empty one -- pass ours to it.
                    audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
                    // When both lists are the same playlist, the activity and adapter adopt the
                    // service's instance so they share its current index and playback state; a
                    // different playlist in the service is left alone.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Share the audio service's playlist instance.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
						PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
						if (pa != null)
							pa.setPlaylist(serviceList);
					}
				}
				// A track requested through the starting intent takes precedence over a pending
				// refresh. Both flags are cleared so the play request fires only once per
				// connection, and as when the playlist is shown, only a stopped service or one
				// paused on another playlist is started.
				boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service stopped gives idle true; service paused on another playlist
				// gives true; paused on our playlist or playing anything gives false, so the
				// user's own playback is never taken over.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlistsEqual);
				if (autoPlayTrack >= 0) {
					// Play the specific track requested
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					if (idle)
						playTrack(0);
					refreshPending = false;
				}
			}
			// The getters read the saved preferences first, so the icons show the stored modes
			// rather than whatever the service list carries.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so
			// callers keep working on the old object.
			serviceBound = false;
		}
	};

	// Keep track of whether we're bound to the service.
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart cannot bind again before the connection callback
	 * arrives; onStop unbinds when either flag is set.
	 */
	private boolean bindRequested = false;

	// Reference to audio cache service
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache connection callback and onStop or a disconnect; onStop unbinds only
	 * when it is set.
	 */
	private boolean cacheBound;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
            // The general cache file is selected first and the playlist-specific file merged into
            // it second, so CacheSyncTask, started right after, sees the entries of both.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge the playlist-specific cache file
            audioCacheService.loadAndMerge("Audio554685_cache.dat");
			// A new task is made for each connection because an AsyncTask runs once; onStop
			// cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio554685.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The pending request belongs to the lost connection, so it is dropped with it.
			pendingRequest = null;
		}
	};

	private AudioCacheApi pendingRequest;

	// Keep track of the Audio Service with which we've started
	private AudioService audioService;
	
	// Receive broadcasts from services we've send intents to
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private CacheSyncTask cacheTask;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo
	 * uses it to move results from background tasks onto the UI.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second through seekBar.postDelayed while it reports playing, and
	 * stops rescheduling itself as soon as playback stops or there is no service or seek bar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			
			if (seekBar != null) {
				// A position of -1 means the service has no position; the text then reads 0:00.
				int position = audioService.getPosition();
	
				// update seekbar
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
	
				// repeat progress update after 1 second if still playing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio554685_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Results of this LOAD request come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
	 * to PlaylistManagerReceiver; a maxAgeMillis of 0 is passed when track info is in progress.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Create intent to start service to load the saved playlist
		Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.action.LOAD", null,  this,  Audio554685_PlaylistManager.class);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554685_playlist.json");
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// Start the service.
		startService(intent);
	}

	/**
	 * Sets up views, restores saved state, reads an auto-play request from the intent and then
	 * either builds the playlist at once or asks the playlist manager for it, unless the manager
	 * is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart, which registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio554685_activity_title);
	
		// Inflate the music controls stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than giving it
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		{	// Initialize RecyclerView.
			// The layout must contain this view; it is used without a null check right below.
			recyclerView = (RecyclerView) findViewById(R.id.recycler);

			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		// -1 marks an unread theme color; the value is used later for the app name in default
		// share texts.
		if (themeColor == -1)
			themeColor = AppSettings.getThemeColor(this);

		// Restore our display and view states
		boolean gettingTrackInfo;
		// A fresh start leaves all track info fields null and gettingTrackInfo false.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a track info fetch was running when the activity went
			// away, which counts as getting track info below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title text is put back before any service state is known; refreshPlayerUi
			// may replace it later.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		
		// Does this activity's intent ask to auto-start playing a song?
		Intent i = getIntent();
		if (i != null) {
            // Missing extra gives -1, meaning no auto-play request.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		}
		
		refreshPending = false;
		if (!Audio554685_PlaylistManager.isLoadingOrExpanding(this)) {
			// Example: on a fresh start the saved playlist may be up to DateUtils.DAY_IN_MILLIS
			// (86,400,000 ms) old; with track info showing or being fetched the age limit is 0.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio554685_track_types, R.array.Audio554685_track_files);
			if (playlistExpandable) {
				// Expandable playlists get a refresh button in the action bar.
				needRefreshAction = true;
                // Allow a saved playlist up to 24 hours old unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist from the array resources.
				Playlist.Expander expander = new Playlist.Expander(this);
				// The same key and expansion settings are used in openPlaylistExpander, so both
				// ways of building yield the same playlist identity.
				expander.key = "Audio554685/playlist_2";
                expander.fromResources(this, R.array.Audio554685_track_files, R.array.Audio554685_track_titles, R.array.Audio554685_track_descriptions, R.array.Audio554685_track_types);
				expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// A restored instance already has these flags from its saved state; a fresh one
			// recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio554685_track_types,
						R.array.Audio554685_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Expansion already running restores the spinner; if the menu item is not made yet,
			// startRefreshAnimation records the request for onCreateOptionsMenu.
			if (Audio554685_PlaylistManager.isExpanding(this)) {
				// We're already expanding, so show the progress icon.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
				
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The rotation is read once, when the activity is created.
		Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// Apply theme colors from resource file.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps a late callback from showing a dialog on a destroyed
		// activity; the service reference is dropped too.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Comes back from the system settings screen opened by requestWriteSettingsPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the user granted the
		// setting, the stored request resumes. Otherwise it is dropped.
		if (requestCode == 50) {
			// Returning from the "Modify system settings" screen
			if (canWriteSettings()) {
				// Both pending values must still be set; requestStoragePermission then checks the
				// storage permission and either asks for it or sets the sound at once.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}		

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
				
		// Stored only while a fetch is pending; onCreate treats its presence as track info being
		// fetched.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog shows, read from its live scroll view;
		// otherwise onCreate falls back to 0.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Save the last text for our title so we can restore it in the future.
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Removes disabled actions, keeps the refresh item only for expandable playlists and
        // starts any spinner requested before the item existed.
        MenuInflater inflater = getMenuInflater();
        // Inflate the options menu defined in XML
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// See if the share item is enabled.
		if (!shareActionEnabled) 
			menu.removeItem(R.id.share);
		else {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		// The refresh action exists only for expandable playlists.
        if (needRefreshAction) {
			// Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the animation that was requested before the menu item existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Respond to user selecting options menu item
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items this method does not mark handled are passed on to the superclass.
		boolean handled = false;
		
		switch (item.getItemId()) {
			// This activity keeps no jump-to-track action, so the item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The list position is saved first so restoreScrollPosition, run when the expanded
			// playlist arrives, returns to the same rows.
			case R.id.refresh:
				// The user wants to refresh the playlist
				saveListState();
				openPlaylistExpander();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String message = "";
				
				// The share text comes from the service's current track first, then from our
				// playlist's current item, and finally falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					// Use current song playing in service
					String title = audioService.getNowPlayingText();
					// The placeholder shown when nothing plays is not shared as a title.
					if (title != null && title.length() > 0 &&
							!title.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, title);
					}
	    			// Include the URI of remote items in the share text.
	    			AudioItem currentItem = audioService.getCurrentItem();
	    	        if (currentItem != null && currentItem.isRemote()) {
	        			if (message.length() > 0) {
	            			message += " ";
	        			}
	        			message += currentItem.uri;
		    		}					
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Use the current item of our own playlist.
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildShareText(currentItem);
				}
				// Did we get a message?  If not, use the default shared message.
				if (message.length() == 0)
	                message = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
				// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				// Stop playing the audio
				if (audioService != null) {
					// The stop action string comes from the service itself, so the intent matches
					// whatever actions that service class handles.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);				
				}
				handled = true;
				break;
			default:
	    		break;
		}
		
		// Other menu items, leave to super.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ticks the shuffle and repeat submenu items that match the stored modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the sub-menu item for the appropriate shuffle state.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                // Example: stored SEQUENTIAL ticks shuffle_mode_off; SHUFFLE, or any other value,
                // ticks shuffle_mode_on.
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the sub-menu item for the appropriate repeat state.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        // OFF and any unknown mode both tick repeat_mode_off.
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
				int resId;

                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
					item.setChecked(true);
                }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handle user tapping on a row
	@Override
    public void onItemClick(int position) {
    	// Negative positions, as when the adapter reports no valid row, are ignored.
    	if (position < 0)
    	    return;
    
    	// start new playback
        playTrack(position);
	}
	
	/**
	 * Starts the track at the given playlist position; without an adapter item or a bound service
	 * only our playlist's current index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null)
            playlist.setCurrentIndex(position);
		
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist, so the two must be in step for
		// the index to match.
		AudioItem item  = pa != null ? pa.getItem(position) : null;
		if (item != null && audioService != null) {
			// Hand our playlist to the audio service and start the selected track.
			audioService.setPlaylist(playlist);
			// A start offset of 0 makes TRACK_INDEX an index of the playlist, and START will not
			// play the current track on its own.
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
		    // TRACK_INDEX is read as an index into the playlist just handed over, because the
		    // start offset was set to 0.
		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", position);
		    startService(intent);
			// Forces setTrackTitle to look up the title view again on its next call.
			titleView = null;
			// Bind to AudioService if necessary
			if (!serviceBound) {
			    // Binding with the same PLAY intent brings the service up; onServiceConnected then
			    // redraws the player, so refreshPlayerUi is only called directly when already
			    // bound.
			    bindRequested = true;
			    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	/**
	 * requestCode is one of SET_RINGTONE, SET_NOTIFICATION_SOUND or SET_ALARM_SOUND. trackIndex is
	 * the playlist position of the chosen row. Both are kept until the
	 * permission result arrives.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stored before any dialog or request, because the dialog callbacks and
		// onRequestPermissionsResult read these fields instead of the arguments.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// When the permission is already held, the else branch sets the sound at once and clears
		// the pending values.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// If the system says a rationale is due, the user is asked first; a yes requests the
			// permission with the pending code, a no or cancel clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed, then request it if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio554685.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The request code doubles as the sound type, and onRequestPermissionsResult decodes
			// it.
			ActivityCompat
					.requestPermissions(
							this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							requestCode);
			return;		
		} else {
			// An unknown request code sets nothing and only clears the pending values.
			switch (requestCode) {		
				case SET_ALARM_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				case SET_NOTIFICATION_SOUND:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_RINGTONE:
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
			}			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * An empty grantResults array, as when the permission request is interrupted, is treated as
	 * denied; the pending values are cleared whatever the outcome, even for codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream and, for ringtones only, the device has a phone; each failure shows its
	 * own toast.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// Get the selected item from the playlist
			AudioItem ai = null;
            if (playlist.isValidIndex(position)) {
                ai = playlist.getItem(position);
            }
			if (ai != null) {
				// Don't try to set a ringtone for a live stream
				if (ai.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
				}
				else {
					// Don't try to set a ringtone when there is no phone to receive them.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						// Notification and alarm sounds are still allowed on a device without a
						// phone.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start the service that sets the sound.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
					// The service gets the item, the playlist's folder and the sound type; its
					// outcome comes back as RINGTONE_SET or ERROR broadcasts to
					// SetRingtoneReceiver.
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The group id of each entry names the action and the item id holds the row position, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Invalid positions produce an empty menu, so nothing can be selected for them.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info item
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone, matching the check in setRingtone.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Dispatches on the group id set when the menu was built; the item id is the playlist position
	 * the action applies to.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		
		// The item id holds the playlist position
		int position = item.getItemId();
		// An item id of -1 carries no position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId()) {		
			case 1:  // Ringtone
				// On API 23 and later, write-settings access is asked for first; once it is
				// granted the storage permission check follows, and only then is the sound set.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE, position);
					}
				}
				break;
			case 2:  // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:  // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND, position);
					}
				}
				break;
			case 4:	// Share item
				if (shareMenuEnabled) {
					String message = "";
					intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							// Build the share text
							message = buildShareText(ai);
							if (message.length() == 0) {
				                message = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			// pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
			// start the fetch.
			case 6: {	// Track Info
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						pendingItem = ai;
						showDialog(3);
					}
				}
				break;
			}
			// Download the item and play it when done.
			case 11:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable()) {
						if (!ai.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent distinct from others
							// built for the same service with an equal intent.
							int requestCode = IdGenerator.next();
							String title = ai.title;
							// Intent that plays the item once it is cached.
							Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, this, AudioService.class);
							// The play intent names the playlist by id and index, so it can start
							// the track after the download without this activity.
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio554685_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TITLE", title);
							}
							// Intent to load the playlist.
							Intent loadIntent = Audio554685_PlaylistManager.createLoadIntent(this, "Audio554685_playlist.json");
							// The load request travels inside the play intent as its own
							// PendingIntent, with its own fresh request code.
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// A bound cache service is called directly; otherwise the service
								// is started with a DOWNLOAD intent that carries the play request
								// as AUTOPLAY_INTENT.
								if (audioCacheService != null) {
									audioCacheService.download(ai.uri, false, true, pendingPlayIntent);
								}
								else {
									// Ask the cache service to download and then play the item.
									Intent downloadIntent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", ai.uri);
									downloadIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Downloads without playing; live streams and non-downloadable items are skipped.
			case 12:	// Cache item
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null && ai.isDownloadable()) {
						if (!ai.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(ai.uri);
							} else {
								intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", ai.uri);
								// Don't autoplay it once it finishes downloading
								intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				break;
			// Both play groups start the row the same way a tap does.
			case 14:		// Play item
			case 15:		// Play item
				playTrack(position);
				break;
			// Pause, stop and reset act on the service only when it holds our playlist and this
			// row is its current track, so a long press on another row cannot pause the wrong
			// song.
			case 16:	// Pause item
				if (audioService != null && playlist != null) {
					boolean executeCommand = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (executeCommand) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:	// Stop item
				if (audioService != null && playlist != null) {
					boolean executeCommand = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (executeCommand) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track the service seeks to 0 and the stored per-item value is
			// zeroed; for any other row only the stored value is zeroed, and only with a bound
			// cache service.
			case 18:	// Reset progress.
				if (audioService != null && playlist != null) {
					boolean executeCommand = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updateAdapter = false;
					if (executeCommand) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getItemKey(position), 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getItemKey(position), 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						// Force update of list.
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Without a bound cache service a DELETE intent starts it; otherwise it deletes
			// directly.
			case 19:	// Delete cached file
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", ai.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCache(ai.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		// Every listed group counts as handled, even when its checks led to no action.
		return true;
	}
	
	/**
	 * Builds the text inside the listening_to string from the item's title, details and, for
	 * remote items, its uri.
	 */
	private String buildShareText(AudioItem item) {
		// Build the share text
		String message = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Example: title "Song", album "Live", artist "Band" gives "Song (Live,
					// Band)"; title "Song" with only an artist gives "Song (Band)"; with no
					// details it is just "Song".
					message = item.title + " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				} else {
					message = item.title;
				}
				// Include the URI of remote items
				if (item.isRemote()) {
					// A space separates the uri from the title text before it.
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				// Items without a title fall back to their uri alone; with neither, the formatted
				// string gets an empty argument.
				message = item.uri;
			}
		}
		return getString(R.string.listening_to, message);		
	}

	//////////////////////////////////////////////////////
	//
	// Track info
	//
	//////////////////////////////////////////////////////
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		// Clear pending info
        metadataTask = null;
        // Cleared before posting so a save in between records no pending fetch, and the progress
        // dialog's cancel finds no task to stop.
        pendingItem = null;
		// Show it on the main UI thread
		if (handler != null) {
			// Called from background task callbacks, so all field and dialog work is posted to the
			// main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog drops the progress dialog completely, so the next showDialog(3)
					// builds it anew.
					removeDialog(3);
					String title;
					String extra;
					// Do we have any station metadata to display?
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						// Station metadata is laid out one field per line using the platform's
						// line separator.
						String lineSeparator = System.getProperty("line.separator");
						// Build title string to display
						if (trackMetadata.getSongTitle().length() > 0) {
							// The station title and the song title are separated by a blank line.
							title = item.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
						} else {
							title = item.title;
						}
						// Build shoutcast string to display
						extra = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						// Example: 12 current and 9 unique listeners fill the two arguments of
						// metadata_current_listeners on one line.
						extra += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator;
						extra += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator;
						extra += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator;
						extra += getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					} else {
						// Without station metadata only the item title and description are shown.
						title = item.title;
						extra = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = extra;
					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// The flag is set before showDialog(2) because onPrepareDialog fills the
					// fields only when it is true.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/** Clears the finished track-info task, so the progress dialog's cancel has nothing to stop. */
	void clearTrackInfoTask() {
		metadataTask = null;
	}

	/** Clears the pending item, so the saved state asks for no new fetch. */
	void clearPendingItem() {
		pendingItem = null;
	}

	/** Resets the track info scroll offset, so the new track's text opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE only retints the current drawable; the other modes also reset the drawable to the
	 * shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					//noinspection deprecation
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					//noinspection deprecation
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatImage != null) {
			switch (mode) {
				case ALL_TRACKS:
					//noinspection deprecation
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				// Single-track repeat uses its own drawable; all-tracks and off share the plain
				// repeat icon and differ in tint.
				case ONE_TRACK:
					//noinspection deprecation
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					//noinspection deprecation
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					//noinspection deprecation
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Set repeat mode for song or entire playlist and show toast that mode was changed.
    private void setRepeatMode(final Playlist.RepeatMode mode, String text) {
		// Applies the mode to the service, our playlist, the icon and the stored preference, which
		// getRepeatMode reads back first.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Set the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes at once, so an immediate getRepeatMode already sees the new value.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();			
			}
		}
		// Show the text announcement if applicable
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	// Set shuffle mode for the playlists and show toast that mode was changed.
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// Set the shuffle values on the playlist
		if (playlist != null) {
			// Shuffling happens only when switching on; switching to SEQUENTIAL only changes the
			// mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// Set the service's playlist shuffle mode as well
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		// The service's list gets the same mode; when it is shared with ours the hasSameOrder
		// check below keeps it from being shuffled a second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service's playlist unless it's the one shuffled above
            boolean differentPlaylists = true;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
                    differentPlaylists = !servicePlaylist.hasSameOrder(this.playlist);
				}
				if (differentPlaylists) {
					servicePlaylist.shuffle();
				}
			}
		}			
		// Update the icon
		updateShuffleIcon(mode);
		// Set the preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the key readShuffleModePreference reads.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();			
			}
		}
		// Show the text announcement if applicable
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Yes and no share one listener, which tells them apart by the which argument; dismissing by
	 * back or outside touch reaches cancelListener instead.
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
	
    /**
     * Show the play or pause icon based on whether the current track is playing or not.
     * 
     * @param playing
     *            Whether to show the pause icon or not.
     */
	private void updatePlayPauseButtons(boolean playing) {
		// Only show the pause icon if the audio service plays our playlist.
		if (playing && isPlayingCurrentPlaylist())
			playing = true;
		else
			playing = false;
		
		// Update the playButton
		if (playButton == null) {
			// Views are looked up lazily in case this runs before onCreate found them.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		// Update the pauseButton
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	// Check if the given URL differs from the URL of the last failed metadata fetch
	private boolean isNewUrl(String url) {
		// A null uri counts as not new, so such a live stream shows empty metadata without a
		// fetch.
		return (url != null && !url.equals(lastFailedUrl));
	}
	
	/**
	 * Stores the pending request, then asks the user; a yes opens the system write-settings screen
	 * for this package and onActivityResult continues the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Explain why the permission is needed, then open the settings screen if the user agrees
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				 new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog,
							 int which) {
						 switch(which) {
							 case DialogInterface.BUTTON_POSITIVE: {
								 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								 // The package URI makes the settings screen open directly on this
								 // app's entry.
								 intent.setData(Uri.parse("package:com.obdeno.badbunny.ozuna"));
								 startActivityForResult(intent, 50);
								 break;
							 }
							 case DialogInterface.BUTTON_NEGATIVE:
							 default:
								 pendingRequestCode = -1;
								 pendingTrackIndex = -1;
								 break;
						 }
					 }
				 }, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * One Toast instance is reused, so quick repeated toggles replace the text instead of queuing
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 means the color comes from the toolbar theme's text color; if that theme attribute
		// does not resolve, activeColor keeps its previous value.
		if (color == -1) {
			final int tbtIdentifier = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbtIdentifier != 0) {
		        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, tbtIdentifier));
			}
		}
		else {
			activeColor = color;
		}
		
		inactiveColor = activeColor;
		// The theme is looked up again here so the inactive color is also derived when an explicit
		// color was passed.
		final int tbtIdentifier = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbtIdentifier != 0) {
	        Context themeContext = ThemeUtils.getThemeContext(this, tbtIdentifier);
			inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
		}

		// Layout items in main activity
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
		// retint them once the modes are known.
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Gets the toolbar's color pair; a swatch of -1 leaves the controls' background unchanged, and
	 * the text color goes to applyThemeColors, where -1 again means the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	// Receives results from the set ringtone service
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the two result actions of SetRingtoneService.
		 */
		@Override
		public void onReceive(Context context, Intent intent)	{
			String action = intent.getAction();
			
			if ("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}
	
	/**
	 * Callers pass only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Aligns the audio service with a newly received playlist, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds another instance that is not the same playlist as the new one, the
		// method returns without handing the new one over, so that playlist stays untouched.
		// Otherwise the new playlist inherits the service's current track and playback state
		// before it replaces the service's playlist.
		if (audioService != null && newPlaylist != null) {
			// Without a service playlist the new one is handed over directly, with no index or
			// state sync.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// When the service already holds this very instance, only the playback state is
				// copied.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service's list has index 3 but its item there is not the
					// service's current item; the current item is then looked up in the new list,
					// first as an item and then by uri.
					int syncIndex = servicePlaylist.getCurrentIndex();
					if (syncIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(syncIndex), audioService.getCurrentItem())) {
						// Look for the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							syncIndex = newPlaylist.indexOf(currentItem);
							// The uri lookup finds the track even when the new list holds a
							// different item object for it.
							if (syncIndex == -1)
								syncIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							syncIndex = -1;
						}
					}
					// An index not found, -1, leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(syncIndex)) {
						newPlaylist.setCurrentIndex(syncIndex);
					}
				}
				// The new list takes over the service's play state so the rows show the real
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
		
	// Receives results from the playlist manager service
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Replaces the playlist when a load or expansion finishes, restarts expansion when loading
		 * failed, and stops the spinner on an expansion error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the audio service uses no playlist or the same one as we do
                boolean playlistsEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The compare above uses the old playlist, before it is replaced below; a null
				// service gives false.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is taken from the manager's static current playlist, not from
				// the broadcast.
				Playlist gottenPlaylist = Audio554685_PlaylistManager.getCurrentPlaylist();
				if (gottenPlaylist != null) {
                    playlist = gottenPlaylist;
					// The loaded list gets the modes now stored in the preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before refreshAdapter so the adapter sees the service's
					// current track in the new list.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load branch writes the playlist back; after expansion the manager
					// saves it itself, because openPlaylistExpander asks it to.
					savePlaylist();
					// A service that had no list or the old version of ours gets the new instance
					// even when syncServicePlaylist returned early.
					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved playlist the list is rebuilt by expanding the resources.
				openPlaylistExpander();
			} else if ("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, followed by hiding the spinner even if no
                // playlist arrived.
                boolean playlistsEqual = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist gottenPlaylist = Audio554685_PlaylistManager.getCurrentPlaylist();
				if (gottenPlaylist != null) {
                    playlist = gottenPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistsEqual) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Get rid of the progress indicator.
				stopRefreshAnimation();
            } else if (!"com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            		&& "com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING stops the spinner; other statuses are ignored.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
					switch (statusCode) {
						case ERROR_EXPANDING:
		                    // Get rid of the progress indicator.
		    				stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Declared for cache service broadcasts; onStart registers no instance of it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Receives state broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Each action returns after its handling, so one broadcast updates one part of the player.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All broadcasts are dropped unless the service plays our playlist, so another list's
			// playback never changes this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.STATE");
				// The state extra must be a PlaybackState name; valueOf throws for a missing or
				// unknown one.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the pause button already shows and the time restarts at
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The title is blanked unless it already shows the placeholder text.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole player so the duration and progress polling
					// start again.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and blinks the current time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obdeno.badbunny.ozuna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}
			// Empty text becomes the placeholder; new text is blanked while the service is stopped
			// and the title shows something other than the placeholder.
			if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Error messages replace the title text; TRACK_CHANGED falls through this check and
			// changes nothing.
			if (!"com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Records the text in statusText even when no view is found, so it can be saved and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	/**
	 * The current time view is looked up once and kept; the blink runnable and stopBlink rely on
	 * this field.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Zeroes both the bar and the time text in one step.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The manager's current playlist is seeded with an empty playlist built with the same key and
	 * settings as in onCreate; the resource ids in the intent tell the manager what to expand into
	 * it.
	 */
	private void openPlaylistExpander() {
		// Create intent to start service to expand the playlist
		Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.action.EXPAND", null,  getApplicationContext(), Audio554685_PlaylistManager.class);
		Playlist.Expander expander = new Playlist.Expander(this);
		expander.key = "Audio554685/playlist_2";
		expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio554685_PlaylistManager.setCurrentPlaylist(expander.build());
		// The track arrays go by resource id, so the manager reads them itself.
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554685_track_files);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554685_track_titles);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554685_track_descriptions);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554685_track_types);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554685_playlist.json");
        // Save the playlist after this expansion completes.
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start the service.
		startService(intent);
		// Show the progress animation while expanding
		startRefreshAnimation();
	}

	/**
	 * The SAVE intent carries only the file name; the manager saves its static current playlist,
	 * which is set to ours first.
	 */
	private void savePlaylist() {
		// Create intent to start service to save the playlist
		Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.action.SAVE", null,  this,  Audio554685_PlaylistManager.class);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio554685_playlist.json");
		Audio554685_PlaylistManager.setCurrentPlaylist(playlist);
		// Start the service.
		startService(intent);
	}

	// Start the refresh animation
	private void startRefreshAnimation() {
		// Without a menu item, remember to start the animation once it exists.
		boolean restartWhenReady = false;
		// With the menu item present its action view becomes the progress layout at once.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			restartWhenReady = true;
		}
		// Also saved in the instance state, so a spinner requested before a rotation is shown
		// again.
		startProgressWhenReady = restartWhenReady;
	}
	
	// Stop the refresh animation
	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu starts no
		// spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Attaches or updates the adapter, restores the list position and then runs any auto-play that
	 * was waiting for the playlist.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		
		// See if we need to set up a new adapter
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap its playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554685));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		
		// Restore scroll position
		restoreScrollPosition();
		
		// Auto-play a pending track once the playlist is ready.
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: a requested track plays only when the service is
			// stopped or paused on another playlist, and the request is consumed either way.
			if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
                // A pending refresh starts from the first track under the same idle rule.
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
					playTrack(0);
				}
			} else {
				// With neither request pending nothing more happens.
				return;
			}
			refreshPending = false;
		}
	}
		
	/**
	 * Shared by all instances; it holds the REPEAT_MODE and PLAYLIST_MODE keys, while list state
	 * goes to the activity's own preferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obdeno.badbunny.ozuna.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; the playlist, the service and OFF are consulted only when
	 * readRepeatModePreference returns null, which happens only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatModePreference();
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
		Playlist.ShuffleMode mode = readShuffleModePreference();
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

	private Playlist.RepeatMode readRepeatModePreference() {
		SharedPreferences prefs = getPrefs();
		// An unset key yields OFF; a stored value is always a mode name written by setRepeatMode.
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * An unset key yields SEQUENTIAL, so a fresh install starts without shuffle.
	 */
	private Playlist.ShuffleMode readShuffleModePreference() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	// Blinks the current time view while playback is paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick flips the current time view between visible and invisible; stopBlink makes it
		// visible again.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// The flag flips after being applied, so consecutive ticks alternate.
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Scrolls to the row saved by saveListState, or to the first row when nothing is stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			// Restore list position (by default show first song)
			int listIndex = settings.getInt("listIndex", 0);
			// Runs from refreshAdapter after each playlist change, not only at start.
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's play state and current index, in the
	 * activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// Get first visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty or not yet laid out list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// Save list position
					editor.putInt("listIndex", listIndex);
					// Save state of music player
					if (playlist != null) {
						// The play state is stored by enum name.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Commit all changes
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Gate for most player updates: true only with a service and a playlist that is the same as
	 * the service's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Before API 23 apps could change system settings without asking, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
			retVal = Settings.System.canWrite(this);
    	}
		else {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Without a TelephonyManager the device is assumed to have a phone.
	 */
	private boolean hasPhoneService() {
		boolean retVal = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			retVal = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return retVal;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// Whether the cached file at the given path exists
	private boolean isCachedFileAvailable(String path) {
		// The path is a cache key, turned into a file path by the cache service before the
		// existence check.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Non-expandable playlists need nothing here, because they were built from resources in
	 * onCreate.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus history = Audio554685_PlaylistManager.readStatus(this);
			// After an expansion the expander runs again; after a save the saved playlist is
			// loaded; any other status leaves the playlist as is.
			if (history == PlaylistStatus.EXPANDED) {
				openPlaylistExpander();
				return;
			}
			if (history == PlaylistStatus.SAVED) {
                // A saved playlist up to 24 hours old may be used.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	// Start/Resume
	@Override
	public void onStart() {
		// Binds both services once, registers the receivers and redraws the player, which shows
		// the idle state until the service connects.
		super.onStart();

		// Set up player type based on user preferences.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service if not bound yet.
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a repeated onStart cannot issue a second bind before the
			// callback.
			bindRequested = true;
		    // Binding with the START action and player type 0 creates the service if needed.
		    Intent intent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
		    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// A new cache connection starts a CacheSyncTask in its callback.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for broadcasts; they are unregistered in onStop.
		if (audioReceiver == null) {
	        // The null check keeps a receiver from being registered twice; onStop sets it back to
	        // null after unregistering.
	        IntentFilter intentFilter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Ringtone results come in through this receiver.
		if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
		    	localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Load, save, expand and error results of the playlist manager all arrive here.
		if (playlistReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    intentFilter.addAction("com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
		    	localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Drawn now with whatever service is known; onServiceConnected draws it again after
		// binding.
		refreshPlayerUi();		
	}

	/**
	 * Draws the seek bar, times, title and play or pause button from the service, or a disabled
	 * idle player when the service is not on our playlist.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up on every call because onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a seek bar in the layout nothing is updated at all.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// set seekbar max value to duration of song
					seekBar.setMax(audioService.getDuration());
					
					// set track title text
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is replaced only when no view is cached, there is no text or
						// it shows the placeholder, so an error text from a broadcast stays
						// visible.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// set seekbar position to current position of song
					String curTime;
		
					// -1 from the service shows as 0:00, for the position here and the duration
					// below.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						curTime = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						curTime = "0:00";
					}
					
					// update current time text to current position of song
					setCurrentTime(curTime);
					
					// set total track time text
					position = audioService.getDuration();
					// Example: a duration in the service's units is passed as is to
					// TimeFormat.format, the same as the seek bar's maximum.
					String totalTime;
					if (position != -1) {
						totalTime = TimeFormat.format(position);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);

					// refresh seekbar if still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					// A connected service without a track leaves the bar at 0.
					seekBar.setProgress(0);
				}

				// setup seekbar change listener
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						// Seek and show the time while the user drags the thumb
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek, and only while the service plays our list;
							// otherwise just the time text follows the thumb.
							if (fromUser && audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								String curTime = TimeFormat.format(progress);
								setCurrentTime(curTime);
							}
						}
					
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
					
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);
	
				// The service's playing state decides between play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Not playing our list -- disable the player UI
				seekBar.setEnabled(false);
				// Not playing our list resets everything to the idle look, including the
				// placeholder title.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				// Reset the times
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				// Make sure the blinking timer is stopped
				stopBlink();
				// The list is redrawn so the rows drop any playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	// Stop/Pause
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// stops the sync task, unbinds, unregisters and clears the cached views.
		super.onStop();
		
		// Skipping the save while the manager works avoids writing over its result.
		if (playlistExpandable && !Audio554685_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the sync loop stop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind that was requested but not yet connected.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		// Unregister receivers
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Reset view pointers
		titleView = null;
		// onStart and refreshPlayerUi look the views up again.
		seekBar = null;
		
		// The spinner is stopped and its pending start forgotten.
		stopRefreshAnimation();
	}

	/**
	 * Respond to the user tapping one of the player controls.
	 * 
	 * @param v
	 *            The View being clicked
	 */
	@Override
	public void onClick(View v) {
		// A null view is ignored; the other ids route to the player actions.
		if (v == null)
			return;
		
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Let the audio service know which playlist to use.
				audioService.setPlaylist(playlist);
				// Playing hands our playlist over and starts at its current index, or at 0 when
				// there is no playlist.
				audioService.startIndex = 0;
			    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// TRACK_INDEX is relative to the playlist just handed over, because startIndex was
				// set to 0.
				intent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
			    startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Launch the audio service and pause it
			    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			// Launch the audio service and stop it
			if (audioService != null) {
			    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Go to the previous track in the current list
            if (isPlayingCurrentPlaylist()) {
				// While the service plays our list it changes the track; otherwise only our list's
				// current index moves back and the rows are redrawn.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without playback the user can still move the highlighted track.
				playlist.previous();
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null) {
					pa.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Go to the next track in the current list
            if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Moving forward uses a MANUAL advance, the same kind as a user skip.
				playlist.advance(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter pa = recyclerView.getAdapter();
				if (pa != null) {
					pa.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Handle the shuffle mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Each tap toggles between sequential and shuffle and shows a toast with the new
				// mode.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Handle the repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

	/**
	 * The blink controller is always created with the activity, so the null check only guards
	 * early calls.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Stops the blink and forces the time visible, so a pause never leaves it hidden.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			// Without a current time view the controller is left running.
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	//////////////////////////////////////////////////////
	//
	// Dialogs
	//
	//////////////////////////////////////////////////////
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track info dialog and id 3 the progress dialog shown while the info is
		// fetched.
		Dialog dialog;
		switch(id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
		// can reach its fields.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					// Clear the track info flag when the dialog is dismissed
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps the dialog from being shown again after
						// recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Clear the track info flag when the dialog is canceled
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		// The progress dialog is removed once the info arrives, so each fetch builds it anew.
		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling the progress dialog stops the running task and forgets the item, so no
			// info dialog follows.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(3);									
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	/**
	 * Fills the info dialog's rows from the stored fields, or starts the fetch for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five rows is shown only when its text is non-empty, with its heading and
		// line view hidden with it.
		if (id == 2) {
	    	// Show the Track Info data
			if (showingTrackInfo && trackInfoView != null) {
				// Update title field
				TextView trackInfoField = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoField != null) {
					String titleText = this.trackInfoTitle;
					// A missing title shows the track_has_no_title text.
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					trackInfoField.setText(titleText);
				}
				// Update artist field
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				// The same three variables are reused for the album, year, station and description
				// rows below.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				trackInfoField = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoField != null) {
						trackInfoField.setText(artist);
						trackInfoField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoField != null) {
						trackInfoField.setVisibility(View.GONE);
					}
				}
				// Update album text field
				artistLine = trackInfoView.findViewById(R.id.album_line);
				// The album row follows the same show or hide rule as the artist row.
				artistHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoField = (TextView) trackInfoView.findViewById(R.id.album_text);
				artist = trackInfoAlbum;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoField != null) {
						trackInfoField.setText(artist);
						trackInfoField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoField != null) {
						trackInfoField.setVisibility(View.GONE);
					}
				}
				// Update year text field
				artistLine = trackInfoView.findViewById(R.id.year_line);
				artistHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoField = (TextView) trackInfoView.findViewById(R.id.year_text);
				artist = trackInfoYear;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoField != null) {
						trackInfoField.setText(artist);
						trackInfoField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoField != null) {
						trackInfoField.setVisibility(View.GONE);
					}
				}
				// Update shoutcast text field
				artistLine = trackInfoView.findViewById(R.id.shoutcast_line);
				artistHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				artist = trackInfoShoutcast;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoField != null) {
						trackInfoField.setText(artist);
						trackInfoField.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoField != null) {
						trackInfoField.setVisibility(View.GONE);
					}
				}
				// Update description text field
				artistLine = trackInfoView.findViewById(R.id.description_line);
				artistHeading = trackInfoView.findViewById(R.id.description_heading);
				trackInfoField = (TextView) trackInfoView.findViewById(R.id.description_text);
				artist = trackInfoDescription;
				if (artist != null && artist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (trackInfoField != null) {
						trackInfoField.setText(artist);
						trackInfoField.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Only the description row restores the scroll offset.
						if (scrollView != null) {
							// Scroll once the text is laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
								    // Posted so the scroll happens after the new text is laid out;
								    // scrolling earlier would be clamped to the old height.
								    scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (trackInfoField != null) {
						trackInfoField.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The progress dialog starts its fetch from the pending item; without one an error is
			// posted instead.
			AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams get station metadata only; ordinary tracks go through one of the
				// file info tasks below.
				if (item.type.isLiveStream()) {
					// A uri equal to the last failed one skips the fetch and shows empty metadata.
					if (isNewUrl(item.uri)) {
						// Fetch the stream metadata asynchronously
						AudioItemDownloadListener listener = new AudioItemDownloadListener(this, item);
						// The task is kept in metadataTask so the progress dialog's cancel and
						// onDestroy can stop it.
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;
						fetchTask.execute(item.uri);
						return;
					}
					// Empty metadata shows just the item's title and description.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				// The callback passes the loaded info back to this activity.
				AudioItemLoadedCallback listener = new AudioItemLoadedCallback(this, item);
				// Read asset tracks from the assets folder, others from their URI
				if (item.isAsset()) {
					// Asset tracks are opened from the app's assets, others are read from their
					// uri.
					AssetInfoTask uriTask = new AssetInfoTask(listener);
					metadataTask = uriTask;
					try {
						// Get the full path by adding the folder to the start.
						String itemUri = item.uri;
						String folder = playlist.folder;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
						// openFd hands the task a descriptor for the asset; it throws IOException
						// when the asset cannot be opened that way.
						uriTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						this.pendingItem = null;
						// On failure the task and pending item are cleared and the item is still
						// posted for display.
						if (handler != null)
							handler.post(new AudioItemReadyRunnable(this, item));
						return;
					}
				}
				// Any other track is read from its uri.
				StreamInfoTask uriTask = new StreamInfoTask(listener);
				metadataTask = uriTask;
				uriTask.execute(item.uri);
				return;
			}
			// Reached only with no pending item.
			if (handler != null)
				handler.post(new TrackInfoErrorRunnable(this));
		}
	}

	// Synchronizes the cache states of the playlist items with the cache service
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the background loop reads the activity's
		 * fields through it.
		 */
		Audio554685 activity;

		/**
		 * Returns whether any cache entry changed, so onPostExecute redraws the list only when
		 * needed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise it returns false at once.
			if (playlist != null && activity.audioCacheService != null) {
				// Storage and network state are read once, before the loop.
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				// With a service the loop also aligns the play state of each item; without one it
				// only checks downloaded files.
				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used in place of
					// its current item.
					AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Marks the row that the service is playing from our playlist.
							boolean isPlayingItem = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, loses its flag.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.key))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded file still present gets the flag set; a missing
									// one returns the entry to READY.
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.key)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
									}
									changed = true;
								}
								// The state read here comes from the entry fetched before the
								// updates above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only with a network, and never for live
								// streams or non-downloadable items.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadItem(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isPlayingItem)) {
									// An entry left as playing or streaming for a track that is no
									// longer playing is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row gets STREAMING, PLAYING or PAUSED from the service's
							// live state.
							if (currentPlaylist && isPlayingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped service leaves the row's state as it is.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service, only the pinned and downloaded entries are checked
					// against their files.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A pinned entry with its file present is left unchanged and not
								// counted as a change.
								if (cacheItem.pinned) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.key)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									// Entries in any other state than DOWNLOADED are skipped here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.key)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean travels as an Object because the task is declared without type
			// arguments.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task ran to the end and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
