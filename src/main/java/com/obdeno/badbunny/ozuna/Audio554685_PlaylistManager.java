package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current Playlist in the background and
 * broadcasts the outcome of each operation.
 */
public class Audio554685_PlaylistManager extends IntentService {

	/**
	 * Passed to the superclass constructor as the worker thread's name.
	 */
	private static final String CLASS_NAME = Audio554685_PlaylistManager.class.getSimpleName();
	public static final String ACTION_PREFIX = "com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own literal prefix, so changing ACTION_PREFIX does not rename them.
	 */
	public static final String EXTRA_FILENAME = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Name of the preferences file holding the persisted status under PREF_STATUS. Renaming it
	 * makes readStatus return UNKNOWN until a new status is written.
	 */
	public static final String PREFS_HANDLE = "com.obdeno.badbunny.ozuna.Audio554685.PlaylistManager";
	/**
	 * This is the max age used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long RECENT_PLAYLIST_THRESHOLD_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Load and expand both check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new store is created for every load or save, so cancellation from onStartCommand or
	 * onDestroy only reaches the current one.
	 */
	private volatile Playlist.FileStore playlistIo;
	private volatile Playlist.Expander expander;


	public Audio554685_PlaylistManager() {
		super(CLASS_NAME);
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist enforces age only when
	 * maxAge > 0. Load intents without this extra get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio554685_PlaylistManager.ACTION_LOAD, null, context, Audio554685_PlaylistManager.class);
		intent.putExtra(Audio554685_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio554685_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING. If the store reports itself cancelled or failed, it also returns
	 * null but leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.playlistIo = new Playlist.FileStore();
		if (this.playlistIo != null) {
			try {
				// Taken before the read, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				this.playlistIo.load(this, filename);
				// Enforce max age limit.
				if (!this.playlistIo.isCancelled() && !this.playlistIo.hasFailed()) {
					long age = now - this.playlistIo.lastModified;
					// Example: with maxAge 86,400,000 (one day) and a file modified two days ago,
					// age is 172,800,000 > maxAge, so the result is STALE and null. A negative
					// age, meaning a modification time in the future, is treated as stale too.
					if (0L < maxAge && (age < 0 || maxAge < age)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.playlistIo.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent stores the playlist in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name is no longer an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio554685_PlaylistManager.PREFS_HANDLE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
	 * broadcast, the same as an IOException. Only success broadcasts SAVED and returns early.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistIo = new Playlist.FileStore(p);
			if (this.playlistIo == null) { return; }
			try {
				this.playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together so the instance and the static queries agree.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		persistStatus(PREF_STATUS, this.status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(PREFS_HANDLE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit() writes synchronously, so a status query made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not an instance field, so they work from any
	 * component holding a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left running. Only a load or save started under another status is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistIo != null) {
				if (this.playlistIo.isLoading() || this.playlistIo.isSaving()) { this.playlistIo.mode = Playlist.FileStore.LoaderMode.CANCELLED; }
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) { this.expander.cancel(); }
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, RECENT_PLAYLIST_THRESHOLD_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Cancellation is checked after loading and takes priority, so a playlist that loaded
			// successfully is discarded if a cancel arrived meanwhile.
			if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (playlist != null) {
				// broadcast successful load.
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			} else {
				// broadcast failed load.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status that explains the failure: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the store failed without throwing.
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist lastSavedPlaylist = currentPlaylist;
			if (lastSavedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String flatPlaylistId = lastSavedPlaylist.id;
			// A missing resource id reads as 0. Resources.getStringArray throws NotFoundException
			// for an id that does not exist.
			int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs a non-empty filename and the extra set to true. A null filename still
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, flatPlaylistId);
				return;
			}
			else if (lastSavedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.Expander(lastSavedPlaylist.id, lastSavedPlaylist.name);
					if (this.expander != null) {
						String[] fileNames = resources.getStringArray(filesResourceID);
						String[] titles = resources.getStringArray(titlesResourceID);
						String[] descriptions = resources.getStringArray(descriptionsResourceID);
						String[] trackTypes = resources.getStringArray(trackTypesResourceID);
						// Copies the metadata fields so the expanded playlist keeps the creator,
						// owner, annotation, image and info of the current one.
						this.expander.creator = lastSavedPlaylist.creator;
						this.expander.ownerName = lastSavedPlaylist.ownerName;
						this.expander.annotation = lastSavedPlaylist.annotation;
						this.expander.image = lastSavedPlaylist.image;
						this.expander.info = lastSavedPlaylist.info;
						playlist = this.expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after expansion, so a cancel received during expand discards the result.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, flatPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist. currentPlaylist is replaced with it
				// below.
				AudioService.onPlaylistExpanded(playlist);
				// broadcast successful expand.
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers get that broadcast before SAVED
				// or the save error.
				if (save) { savePlaylist(playlist, filename); }
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, flatPlaylistId);
				return;
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, but only when both the playlist and the filename
			// pass its checks.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued. The cancel intent
		// is still queued afterwards and reaches onHandleIntent, where it does nothing. stopSelf()
		// asks the whole service to stop, not just the current task.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set the cancel flag before the queued intents reach onHandleIntent().
			this.cancelled = true;
			if (this.playlistIo != null) { this.playlistIo.mode = Playlist.FileStore.LoaderMode.CANCELLED; }
			if (this.expander != null) { this.expander.cancel(); }
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
