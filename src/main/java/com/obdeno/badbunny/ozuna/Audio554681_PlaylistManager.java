/*
 * Runs playlist loading, expanding and saving as queued IntentService jobs on one background
 * worker, and reports each outcome to the rest of the app through local broadcasts. A load reads a
 * file through Playlist.FileStore, rejects it if stale and keeps the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist with it and may save it. A save writes currentPlaylist to a
 * file. Every status change goes both to a volatile field and to shared preferences, so other
 * components can query progress through the static readers without binding to the service.
 */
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
 * Load, save or expand a playlist.
 * 
 * Actions are performed on a playlist object via intents.
 * An advantage of performing an action via an intent being that the action can
 * take place in the background, with results being broadcast.
 * Also operations are queued, so they don't occur simultaneously.
 * @see Playlist
 */
public class Audio554681_PlaylistManager extends IntentService {
    /**
     * Prefix all intent actions with the package name and class name.
     */
	private final static String ACTION_PREFIX = "com.obdeno.badbunny.ozuna.";
	private final static String CLASS_NAME = "Audio554681";
	private final static String THIS_CLASS_NAME = "Audio554681_PlaylistManager";
	private final static String MANAGER_NAME = "PlaylistManager";
	/**
	 * Action and broadcast names include CLASS_NAME, while the extra keys below leave it out, so
	 * the two kinds of key differ in form.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".action.CANCEL";
	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".broadcast" + ".PLAYLIST_LOADED";
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".broadcast" + ".PLAYLIST_NOT_LOADED";
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".broadcast" + ".PLAYLIST_EXPANDED";
	private final static String ACTION_ERROR = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".broadcast" + ".ERROR";
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".broadcast" + ".PLAYLIST_SAVED";
	private final static String EXTRA_PREFIXED_FILENAME = ACTION_PREFIX + MANAGER_NAME + ".extra.FILENAME";
	private final static String EXTRA_PREFIXED_MAX_AGE_MILLISECS = ACTION_PREFIX + MANAGER_NAME + ".extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_PREFIXED_PLAYLIST_ID = ACTION_PREFIX + MANAGER_NAME + ".extra.PLAYLIST_ID";
	private final static String EXTRA_PREFIXED_FILES_RES_ID = ACTION_PREFIX + MANAGER_NAME + ".extra.FILES_RES_ID";
	private final static String EXTRA_PREFIXED_TITLES_RES_ID = ACTION_PREFIX + MANAGER_NAME + ".extra.TITLES_RES_ID";
	private final static String EXTRA_PREFIXED_DESCRIPTIONS_RES_ID = ACTION_PREFIX + MANAGER_NAME + ".extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_PREFIXED_TRACK_TYPES_RES_ID = ACTION_PREFIX + MANAGER_NAME + ".extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PREFIXED_SAVE_AFTER_EXPANDING = ACTION_PREFIX + MANAGER_NAME + ".extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PREFIXED_STATUS = ACTION_PREFIX + MANAGER_NAME + ".extra.STATUS";
	private final static String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME;
	private final static String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and cancellation works by writing them from one
	 * thread and reading them on the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  // Status of the PlaylistManager so the UI can display.
	private volatile boolean cancelled;  // Any operation cancelled?
	private volatile Playlist.FileStore fileStore;  // Playlist file store for loading and saving a playlist.
	private volatile Playlist.Expander expander;  // Playlist expander for expanding a playlist into a new playlist.
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;  // Broadcasts playlist events.
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; a later expand or save finds it here.
	 */
	private static Playlist currentPlaylist;

