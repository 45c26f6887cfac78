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
 * The activity is its own click listener for the control buttons and, through PlaylistAdapter's
 * two listener interfaces, receives row clicks and builds row context menus; refreshList passes
 * this object for all three roles.
 */
public class Audio591698 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Named preferences file opened by getPrefs; it holds only the shuffle and repeat mode names,
	 * written with commit so they are on disk before the next read.
	 */
	private static final String PREFS_NAME = "com.obdeno.badbunny.ozuna.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The track, player-state and list-index keys are written to getPreferences (the per-activity
	 * file), not to PREFS_NAME.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Last text given to setTrackTitle; kept even when the title view is missing so it survives in
	 * the instance state and can be compared with R.string.no_track before being overwritten.
	 */
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept; it is true when the playlist is expandable.
	 */
	private boolean needRefresh;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound turns true in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Flipped on each blink tick; the tick applies the current value and then inverts it, so the
	 * time label alternates between shown and hidden.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Started when playback is paused on this list so the current time blinks, and stopped through
	 * stopTimeBlink, which leaves the label visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if( currentTimeView != null ) {
				if( timeBlinkVisible ){
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Created during field initialization, so it posts to the thread that built the activity;
	 * metadata callbacks use it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays; it reposts itself only when isPlaying is
	 * true, so the loop ends by itself after a pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if( seekBar != null ){
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it.
	 * autoPlayTrack is consumed once: it resets to -1 whether or not it played. Playback starts
	 * only when the service is stopped, or paused on another playlist, so a track already active
	 * on this list is not restarted. Without refreshPending nothing plays. While playlist or
	 * service is null both flags are left untouched, so onServiceConnected can act on them.
	 */
	private void refreshList() {
		// Without a list view nothing changes, including autoPlayTrack and refreshPending.
		if( recyclerView == null ){
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591698));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( playlistAdapter != null ){
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the index saved by saveScrollPosition once the adapter holds the new list.
		restoreScrollPosition();

		if( playlist != null && audioService != null ){
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}
	/**
	 * Holds -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded through
	 * the playlist manager; onRestart and onStop only load, expand or save when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configChanging;
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * The saved preference wins. Only a null saved value falls back, in order, to the activity's
	 * playlist, the service and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

		if( shuffleMode == null ){
			if( playlist != null ){
				shuffleMode = playlist.shuffleMode;
			}
			else if( audioService != null ){
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: saved value, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if( repeatMode == null ){
			if( playlist != null ){
				repeatMode = playlist.repeatMode;
			}
			else if( audioService != null ){
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Applies the mode to the service and the local playlist, repaints the icon and stores the
	 * name; a null or empty message shows no toast, which is how the options-menu path stays
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if( audioService != null ){
			audioService.setRepeatMode(repeatMode);
		}

		if( playlist != null ){
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if( prefs != null ){
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ){
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if( toastMessage != null ){
			if( toastMessage.length() > 0 ){
				showToast(toastMessage);
			}
		}
	}
	/**
	 * Despite the name, this only tests that the service holds the same playlist as the activity;
	 * it does not look at whether the service is playing. Many control paths use it to decide
	 * whether service state belongs to this screen.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	/**
	 * Replaced in applyThemeColors, which derives secondaryColor from it as well.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * -1 means not yet read; onCreate fills it from AppSettings and the share fallback passes it
	 * to AppSettings.getAppName.
	 */
	int themeColor = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * It is consumed by refreshList or onServiceConnected once the service is known.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no auto-play track is pending, track 0 is started once the service is idle;
	 * both refreshList and onServiceConnected clear it after acting.
	 */
	private boolean refreshPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The local list is reshuffled on SHUFFLE. The service's list is reshuffled only when
	 * hasSameOrder reports that its order differs from the local list, so when both fields hold
	 * the same list it is not shuffled a second time. Then the icon is repainted and the mode
	 * stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if( playlist != null ){
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ){
				playlist.shuffle();
			}
		}

		Playlist tempPlaylist = null;

		if( audioService != null ){
			tempPlaylist = audioService.getPlaylist();
		}

		if( tempPlaylist != null ){
			tempPlaylist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ){
				if( playlist != null ){
					if( !tempPlaylist.hasSameOrder(playlist) ){
						tempPlaylist.shuffle();
					}
				}
				else {
					tempPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if( prefs != null ){
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ){
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if( toastMessage != null && toastMessage.length() > 0 ){
			showToast(toastMessage);
		}
	}
	/**
	 * An absent key yields SEQUENTIAL; a stored string that is not a ShuffleMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			return Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}
	/**
	 * An absent key yields OFF; an unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}
	/**
	 * Reads from the per-activity preferences file with 0 as default, so a first visit starts at
	 * the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if( pref != null ) {
			int listIndex = pref.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Records the first fully visible row; NO_POSITION, as with an empty list or no row fully in
	 * view, is stored as 0. Nothing is written while layoutManager is null.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if( pref != null ) {
				SharedPreferences.Editor ed = pref.edit();
				if( ed != null ){
					ed.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null) {
						// The playback state name and current index are stored next to the scroll
						// index when a playlist exists.
						ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible when both views exist: pause only when playing is
	 * true and the service holds this list. Views are looked up lazily and cached in the fields.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = (playing && isCurrentPlaylistPlaying());

		if( playButton == null ){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			if( showPause ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if( pauseButton == null ){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Stores the text first so it is kept even if the title view cannot be found.
	 */
	private void setTrackTitle(String statusText){
		this.statusText = statusText;

		if( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if( titleView != null ) {
			titleView.setText(statusText);
		}
	}
	/**
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". When
	 * isRemote() is true the URL is appended after a space. An untitled item falls back to its URL
	 * alone. The result always goes through R.string.listening_to, even when the description is
	 * empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackDescription = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if( title != null && title.length() > 0 ) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if( hasAlbum || hasArtist || hasYear ) {
					trackDescription = title + " (";
					if( hasAlbum ) {
						trackDescription += album;
						if( hasArtist ) {
							trackDescription += ", " + artist;
						}
						if( hasYear ) {
							trackDescription += ", " + year;
						}
					} else if( hasArtist ) {
						trackDescription += artist;
						if( hasYear ) {
							trackDescription += ", " + year;
						}
					} else if( hasYear ) {
						trackDescription += year;
					}
					trackDescription += ")";
				} else {
					trackDescription = title;
				}

				if( audioItem.isRemote() ){
					if( trackDescription.length() > 0 ){
						trackDescription += " ";
					}
					trackDescription += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if( url != null && url.length() > 0 ){
					trackDescription = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}
	/**
	 * SHUFFLE only tints and keeps whatever drawable the button shows; the other modes reset the
	 * drawable and use the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if( shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
	 * drawable and differ only in tint, primary versus secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if( repeatIcon != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Resolves the view on first use; onStop does not clear this field.
	 */
	private void setTotalTime(String time){
		if( totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if( totalTimeView != null ) {
			totalTimeView.setText(time);
		}
	}
	/**
	 * Resolves the view on first use; the blinker and stopTimeBlink depend on this field being
	 * set.
	 */
	private void setCurrentTime(String time){
		if( currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}
	/**
	 * Connection for AudioService. Connecting is where the service's playlist is reconciled with
	 * the local one and any auto-play request finally runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service read from its serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Controls are refreshed before the playlists are reconciled, so they first reflect
			// whatever the service already holds.
			refreshControls();

			// Resumes blinking when the service is paused on this list.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Three cases: a service with no or an empty list receives ours without auto-start; a
			// service holding the same playlist keeps its instance, which the activity and adapter
			// adopt so index and state come from the service; a service on another list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance means later index changes act on the list
					// the service plays from.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if( playlistAdapter != null ){
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending auto-play track wins over a refresh. Each flag is cleared once it has
				// been acted on. As when the list is shown, only a stopped service or one paused on
				// another list is started.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					if (idle) {
						playTrack(0);
					}
					refreshPending = false;
				}
			}

			// Icons are repainted from the stored modes once service-backed fallbacks are
			// available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private Playlist playlistHolder;
	/**
	 * Connection for AudioCacheService. The sync task is started here because it needs a non-null
	 * cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected before merging the activity-specific file into it.
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.loadAndMerge("Audio591698_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio591698.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Clears playlistHolder when the cache service goes away.
			playlistHolder = null;
		}
	};
	/**
	 * These flags gate both the context-menu entries and the actions taken when those entries are
	 * chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private int swatchColor;
	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a phone-capable device. Passing all of them starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. A
	 * position of -1, as left by cleared pending state, fails isValidIndex and shows the
	 * could-not-get-item toast.
	 */
	private void setAsSound(final int position, final int type) {
		if( !isExternalStorageMounted() ){
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if( playlist != null ){
			if( playlist.isValidIndex(position) ){
				audioItem = playlist.getItem(position);
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if( audioItem != null ) {
			if( audioItem.type.isLiveStream() ){
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

			if( !isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE ) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		switch( type ){
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	private boolean shareActionEnabled = true;
	/**
	 * Makes the label visible after stopping the blinker so a stop never leaves it hidden; nothing
	 * happens before the label has been looked up.
	 */
	private void stopTimeBlink() {
		if( progressBlinker != null ) {
			if( currentTimeView != null ) {
				progressBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
    /**
     * These views are found lazily; onStop clears titleView and seekBar so later code looks them
     * up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

@Override
public void onItemClick(int playlistPosition) {
	// Negative positions, such as a row without a valid adapter position, are ignored.
	if (playlistPosition < 0) {
		return;
	}

	playTrack(playlistPosition);
}

	/**
	 * Sets the local current index, then takes the item from the adapter, so the adapter must
	 * already exist. Nothing plays while audioService is null, which is why auto-play waits for
	 * onServiceConnected.
	 */
	private void playTrack(int playlistPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistPosition);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;

		if (playlistAdapter != null) {
			selectedItem = playlistAdapter.getItem(playlistPosition);
		}

		if (selectedItem != null) {
			if (audioService != null) {
				// The service gets the whole list, then a PLAY intent carrying the index is sent
				// through startService so the service keeps running independently of binding.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", playlistPosition);
				startService(playIntent);
				// Clearing titleView makes refreshControls, which tests titleView for null, reload
				// the title from the service's now-playing text.
				titleView = null;

				// Binds with the play intent when not yet connected; otherwise the controls are
				// refreshed right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}
	/**
	 * Group ids select the action and item ids carry the position; the track-info entry is added
	 * only when the item exists, and the ringtone entry only on phone-capable devices.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if( ringtoneEnabled && isPhoneDevice() ){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if( notificationEnabled ){
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if( alarmEnabled ){
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( shareEnabled ){
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio591698_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	private static boolean firstLaunch = true;
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Return from the system write-settings screen. When permission was granted and a request is
	 * pending, the chain continues to the storage permission; a refusal clears the pending state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS) {
			boolean granted = canWriteSettings();
			if( granted ) {
				if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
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
	 * Pause and stop go to the service regardless of which list it holds. Prev and next go through
	 * the service only when it holds this list; otherwise they move the local cursor and redraw
	 * rows, and without a playlist they show an error.
	 */
	@Override
	public void onClick(View view){
		if( view == null ){
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play uses the list's current index, or 0 without a playlist, with player type 0.
				playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(backIntent);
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
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
			// The toggle reads the stored mode, so it reflects what the preferences hold rather
			// than only the button state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch( getRepeatMode() ){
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
		int trackIndex = item.getItemId();
		int groupId = item.getGroupId();
		Intent intent = null;

		// An item id of -1 carries no playlist position and is left to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id picks the action and the item id carries the playlist position, matching
		// menu.add(group, position, ...) in onCreateItemContextMenu, which adds groups 1 to 4 and 6.
		switch (groupId) {
			// Write-settings permission comes first; when it is already granted, the storage step
			// runs directly. The RC code chosen here is what later tells
			// onRequestPermissionsResult which sound type to set.
			case 1: // set as ringtone
				if( ringtoneEnabled ) {
					if( canWriteSettings() ) {
						requestStoragePermission(RC_WRITE_SETTINGS_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(RC_WRITE_SETTINGS_RINGTONE, trackIndex);
					}
				}
				break;
			case 2: // set as notification sound
				if( notificationEnabled ) {
					if( canWriteSettings() ) {
						requestStoragePermission(RC_WRITE_SETTINGS_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(RC_WRITE_SETTINGS_NOTIFICATION, trackIndex);
					}
				}
				break;
			case 3: // set as alarm sound
					if( alarmEnabled ) {
						if( canWriteSettings() ) {
							requestStoragePermission(RC_WRITE_SETTINGS_ALARM, trackIndex);
						}
						else {
							requestWriteSettingsPermission(RC_WRITE_SETTINGS_ALARM, trackIndex);
						}
					}
				break;
			// Shares describeTrack's text as plain text; an empty description falls back to the
			// app name.
			case 4: // share
				if( shareEnabled ) {
					String trackDescription = "";
					if( playlist != null ){
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							trackDescription = describeTrack(audioItem);
							if( trackDescription.length() == 0 ){
								trackDescription = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// pendingItem must be set before showDialog, because onPrepareDialog reads it to start
			// the metadata fetch.
			case 6: // track info
				if( playlist != null ){
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						pendingItem = audioItem;
						showDialog(DIALOG_PENDING_TRACK_INFO);
					}
				}

				break;
			// Only remote, non-live items are cached. A PLAY intent for this index and playlist,
			// with a PendingIntent for reloading the playlist file, is wrapped in a PendingIntent
			// and handed to the cache service's download call, or sent in a DOWNLOAD intent with
			// AUTOPLAY true when no cache service is bound.
			case 11: // cache and listen
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						// A fresh request code from IdGenerator keeps PendingIntents for different
						// tracks from matching each other, since PendingIntent matching ignores
						// extras but not request codes.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
						if( currentPlaylist != null ) {
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_MANAGER_PREFIX", Audio591698_PlaylistManager.getKeyPrefix());
						if( title != null && !title.isEmpty() ) {
							playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.TITLE", title);
						}
						Intent loadIntent = Audio591698_PlaylistManager.createLoadIntent(this, "Audio591698_playlist.json");
						playIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if( playPendingIntent != null ) {
							if( cacheService != null ) {
								cacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", true);
								intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a remote, non-live item for download without auto-play, through the bound
			// service or a DOWNLOAD intent.
			case 12: // add to download queue
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
						if( cacheService != null ) {
							cacheService.downloadItem(audioItem.uri);
						} else {
							intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one the choice does nothing but is
			// still reported as handled.
			case 13:
				if( playlist != null && cacheService != null ){
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // listen
			case 15: // stream only
				playTrack(trackIndex);
				break;
			// Pause and stop act only when the service holds this list and the chosen row is its
			// current track.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if( playlist.isSamePlaylist(audioService.getPlaylist()) ) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					if( playlist.isSamePlaylist(audioService.getPlaylist()) ) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// When the row is the track in progress it seeks to 0; in both branches the cache
			// service's int for the item key is set to 0, and rows are redrawn only when something
			// was done.
			case 18: // start at beginning
				if (audioService != null && playlist != null) {
					boolean handledMenu = false;
					// Rewind the service if it is playing this item from the same list.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemInt(playlist.getItemKey(trackIndex), 0);
						}
						handledMenu = true;
					} else if (cacheService != null) {
						cacheService.setItemInt(playlist.getItemKey(trackIndex), 0);
						handledMenu = true;
					}

					if( handledMenu ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy through the bound service, or sends a DELETE intent when
			// none is bound.
			case 19: // remove from cache
				if( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if( audioItem != null ) {
						if( cacheService != null ) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							intent = new Intent("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every group matched above counts as handled, even when its guards skipped the action.
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers the broadcast receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio591698_activity_title);

		// The controls stub is inflated once. With View.NO_ID the inflated root keeps the id
		// from its own layout. If inflation gives no view, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if( inflated == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		// Click listeners are attached only to buttons present in the inflated controls layout.
		if( playButton == null ){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if( playButton != null ) {
			playButton.setOnClickListener(this);
		}

		if( pauseButton == null ){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if( prevButton != null ) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if( nextButton != null ) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if( shuffleButton != null ) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if( repeatButton != null ) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code calls getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( themeColor == -1 ) {
			themeColor = AppSettings.getThemeColor(this);
		}

		Bundle bundle = savedInstanceState;

		// True when the track info dialog was showing or still being fetched.
		boolean restoredTrackInfo;

		// Restores track-info dialog text, the status text and the menu flags; a pending item
		// alone is enough to treat the dialog as being restored.
		if( bundle != null ) {
			restoredTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastFailedUrl = bundle.getString("LastBad7Html");
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if( pendingItem != null ) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable =
					bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoredTrackInfo = false;
		}

		Intent intent = getIntent();

		if( intent != null ){
			// Without an intent, autoPlayTrack keeps -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshPending = false;

		// When the manager is idle, an expandable list is requested with a one-day maximum age, or
		// 0 while the track info dialog is being restored; a plain list is built at once from the
		// resource arrays.
		if (!Audio591698_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio591698_track_types, R.array.Audio591698_track_files);

			if( playlistExpandable ) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// The key must match the one used in expandPlaylist so both paths describe the
				// same playlist.
				Playlist.Expander expander = new Playlist.Expander(this);
				expander.key = "Audio591698/playlist_5";
				Playlist.Expander configured = expander.fromResources(this, R.array.Audio591698_track_files, R.array.Audio591698_track_titles, R.array.Audio591698_track_descriptions, R.array.Audio591698_track_types);
				configured.expansionType = Playlist.ExpansionType.AUTOMATIC;
				configured.shuffleMode = getShuffleMode();
				configured.repeatMode = getRepeatMode();
				configured.ownerName = getClass().getName();
				playlist = configured.build();

				// On a fresh instance audioService is still null here, as binding happens in
				// onStart, so refreshList only installs the adapter and leaves auto-play for
				// onServiceConnected.
				refreshList();
			}
		}
		else {
			// While the manager is busy, the list arrives later by broadcast; a fresh start still
			// works out whether refresh is available, and a running expansion shows the spinner.
			if( bundle == null ){
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio591698_track_types, R.array.Audio591698_track_files);
			}

			if( Audio591698_PlaylistManager.isExpanding(this) ){
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, adLayout);

		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( disp != null ) {
			displayRotation = disp.getRotation();
		}

		// -1 asks applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(-1);
	}
	/**
	 * Below Android M no runtime check exists, so permission counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}
	/**
	 * Stores the pending code and position, then asks for confirmation. Yes opens the system
	 * write-settings screen for this package, with the result arriving in onActivityResult; no,
	 * any other button or cancelling clears the pending state.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ){
				switch( which ) {
					case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						break;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.obdeno.badbunny.ozuna"));
							startActivityForResult(intent, RC_WRITE_SETTINGS);
						}
						break;
					default:
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}
	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
	 */
	private boolean isPhoneDevice() {
		boolean phone = false;
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if( mgr == null ) {
			phone = true;
		}
		else {
			phone = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phone;
	}
	private Toast toast = null;
	/**
	 * One Toast instance is reused, so a new message replaces the text of the previous one instead
	 * of queueing another toast; empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if( message != null && message.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * -1 takes the primary colour from the toolbar theme's text colour; any other value is used as
	 * given. The secondary colour is the theme's inactive variant of the primary, or equal to it
	 * when the theme attribute is missing. Shuffle and repeat start with the secondary tint until
	 * their update methods run.
	 */
	private void applyThemeColors(int color) {
		if( color == -1 ){
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( theme != 0 ) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, theme));
			}
		}
		else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( theme != 0 ) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
		}

		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if( imageView != null ){
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if( imageView != null ){
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if( textView != null ){
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if( textView != null ){
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if( imageView != null ){
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if( imageView != null ){
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if( imageView != null ){
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if( imageView != null ){
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if( textView != null ){
			textView.setTextColor(primaryColor);
		}
	}
	/**
	 * The same listener serves yes and no, so callers switch on the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long cacheLifetime) {
		Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.LOAD", null, this, Audio591698_PlaylistManager.class);
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio591698_playlist.json");
		intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLifetime);
		startService(intent);
	}
	/**
	 * Dialogs are created once per id and reused by showDialog until removeDialog; the pending
	 * dialog is removed when info arrives, so each request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case DIALOG_PENDING_TRACK_INFO:
				{
					result = new ProgressDialog(this);

					ProgressDialog progress = (ProgressDialog) result;
					progress.setMessage(getString(R.string.getting_track_info));
					progress.setIndeterminate(true);

					// Cancelling the progress dialog stops a running fetch and forgets the item;
					// with no task nothing is cleared.
					progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if( metadataTask != null ){
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PENDING_TRACK_INFO);
							}
						}
					});
				}
				break;
			case DIALOG_TRACK_INFO:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
					// dialog's views.
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					result = new android.support.v7.app.AlertDialog.Builder(this)
							.setTitle(R.string.audio_context_menu_track_info)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									})
							.create();
				}
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	/**
	 * The share item is forced onto the action bar when enabled. The refresh item is kept only
	 * when needRefresh is set, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.audio_list_options_menu, menu);
		if( shareActionEnabled ) {
			MenuItem item = menu.findItem(R.id.share);
			if( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if( needRefresh ){
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( startProgressWhenReady ){
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(infl, menu, false );
	}
	/**
	 * When the menu item is not there yet, the flag stays true so onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshSpinner() {
		startProgressWhenReady = true;
		if( refreshMenuItem != null ){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}
	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}
	/**
	 * Cancels a running fetch and drops references before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if( metadataTask != null ){
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position before expansion replaces the list.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			// Prefers the service's now-playing text, unless it is the no-track placeholder, and
			// appends the URI of a remote current item. Without a service track it describes the
			// playlist's current item, and an empty result falls back to the app name.
			case R.id.share:
				String trackDescription = "";
				if( audioService != null && audioService.hasTrack() ) {
					String trackTitle = audioService.getNowPlayingText();
					if( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
						trackDescription = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.isRemote() ){
						if( trackDescription.length() > 0 ){
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					trackDescription = describeTrack(playlist.getCurrentItem());
				}
				if( trackDescription.length() == 0 ){
					trackDescription = getString(R.string.listening_to, AppSettings.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(sendIntent);
				break;
			// After setting the mode, handled stays false, so the superclass also sees the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if( !handled ){
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	/**
	 * Saves scroll position on each pause so a later restore finds it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}
	/**
	 * For track info, each section's heading, separator and text are shown together only when its
	 * text is non-empty, and hidden together otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch( id ){
			case DIALOG_TRACK_INFO:
				if( showingTrackInfo ) {
					if( trackInfoView != null ) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if( textView != null ) {
							textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistHeadingSep = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
							if( artistHeading != null ) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if( artistHeadingSep != null ) {
								artistHeadingSep.setVisibility(View.VISIBLE);
							}
							if( textView != null ) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if( artistHeading != null ) {
								artistHeading.setVisibility(View.GONE);
							}
							if( artistHeadingSep != null ) {
								artistHeadingSep.setVisibility(View.GONE);
							}
							if( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumHeadingSep = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
							if( albumHeading != null ) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if( albumHeadingSep != null ) {
								albumHeadingSep.setVisibility(View.VISIBLE);
							}
							if( textView != null ) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if( albumHeading != null ) {
								albumHeading.setVisibility(View.GONE);
							}
							if( albumHeadingSep != null ) {
								albumHeadingSep.setVisibility(View.GONE);
							}
							if( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearHeadingSep = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
							if( yearHeading != null ) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if( yearHeadingSep != null ) {
								yearHeadingSep.setVisibility(View.VISIBLE);
							}
							if( textView != null ) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if( yearHeading != null ) {
								yearHeading.setVisibility(View.GONE);
							}
							if( yearHeadingSep != null ) {
								yearHeadingSep.setVisibility(View.GONE);
							}
							if( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastHeadingSep = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
							if( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if( shoutcastHeadingSep != null ) {
								shoutcastHeadingSep.setVisibility(View.VISIBLE);
							}
							if( textView != null ) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if( shoutcastHeading != null ) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if( shoutcastHeadingSep != null ) {
								shoutcastHeadingSep.setVisibility(View.GONE);
							}
							if( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionHeadingSep = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
							if( descriptionHeading != null ) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if( descriptionHeadingSep != null ) {
								descriptionHeadingSep.setVisibility(View.VISIBLE);
							}
							if( textView != null ) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the text has been laid
								// out; scrolling earlier would be clamped to the old content
								// height.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if( scroll != null ) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if( descriptionHeading != null ) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if( descriptionHeadingSep != null ) {
								descriptionHeadingSep.setVisibility(View.GONE);
							}
							if( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_PENDING_TRACK_INFO:
				{
					// For live streams, station metadata is fetched only when the URL differs from
					// lastFailedUrl; otherwise the dialog shows empty metadata at once.
					final AudioItem item = pendingItem;
					if( item != null ) {
						if (item.type.isLiveStream() ) {
							if (isNewUrl(item.uri)) {
								MetadataListener metadataListener = new MetadataListener(this, item);
								MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
								metadataTask = fetchTask;
								fetchTask.execute(item.uri);
							}
							else {
								showTrackInfo(item, TrackMetadata.empty());
							}
						}
						else {
							// Non-live items are read either from an asset file descriptor or from
							// their URI, both reporting to a TrackInfoListener.
							TrackInfoListener streamListener = new TrackInfoListener(this, item);
							if( item.isAsset() ) {
								AssetInfoTask assetTask = new AssetInfoTask(streamListener);
								metadataTask = assetTask;
								try {
									String url = item.uri;
									String folder = playlist.folder;
									// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3";
									// a null or empty folder leaves the URI alone.
									String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

									assetTask.execute(getAssets().openFd(path));
								} catch( IOException e ) {
									// A failed asset open clears the fetch state and posts the
									// default info display instead.
									e.printStackTrace();
									metadataTask = null;
									pendingItem = null;
									if( handler != null ) {
										handler.post(new ShowDefaultInfoRunnable(this, item));
									}
								}
							}
							else {
								StreamInfoTask streamTask = new StreamInfoTask(streamListener);
								metadataTask = streamTask;
								streamTask.execute(item.uri);
							}
						}
					}
					else {
						// Without a pending item, an error display is posted.
						if( handler != null ) {
							handler.post(new ShowInfoErrorRunnable(this));
						}
					}
				}
				break;
		}
	}
	/**
	 * Item whose info is being fetched; saved as a Parcelable so a recreated activity can resume
	 * the fetch dialog.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Checks the submenu entry for the stored modes; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = null;

		mi = menu.findItem(R.id.shuffle_mode);
		if( mi != null ){
			SubMenu submenu = mi.getSubMenu();
			if( submenu != null ){
				mi = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if( mi != null ){
					mi.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if( mi != null ){
			SubMenu submenu = mi.getSubMenu();
			if( submenu != null ){
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch( repeatMode ){
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mi = submenu.findItem(itemId);
				if( mi != null ){
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, and only the first grant
	 * result is checked. The pending state is cleared afterwards for every request code, including
	 * ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = false;
		boolean permissionGranted;
		switch (requestCode) {
			case RC_READ_STORAGE_FOR_RINGTONE:
				handled = true;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case RC_READ_STORAGE_FOR_NOTIFICATION:
				handled = true;
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if( permissionGranted ) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case RC_READ_STORAGE_FOR_ALARM:
				handled = true;
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if( permissionGranted ) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		if( !handled ){
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * Even with write-settings granted, setting a sound also needs WRITE_EXTERNAL_STORAGE. If it
	 * is already held, the sound is set at once and the pending state is cleared. Otherwise the
	 * request code travels to onRequestPermissionsResult, which reads the position from
	 * pendingTrackIndex, so both fields must stay set until then.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if( !granted ) {
			boolean showPermissionReason = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if( showPermissionReason ) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ){
						switch( which ) {
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
							break;
							case DialogInterface.BUTTON_POSITIVE:
							{
								String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// Reads the field because this click happens after
								// requestStoragePermission has returned.
								ActivityCompat.requestPermissions(Audio591698.this, permissions, pendingRequestCode);
							}
							break;
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		}
		else {
			switch( requestCode ) {
				case RC_WRITE_SETTINGS_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_WRITE_SETTINGS_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_WRITE_SETTINGS_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * For an expandable list, the ad is refreshed and the list reloaded: an EXPANDED status
	 * triggers a new expansion and a SAVED status a load with a one-day maximum age; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		if( playlistExpandable ){
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio591698_PlaylistManager.getStatus(this);
			if( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if( playlistStatus == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance(){
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The dialog scroll offset is captured only while track info is showing; the other fields are
	 * stored every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		Bundle bundle = savedInstanceState;

		if( pendingItem != null ) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		bundle.putString("LastBad7Html", lastFailedUrl);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if( showingTrackInfo ){
			if( trackInfoView != null ){
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if( scrollView != null ){
					trackInfoScrollY = scrollView.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	/**
	 * Reads the player type, binds to the audio service with a START action and player type 0,
	 * binds to the cache service, and registers three local receivers. The null checks pair each
	 * registration with the unregister in onStop, which nulls the fields.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			// Bind to the audio service, creating it if needed.
			if(!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.obdeno.badbunny.ozuna.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PLAYER_TYPE", 0);
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED");
			filter.addAction("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED");
			filter.addAction("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED");
			filter.addAction("com.obdeno.badbunny.ozuna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obdeno.badbunny.ozuna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Controls are refreshed even before the service connects, showing the no-track state
		// until then.
		refreshControls();
	}
	/**
	 * volatile so a value written on another thread is seen by isNewUrl.
	 */
	volatile String lastFailedUrl;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask metadataTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Station metadata is used only when it is not the shared TrackMetadata.empty() instance.
	 * Example: item title "Radio" with song "Set" gives "Radio", two line breaks, then "Set"; an
	 * empty song title leaves just "Radio". The status text lists online state, listeners, peak,
	 * maximum and bitrate on separate lines; artist, album and year are cleared and the
	 * description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String statusText;

		if( metadata != null && metadata != TrackMetadata.empty() ){
			String lineBreak = System.getProperty("line.separator");
			String streamInfo = metadata.getSongTitle();

			trackInfoTitle = streamInfo.length() > 0 ? item.title + lineBreak + lineBreak + streamInfo : item.title;

			int statusStringId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			statusText = getString(statusStringId) + lineBreak;
			statusText += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak;
			statusText += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak;
			statusText += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak;
			statusText += getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			statusText = "";
		}

		trackInfoShoutcast = statusText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * May be called from a worker callback: the task references are cleared at once, while dialog
	 * work is posted to the handler to swap the progress dialog for the info dialog scrolled to
	 * the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PENDING_TRACK_INFO);

					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/** Drops the running track-info task. */
	void clearTrackInfoTask() {
		metadataTask = null;
	}

	/** Forgets the item whose track info is pending. */
	void clearPendingItem() {
		pendingItem = null;
	}

	/** Sets trackInfoScrollY to 0, so the track-info dialog opens at the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null URL counts as not new, so the dialog shows empty metadata instead of fetching.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file at the service's path for
	 * it.
	 */
	private boolean cacheFileExists(String name) {
		return cacheService != null && name != null && name.length() > 0 && new File(cacheService.getItemPath(name)).exists();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
	 * task, unbinds both services, unregisters the receivers and clears cached views so onStart
	 * starts from a known state.
	 */
	@Override
	public void onStop(){
		super.onStop();

		if( playlistExpandable && !Audio591698_PlaylistManager.isSavingOrExpanding(this) ){
			savePlaylist();
		}

		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if( serviceBound || bindRequested ) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		stopRefreshSpinner();
	}
	private void stopRefreshSpinner() {
		if( refreshMenuItem != null ){
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	private CacheSyncTask cacheSyncTask;
	/**
	 * When the service holds this list, the seek bar is enabled and set from the service's
	 * duration and position, the title filled in if missing, and the one-second poll started while
	 * playing. Otherwise everything resets to the no-track state and rows are redrawn.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if( seekBar != null ) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// If there's no title yet then set it.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(TimeFormat.format(time));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					time = audioService.getDuration();
					setTotalTime(time != -1 ? TimeFormat.format(time) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A user drag seeks the service only when it holds this list, but the time label
				// follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int seekPos, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(seekPos);
							}
							setCurrentTime(TimeFormat.format(seekPos));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * The list is handed over through the manager's static current playlist before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.SAVE", null, this, Audio591698_PlaylistManager.class);
		saveIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio591698_playlist.json");
		Audio591698_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Builds an empty list description with the same key and modes as onCreate and sends the
	 * resource array ids with SAVE_AFTER_EXPANDING set; the spinner runs until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591698_PlaylistManager.class);

		Playlist.Expander expander = new Playlist.Expander(this);
		expander.key = "Audio591698/playlist_5";
		expander.expansionType = Playlist.ExpansionType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();

		Audio591698_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591698_track_files);
		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591698_track_titles);
		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591698_track_descriptions);
		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591698_track_types);
		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", "Audio591698_playlist.json");
		expandIntent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}
	/**
	 * A swatch colour of -1 leaves the controls background unchanged; the text colour is applied
	 * in both cases, and -1 there makes applyThemeColors use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if( color != -1 ) {
			swatchColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if( musicControls != null ) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Both listener classes forward the result to showTrackInfo after casting it to TrackMetadata;
	 * a result of another type throws ClassCastException.
	 */
	private class NewsMetadataListener {
		private AudioItem audioItem;
		NewsMetadataListener(AudioItem item ){
			audioItem = item;
		}
		public void setResult(int type, int error, String errorMessage, Object result ) {
			showTrackInfo(audioItem, (TrackMetadata) result);
		}
	}
	private class StreamMetadataListener {
		private AudioItem audioItem;
		StreamMetadataListener(AudioItem item ){
			audioItem = item;
		}
		public void setResult(int type, int error, String errorMessage, Object result ) {
			showTrackInfo(audioItem, (TrackMetadata) result);
		}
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
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Every broadcast is ignored while the service holds a different playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( !isCurrentPlaylistPlaying() ){
				return;
			}

			if ("com.obdeno.badbunny.ozuna.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.STATE");
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

				switch (playbackState) {
					case Playing:
						refreshControls();
						updatePlayButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					// Resets position and buttons, and blanks the title unless it already shows
					// the no-track text.
					case Stopped:
						if( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopTimeBlink();
						if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and resets the time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obdeno.badbunny.ozuna.broadcast.POSITION_CHANGED".equals(action)) {
				if( seekBar != null ) {
					int position = intent.getIntExtra("com.obdeno.badbunny.ozuna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.obdeno.badbunny.ozuna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; while stopped, a real title is
				// blanked unless no-track is already shown.
				if( title == null || title.length() == 0 ) {
					title = getString(R.string.no_track);
				} else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
					if( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.obdeno.badbunny.ozuna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.obdeno.badbunny.ozuna.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
				if( errorText != null ) {
					setTrackTitle(errorText);
				}
			}
		}
	}
	/**
	 * Applies playlists delivered by the playlist manager and reacts to its failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old list before it is replaced; a service with no list also
				// counts as same.
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio591698_PlaylistManager.getCurrentPlaylist();
				if( newList != null ){
					playlist = newList;
					// Stored modes are reapplied because the loaded list may carry other ones.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncAudioServiceWithPlaylist();
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					// isSamePlaylist is only true when audioService is non-null, so these calls
					// cannot hit a null service.
					if( isSamePlaylist ){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshControls();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is expanded from resources instead.
				expandPlaylist();
			} else if ("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio591698_PlaylistManager.getCurrentPlaylist();
				if( newList != null ){
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncAudioServiceWithPlaylist();
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike the loaded case, savePlaylist is not called here; the expand intent
					// already asked for SAVE_AFTER_EXPANDING.
					if( isSamePlaylist ){
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored.
				String status = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS");
				if( status != null ){
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch( playlistStatus ){
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Runs in the background over the activity's playlist, reconciling cache entries with the
	 * cache settings, the files on disk and playback. It returns whether anything changed so rows
	 * are redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio591698 activity;
		@Override
		final protected Object doInBackground(Object... params) {
			boolean changed = false;

			if( activity.playlist != null && activity.cacheService != null ){

				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean cacheAllEnabled = CachePreferences.isAutoDownload();

				if( activity.audioService != null ){
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// For another list an empty item stands in; every use of isActiveItem below
					// also requires isSamePlaylist.
					AudioItem activeItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null ){
							String fromUri = audioItem.uri;

							boolean isActiveItem = audioItem.isSameAs(activeItem);
							if( activity.cacheService.hasItem(fromUri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								// A pinned entry stays pinned only while caching is enabled and
								// its file exists.
								if( cacheItem.pinned ) {
									boolean keepPinned = cacheEnabled && activity.cacheFileExists(cacheItem.key);
									if( !keepPinned ){
										activity.cacheService.setItemFlag(fromUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keepPinned = cacheEnabled && activity.cacheFileExists(cacheItem.key);
									if( keepPinned ) {
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.READY);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-live items are started.
								if( cacheAllEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
										activity.cacheService.downloadItem(audioItem.uri);
									}
								}
								else if( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ){

									// Entries marked as playing or streaming that are not the
									// service's current track become STOPPED.
									if( !isSamePlaylist || !isActiveItem ){
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The active entry mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if( isSamePlaylist && isActiveItem ){
								if( activity.audioService.isPlaying() ){
									activity.cacheService.setItemStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if( activity.audioService.isPaused() ){
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if( audioItem != null ){
							String fromUri = audioItem.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								if( cacheItem.pinned ) {
									boolean keepPinned = cacheEnabled && activity.cacheFileExists(cacheItem.key);
									if( keepPinned ){
										continue;
									}
									activity.cacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean keepPinned = cacheEnabled && activity.cacheFileExists(cacheItem.key);
									if( keepPinned ) {
										activity.cacheService.setItemFlag(fromUri, true);
									}
									else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.READY);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		/**
		 * Redraws rows only when the task finished uncancelled and reported a change.
		 */
		@Override
		final protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			if( !isCancelled() && changed && activity.recyclerView != null ){
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		final protected void onCancelled() {
		}
	}
	/**
	 * Gives the service the activity's playlist while keeping the service's current track. If the
	 * service holds another instance that is not the same playlist, this returns early and the
	 * service keeps its own list. For another instance of the same playlist, the service's
	 * current item is looked up in the new list, first as an item and then by URL, and becomes the
	 * current index only if it is found. A service with no list simply receives ours.
	 */
	private void syncAudioServiceWithPlaylist() {
		if( playlist == null || audioService == null ){
			return;
		}

		Playlist src = playlist;
		Playlist dest = audioService.getPlaylist();

		if( dest != null ){
			Playlist.logState();
			if( dest != src ){
				if( !dest.isSamePlaylist(src) ){
					return;
				}
				int destCurrentTrack = dest.getCurrentIndex();
				// The service's own index is kept when the item there is the one it plays.
				// Example: index 4 holds the playing item, so src's index becomes 4 if valid.
				// Otherwise src is searched by item, then by URI; -1 leaves src's index unchanged.
				boolean sameTrackChosen = destCurrentTrack != -1 ? AudioItem.areSame(dest.getItem(destCurrentTrack), audioService.getCurrentItem()) : false;
				if( !sameTrackChosen ){
					AudioItem destCurrentItem = audioService.getCurrentItem();
					destCurrentTrack = -1;
					if( destCurrentItem != null ){
						destCurrentTrack = src.indexOf(destCurrentItem);
						if( destCurrentTrack == -1 ){
							destCurrentTrack = src.indexOfUri(destCurrentItem.uri);
						}
					}
				}
				if( src.isValidIndex(destCurrentTrack) ){
					src.setCurrentIndex(destCurrentTrack);
				}
			}

			// Runs whenever the service already had a list, including the same-instance case.
			src.playbackState = audioService.getState();
		}

		audioService.setPlaylist(src);
		audioService.startIndex = 0;
	}

	/**
	 * Shared by instances; isParentReachable asks it with "material".
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 in both fields means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * RC_WRITE_SETTINGS_* values are passed on unchanged as runtime-permission request codes by
	 * requestStoragePermission. They must therefore equal the matching RC_READ_STORAGE_FOR_* values
	 * (1, 2, 3), or onRequestPermissionsResult will pick the wrong sound type. 50 is only an
	 * activity-result code and must differ from all of them.
	 */
	private static final int RC_WRITE_SETTINGS = 50;
	private static final int RC_WRITE_SETTINGS_RINGTONE = 1;
	private static final int RC_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int RC_WRITE_SETTINGS_ALARM = 3;
	/**
	 * Dialog ids for showDialog; they are a separate namespace from the permission and
	 * activity-result codes.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PENDING_TRACK_INFO = 3;
	private static final int RC_READ_STORAGE_FOR_RINGTONE = 1;
	private static final int RC_READ_STORAGE_FOR_NOTIFICATION = 2;
	private static final int RC_READ_STORAGE_FOR_ALARM = 3;
}
