/*
 * Runs playlist work requested by intents on the IntentService worker thread. LOAD reads a
 * playlist file, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps the value in a volatile field and also commits it to shared
 * preferences, so the static helpers can read it from any component. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and a loaded or expanded playlist
 * is kept in the static currentPlaylist. A CANCEL intent is caught in onStartCommand on the main
 * thread and sets volatile flags that the worker checks after its load or expansion returns.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554689_PlaylistManager extends IntentService {

    public Audio554689_PlaylistManager() {
        super("Audio554689_PlaylistManager");
    }

    /**
     * Static, so a loaded or expanded playlist outlives the service instance; it is what EXPAND
     * starts from and what SAVE writes.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by setStatus on the worker thread and volatile so onDestroy on the main thread sees
     * the latest value; broadcastError also reads it for its STATUS extra.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; the worker checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Most recent FileStore from a load or save, kept so onDestroy and CANCEL can mark it
     * cancelled while the worker is inside it.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Expander expander;

    /**
     * Assigned in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Builds a LOAD intent for the given file. Because the max age is zero, a file of any age is
     * accepted; an intent without that extra falls back to a one-day limit in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.action.LOAD", null, context,
            Audio554689_PlaylistManager.class);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", filename);
        
        // A max age of zero disables the staleness check entirely
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. The status
     * stays LOADING if the read was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                // The time is taken before the read, so age is measured from the start of the
                // load. Example: with the one-day limit of 86,400,000 ms and a lastModified two
                // hours earlier, age is 7,200,000 ms and the playlist is read; at 25 hours the
                // status is STALE and null comes back.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // A negative age, meaning a timestamp in the future, counts as stale unless
                    // the check is disabled.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The file is old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exc) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from shared preferences rather than the instance field, so callers without
     * a service instance see the last committed value; UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            "com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, but not the extra keys, which
     * begin with a different prefix.
     */
    public static String getActionPrefix() {
        return "com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio554689_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new FileStore. A null playlist, a null or empty filename, or
     * an IOException ends in ERROR_SAVING with an error broadcast; success sets SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean result = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                result = true;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field for this instance and also commits the value, so the static status helpers
     * and broadcastError agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the value is stored before the caller goes on to broadcast.
     */
    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the STATUS extra, which is why every caller sets the status
     * first. The filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like isExpanding and isSavingOrExpanding, this tests the persisted status, so it reports
     * what the last setStatus stored even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // While saving, the loader is left alone; otherwise a load or save in progress is flagged
        // CANCELLED so the worker's isCancelled checks see it.
        if ((status == PlaylistStatus.SAVING) || (loader == null)) {
            // a save in progress is left to finish
        } else {
            if (loader.isLoading() || loader.isSaving()) {
                loader.mode = Playlist.FileStore.LoaderMode.CANCELLED;
            }
        }
        // An expander that has not finished is cancelled so a running EXPAND reports
        // CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.action.LOAD".equals(action)) {
				// The status is set before the filename is checked, so the helpers report LOADING
				// while the read runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; newLoadIntent always passes zero, which
				// turns the check off.
				long maxAgeMillis = intent.getLongExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the CANCEL flag, the loader's own state or a
					// cancelled expander. The expander field may still hold one from an earlier
					// EXPAND, and if that one is cancelled this load also counts as cancelled.
					boolean loadCancelled = cancelled;
					if (!loadCancelled) {
						if (loader != null) {
							if (loader.isCancelled()) {
								loadCancelled = true;
							}
						}
						if (!loadCancelled && expander != null) {
							if (expander.isCancelled()) {
								loadCancelled = true;
							}
						}
					}
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcast.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", filename);
							bcast.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(bcast);
						}
					} else {
						// The playlist is null here: the STATUS extra carries STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the read gave no result and threw
						// nothing.
						Intent bcast = new Intent();
						bcast.setAction("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						bcast.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS", status.name());
						bcast.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(bcast);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist already in currentPlaylist; with none, the
				// branch ends in ERROR_EXPANDING with no id.
				final Playlist existingPlaylist = currentPlaylist;
				final String existingPlaylistId;
				if (existingPlaylist != null) {
					existingPlaylistId = existingPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							"com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save, which savePlaylist then turns into ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the request without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						if ((existingPlaylist != null)) {
							final Resources res = getResources();
							if (res != null) {
								expander = new Playlist.Expander(
										existingPlaylist.id,
										existingPlaylist.name);
								if (expander != null) {
									final String[] files = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);
									// The new playlist keeps the existing playlist's id, name,
									// creator, owner name, annotation, info and image; only the
									// tracks come from the four string arrays.
									expander.creator = existingPlaylist.creator;
									expander.ownerName = existingPlaylist.ownerName;
									expander.annotation = existingPlaylist.annotation;
									expander.info = existingPlaylist.info;
									expander.image = existingPlaylist.image;
									playlist = expander
											.expand(files,
													titles,
													descriptions,
													trackTypes)
											.build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even when expand returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, and is called before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						do {
							if (playlist == null) {
								break;
							}
							Intent bcast = new Intent();
							bcast.setAction("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the expanded playlist.
							currentPlaylist = playlist;
							bcast.putExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(bcast);
						} while (false);
						// The save runs only after the expanded playlist is current and broadcast,
						// and it writes that new playlist.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME"));
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread rather than queued, because the worker may
            // be busy with the very request being cancelled; the volatile fields let it see the
            // change. The intent still goes to super, where it matches no branch of
            // onHandleIntent.
            if ("com.obdeno.badbunny.ozuna.Audio554689.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