	public Audio554681_PlaylistManager() {
		super(THIS_CLASS_NAME);
	}
	/**
	 * Returns the prefix that the action and broadcast names above share, so receivers can build
	 * or match them.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + CLASS_NAME + "." + MANAGER_NAME + ".";
	}
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREFERENCE)) {
				String statusName = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
    
    /**
     * Counts EXPANDING as loading too, because expanding produces the playlist the UI is waiting
     * for.
     */
    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false);
	}
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING ? true : false);
	}
    /**
     * Unlike isLoading, this covers SAVING and EXPANDING but not LOADING.
     */
    static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false);
	}
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent with no
     * max-age extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio554681_PlaylistManager.class);
    	intent.putExtra(EXTRA_PREFIXED_FILENAME, playlistFileName);
    	intent.putExtra(EXTRA_PREFIXED_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, before it is queued, so a cancel
	 * can reach a job already running on the worker; the cancel intent itself is still queued and
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.mode = Playlist.FileStore.LoaderMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a half-written file is not abandoned; only loads
		// and expansions are cut short here.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null) {
				if (fileStore.isLoading() || fileStore.isSaving()) {
					fileStore.mode = Playlist.FileStore.LoaderMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PREFIXED_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIXED_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// If anything has been cancelled, broadcast an error instead.
					if (cancelled
							|| (fileStore != null && fileStore.isCancelled()
							|| (expander != null && expander.isCancelled()))) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					
					// By now loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING, or left
					// LOADING when the store failed or was cancelled without throwing; the
					// broadcast carries that status name so receivers can tell why.
					if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIXED_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PREFIXED_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							// Indicate the playlist has been loaded via a broadcast,
							// including the file name.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep a reference to the loaded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIXED_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PREFIXED_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding works only on a playlist that an earlier load or setCurrentPlaylist
				// has put in currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				final String playlistId;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName;
				boolean saveAfterExpanding;
				
				if (playlist != null) {
					playlistId = playlist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A missing extra leaves an id of 0, which getStringArray rejects with
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra(EXTRA_PREFIXED_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_PREFIXED_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_PREFIXED_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_PREFIXED_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_PREFIXED_FILENAME);
				// An empty file name turns saving off; a null name with the flag set still passes
				// here, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = 
						!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIXED_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field rather than a local so that onStartCommand and
						// onDestroy can cancel it while expand is running; the metadata copied
						// below carries over to the new playlist.
						expander = new Playlist.Expander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.creator = playlist.creator;
							expander.ownerName = playlist.ownerName;
							expander.annotation = playlist.annotation;
							expander.info = playlist.info;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// A cancelled expander may still return a playlist, so its state is checked before
				// the result is used.
				if (expander != null) {
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out
					// and before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Keep a reference to the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIXED_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// Save the play list to a file, including expanded file names.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this job reaches the front of the
				// queue, which may be an expanded playlist from an earlier job.
				setStatus(PlaylistStatus.SAVING);
				// Save the currently loaded playlist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIXED_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING before touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null ||
			fileName == null ||
			"".equals(fileName)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Setting SAVING before the store exists matters because onDestroy skips cancelling the
		// file store while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so a cancel arriving mid-save can set its mode to CANCELLED.
		fileStore = new Playlist.FileStore(playlist);
		try {
			if (fileStore == null) 
				return;
			fileStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
	}

	/**
	 * Loads a playlist from a file.
	 *
	 * @param playlistFileName  The file name of the playlist.
	 * @param maxAgeMillisecs   The maximum age of the stored playlist before it is
	 * 							treated as stale, or 0 for no limit.
	 * @return The playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		fileStore = new Playlist.FileStore();
		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
				fileStore.load(this, playlistFileName);
				// A cancelled or failed load skips everything here and returns null without
				// changing the status from LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Has the file become stale?
					long playlistAgeMillisecs = now - fileStore.lastModified;
					if (maxAgeMillisecs > 0) {
						if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The file is read into a playlist only after the age check passes, so a stale
					// file is never parsed.
					playlist = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcast after SAVED has been stored, so a receiver that calls readStatus sees the finished
	 * state.
	 */
	private void broadcastPlaylistSaved(String playlistFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIXED_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every error broadcast carries the current status name, which tells receivers which failure
	 * or cancellation happened; the file name and playlist id are added only when known.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIXED_STATUS, status.name());
		if (playlistFileName != null)
			broadcastIntent.putExtra(EXTRA_PREFIXED_FILENAME, playlistFileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PREFIXED_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Keeps the in-memory field, used by broadcastError and onDestroy, in step with the stored
	 * value read by the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PREFERENCE, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = 
				getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
			if (preferences != null) {
			    SharedPreferences.Editor editor = preferences.edit();
			    if (editor != null) {
			        // The enum name is stored so readStatus can turn it back with valueOf; commit
			        // writes synchronously, so another component reading right afterwards sees the
			        // new status.
			        editor.putString(key, status.name());
			        editor.commit();
			    }
			}
	}
}
