/*
 * Runs playlist work on the service's single worker thread, where each queued intent either loads
 * a playlist from a named file, expands the current playlist from four string-array resources, or
 * saves the current playlist to a file. Each step records a PlaylistStatus both in the volatile
 * status field and in a private SharedPreferences file, so other components can poll progress
 * through the static getStatus helpers. Outcomes go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist lives in a static field that EXPAND
 * and SAVE read, while a CANCEL intent is acted on in onStartCommand by setting flags the worker
 * checks.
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
 * IntentService that loads, expands and saves a playlist in the background
 * and reports the results through local broadcasts.
 */

public class Audio591698_PlaylistManager extends IntentService {
    /**
     * Only handed out through getKeyPrefix; the status entry itself is stored under the bare
     * KEY_STATUS inside the PREFS_NAME preferences file.
     */
    private static final String KEY_PREFIX = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.";
    private static final String PREFS_NAME = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions handled in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand, which is where it has its effect.
     */
    private static final String ACTION_LOAD = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.obdeno.badbunny.ozuna.Audio591698.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Receivers must read results with these exact keys, which use a different prefix from the
     * action strings.
     */
    private static final String EXTRA_FILENAME = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist survives the service stopping itself once its queue empties; it is
     * written by LOAD and EXPAND on the worker thread and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is never reset, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last persisted status; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save so onDestroy and a CANCEL request can mark the operation in
     * progress as cancelled.
     */
    private volatile Playlist.FileStore loader;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio591698_PlaylistManager() {
      // The name passed to IntentService names its worker thread.
      super("Audio591698_PlaylistManager");
    }


    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio591698_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
        // however old it is; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error, and
     * otherwise the read playlist; each path except cancellation and loader failure records its
     * own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist list = null;
        loader = new Playlist.FileStore();
        if (loader != null) {
            try {
                // Taken before the load starts, so the time spent loading does not count toward
                // the file's age.
                long timestamp = System.currentTimeMillis();
                loader.load(this,filename); // IOException

                if (loader.isCancelled() || loader.hasFailed())
                    return list;

                // Example: with maxAge = DAY_IN_MILLIS (86,400,000) and lastModified 90,000,000
                // before timestamp, age exceeds maxAge and the result is STALE; a negative age,
                // meaning a modification time after timestamp, is treated as STALE too.
                long age = timestamp - loader.lastModified;
                if (maxAge > 0L &&
                   (age < 0L || age > maxAge)) {
                    updateStatus(PlaylistStatus.STALE);
                    return list;
                }

                // Only a fresh file reaches this point, so FRESH is recorded and AudioService is
                // told only about playlists that passed the age check.
                list = loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(list);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }


   /**
    * Reads the persisted status, so it works from any context without a reference to the running
    * service; a stored string that names no constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null && prefs.contains(KEY_STATUS)) {
                String value = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
            return status;
    }


    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }


    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }


    private void savePlaylist(Playlist list, String filename) {
        // A null list, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING and an error broadcast, the same end an IOException reaches.
        if (list != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.FileStore(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this,filename); // IOException
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below for failures only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /* no playlistId */);
    }


    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a receiver that calls getStatus after the next broadcast
        // already sees this value.
        saveStatus(KEY_STATUS, newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers record the error status with updateStatus
        // before calling; filename and id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Like the two helpers below, this checks the persisted value, which stays at its last state
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast path depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A file operation is marked cancelled unless the recorded status is SAVING, so an
        // in-progress save is left to finish while a load is abandoned.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {

            loader.mode = Playlist.FileStore.LoaderMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the filename is checked, so isLoadingOrExpanding reports true as
                // soon as handling starts.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /* no playlistId */);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load and wins over any result, so a
                    // playlist read just before a cancel is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                       (loader != null && loader.isCancelled()) ||
                       (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /* no playlistId */);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // gets the playlist named in the message.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent  = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, letting receivers tell STALE,
                        // NOT_FOUND and ERROR_LOADING apart.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Resources res = null;
                String filename = "";

                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one it fails at once.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* no filename */, null /* no playlistId */);
                    return;
                }
                String playlistId = playlist.id;

                // Absent extras default to 0, which is not a valid resource id, so callers must
                // pass all four array ids.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                 boolean saveAfterExpanding = intent.getBooleanExtra(
                                                    EXTRA_SAVE_AFTER_EXPANDING,
                                                    false);
                // An empty filename disables saving, while a null one leaves the flag as given, so
                // savePlaylist then ends in ERROR_SAVING.
                if ("".equals(filename))
                    saveAfterExpanding = false;

                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* no filename */, playlist.id);
                    return;
                } else if (playlist != null) {
                    res = getResources();
                    if (res != null) {
                        // Each request builds a new expander and keeps it in the field so
                        // onDestroy and onStartCommand can cancel it while it runs.
                        expander = new Playlist.Expander(playlist.id,
                                                        playlist.name);
                        if (expander != null) {
                            files = res.getStringArray(filesResourceId);
                            titles = res.getStringArray(titlesResourceId);
                            descriptions = res.getStringArray(descriptionsResourceId);
                            trackTypes = res.getStringArray(trackTypesResourceId);

                            // The expanded playlist keeps the current one's creator, annotation, info
                            // and image.
                            expander.creator = playlist.creator;
                            expander.ownerName = playlist.ownerName;
                            expander.annotation = playlist.annotation;
                            expander.info = playlist.info;
                            expander.image = playlist.image;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist, matching the LOAD path.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null /* no filename */, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // Recorded before AudioService is notified and before the broadcast, so both
                    // see EXPANDED when they query the status.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent  = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE request stores the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Reuses the save path, so the status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no resources were available or expansion produced no playlist.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* no filename */, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist, whether it came from LOAD, EXPAND or
                // setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * loader and expander while an earlier intent is still being handled; the intent is still
     * passed to super and queued afterwards, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.mode = Playlist.FileStore.LoaderMode.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service once the queue has drained; the cancelled flag also makes any
                // LOAD or EXPAND still queued in this instance end as cancelled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


}
