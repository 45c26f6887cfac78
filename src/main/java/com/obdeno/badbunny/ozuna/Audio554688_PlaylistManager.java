/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, reporting each
 * outcome by local broadcast and recording its progress as a PlaylistStatus kept both in memory
 * and in shared preferences, where the static readers query it. The three actions share the static
 * current playlist: load sets it, expand reads and replaces it, and save writes it to a file, so
 * expand and save act on whatever an earlier load or expand left there. Cancellation arrives
 * through onStartCommand, which runs on the main thread, and flags the service and cancels any
 * running FileStore or Expander. The worker thread sees those changes because the fields are
 * volatile.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554688_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread reach into the loader and
	 * expander while onHandleIntent may still be using them.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name,
	 * so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private final static String SHARED_PREFS_FILE = "com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager";
	private final static String STATUS_SHARED_PREF = "STATUS";
	private final static String ACTION_PREFIX = "com.obdeno.badbunny.ozuna.Audio554688.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String EXTRA_PREFIX = "com.obdeno.badbunny.ozuna.PlaylistManager.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max age extra.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; //1 day
	/**
	 * Static, so it outlives a single service instance and is visible to other classes through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audio554688_PlaylistManager() {
		super("Audio554688_PlaylistManager");
	}

	// This method will be invoked on the handler thread with a request to process
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			Playlist results;
			Intent broadcast;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of 0 or less turns off the staleness check in loadPlaylist;
				// createLoadIntent passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					results = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even when a playlist was read, so a cancelled load never
					// replaces the current playlist.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (results != null) {
						Audio554688_PlaylistManager.setCurrentPlaylist(results);
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, results.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// The status tells receivers why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING; a loader that reports failure without
						// throwing leaves it at LOADING.
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				results = currentPlaylist;
				if (results != null) {
					String currentPlaylistId = results.id;
					Playlist newPlaylist = null;
					// All four ids must be supplied, since 0 is not a valid resource id for
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					} else if (results != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.Expander(results.id, results.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Carried over so the expanded playlist keeps the current one's
								// creator, annotation, info and image.
								expander.creator = results.creator;
								expander.ownerName = results.ownerName;
								expander.annotation = results.annotation;
								expander.info = results.info;
								expander.image = results.image;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled during expand by onStartCommand or onDestroy;
					// in that case the built result is discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Called before results is reassigned, with the expanded playlist.
						AudioService.onPlaylistExpanded(newPlaylist);
						results = newPlaylist;
						if (results != null) {
							Audio554688_PlaylistManager.setCurrentPlaylist(results);

							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, results.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so receivers first hear of the
						// expansion and then get a saved or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(results, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist leads savePlaylist to ERROR_SAVING.
				results = Audio554688_PlaylistManager.getCurrentPlaylist();
				String newFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(results, newFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so a cancel takes effect at once rather than
			// waiting behind earlier requests; the flag is only ever set to true, so it stays for
			// the rest of this instance's life.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.FileStore.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; other loader activity is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.mode = Playlist.FileStore.LoaderMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Ends with SAVED and a saved broadcast on success, or falls through to ERROR_SAVING for a
	 * null playlist, an empty or null filename, or an IOException; the return inside the try keeps
	 * success from reaching the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.FileStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Filename and playlist id are added only when given, so receivers must expect either extra to
	 * be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SHARED_PREF, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file loads, is fresh and is read. For example, with maxAgeMillis
	 * 86,400,000 and a file last modified two days earlier, ageMillis is 172,800,000, which is
	 * greater, so the status is STALE and null comes back. A negative age, when lastModified is
	 * later than the current time, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.FileStore();

		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before the load, so time spent loading does not add to the measured age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long ageMillis = currentTimeMillis - loader.lastModified;
						if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh read notifies AudioService; stale, missing or failed loads
						// do not.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
	 * constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_SHARED_PREF)) {
			final String statusName = prefs.getString(
					STATUS_SHARED_PREF,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True during a load or an expand, as last recorded by setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True during a save or an expand.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Used for an explicit load: a max age of 0 makes loadPlaylist skip the staleness check and
	 * read the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio554688_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //always load from file
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Plain static assignment with no locking; onHandleIntent sets it from the worker thread.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
