/*
 * Runs playlist jobs one at a time on an IntentService worker thread: it loads a playlist from a
 * file, saves the current playlist, or builds an expanded playlist from string-array resources.
 * Each job reports its outcome through local broadcasts. Each step's status goes into both a field
 * and a private preferences file, so the static readers can check progress from any component. The
 * current playlist lives in a static field that LOAD and EXPAND replace and that SAVE and EXPAND
 * read, so a playlist must be loaded or set before those two do anything. CANCEL is handled in
 * onStartCommand on the main thread, while the worker may still be busy, through volatile fields.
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

public class Audio554683_PlaylistManager
    extends IntentService
{
    /**
     * onHandleIntent dispatches on these actions; CANCEL does its work in onStartCommand instead.
     */
    public static final String ACTION_CANCEL = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.action.EXPAND";

    /**
     * Each of these local broadcasts carries CATEGORY_DEFAULT and some of the EXTRA_ keys below.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.badbunny.ozuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The key under which setStatus stores the status name and readStatus looks it up.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single intent and service instance; LOAD and EXPAND replace it and
     * SAVE writes it out.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy on the main thread read and cancel
     * them while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.FileStore fileStore = null;
    private volatile Playlist.Expander expander = null;
    /**
     * The last status set in this instance; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and not cleared afterwards, so any later LOAD or EXPAND handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
     * extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio554683_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio554683_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio554683_PlaylistManager");
    }

    // Returns null when the stored playlist is missing, stale or unreadable.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Each load gets a new store in the shared field, so a CANCEL arriving now marks this
        // load.
        fileStore = new Playlist.FileStore();
        if (fileStore != null)
        {
            try
            {
                // The clock is read before loading, so a lastModified later than this gives a
                // negative age, and that counts as stale.
                long now = System.currentTimeMillis();
                fileStore.load(Audio554683_PlaylistManager.this, filename);
                // No status is set on cancel or failure, so LOADING stays stored and loadPlaylist
                // returns null.
                if (fileStore.isCancelled() || fileStore.hasFailed())
                    return playlist;
                // Example: with maxAge 86,400,000 (one day), a file 90,000,000 ms old is STALE and
                // null is returned; with maxAge 0 any age passes.
                long age = now - fileStore.lastModified;
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // This is the only path that returns a playlist; AudioService hears of it before
                // onHandleIntent sends its own broadcast.
                playlist = fileStore.readPlaylist(Audio554683_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // This is caught ahead of IOException, its superclass, so a missing file maps to
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The store wraps the playlist to write; as the shared field, it is what a CANCEL
            // marks.
            fileStore = new Playlist.FileStore(playlist);
            if (fileStore == null)
                return;
            try
            {
                // Only a normal return reaches SAVED and the saved broadcast; an IOException falls
                // through to the error path below.
                fileStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preferences are kept in step so readStatus elsewhere sees what this
     * instance reports.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(
                "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager",
                MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status before the worker
                // takes its next step.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is assigned in onCreate, so the broadcast helpers rely on that having
        // run.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed; filename and id are added only
        // when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that is no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
            "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(
                preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and also in isSavingOrExpanding, so during an expansion
     * both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    public static String getPrefix()
    {
        // Returns the action and broadcast prefix with its trailing dot; the EXTRA_ keys use a
        // different prefix.
        return "com.obdeno.badbunny.ozuna.Audio554683.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(Audio554683_PlaylistManager.this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING)
        {
            // A store still loading or saving is marked cancelled, and an expander that is running
            // or pending is cancelled.
            if ((fileStore != null) && (fileStore.isLoading() || fileStore.isSaving()))
                fileStore.mode = Playlist.FileStore.LoaderMode.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename check, so isLoading reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 to disable the
                // check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation turns the result into CANCELLED_LOADING, even if a playlist
                    // was read: the flag, a cancelled store, or a cancelled expander left by an
                    // earlier EXPAND.
                    if (!cancelled &&
                        ((fileStore == null) || !fileStore.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before sending, so receivers calling
                                // getLoadedPlaylist get the new playlist.
                                Audio554683_PlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Null here means STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the
                            // store failed without being cancelled; the status extra tells which.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever LOAD or EXPAND last stored, or what setLoadedPlaylist set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    Audio554683_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local that shadows the static, so this run works on one
                // playlist throughout.
                Playlist loadedPlaylist = Audio554683_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null)
                {
                    String playlistId = loadedPlaylist.id;
                    // A missing id defaults to 0, which is no valid resource, so getStringArray
                    // below throws Resources.NotFoundException.
                    final int resIdFiles = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    Playlist newPlaylist = null;
                    Resources resources;
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        "".equals(filename) ?
                        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel flag is checked before any resources are read or expansion
                    // starts.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if ((loadedPlaylist != null) && ((resources = getResources()) != null))
                    {
                        // The expander is kept in the shared field so that a CANCEL or onDestroy
                        // can stop it while it runs.
                        expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(resIdFiles);
                            String[] titles = resources.getStringArray(resIdTitles);
                            String[] descriptions = resources.getStringArray(resIdDescriptions);
                            String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                            // The expanded playlist keeps the creator, annotation, info and image
                            // of the playlist it was built from.
                            expander.creator = loadedPlaylist.creator;
                            expander.ownerName = loadedPlaylist.ownerName;
                            expander.annotation = loadedPlaylist.annotation;
                            expander.info = loadedPlaylist.info;
                            expander.image = loadedPlaylist.image;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancelled expander wins over a built playlist, so CANCELLED_EXPANDING is
                    // reported even if newPlaylist is set.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; the static reference is
                        // replaced only below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, so SAVE and receivers
                            // see the expanded playlist.
                            Audio554683_PlaylistManager.loadedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL acts while an
        // earlier intent is still being handled; it is still queued afterwards and does nothing in
        // onHandleIntent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (fileStore != null)
                fileStore.mode = Playlist.FileStore.LoaderMode.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Asks the service to stop; onDestroy then cancels any store or expander still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
