/*
 * Keeps a map of audio items keyed by source URI, starts their downloads through FileDownloader,
 * and saves and loads that map as named cache files through the saver, loader and updater
 * services. Each of those services reports back by local broadcast to one of four inner receivers.
 * The receivers update item status, release a reference count that keeps the service in the
 * foreground, and send their own AudioCache broadcasts. State shared by the receivers and the
 * public methods includes the current filename and map, one saving and one loading filename, the
 * modification and save times, and the set of pending URIs. A static registry maps filenames to
 * maps so a map can be found by name while it loads or saves. onCreate must run before any
 * broadcast or receiver code, since it sets broadcastManager.
 */
package com.obdeno.badbunny.ozuna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the active map belongs to. It is empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and each download intent carries it so the
     * receivers can tell whether an event belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * startSaving drops a request whose name equals this. The saver receiver acts only on
     * broadcasts naming it and then resets it to "". It is null until onCreate sets it to "".
     */
    private String savingFilename;				// 1 file save at a time
    /**
     * startLoading drops a request whose name equals this. The loader receiver matches CANCELLED,
     * FILE_NOT_FOUND and ERROR against it before resetting it to "".
     */
    private String loadingFilename;			// 1 file load at a time
    /**
     * Each saver outcome (SAVED, CANCELLED or ERROR) loads this name if it is non-empty, then
     * clears it. startLoading and the loader receiver also clear it when the name they handle
     * matches.
     */
    private String queuedFilename = "";		// load started once the current save finishes
    /**
     * Set by statusCallback on every status change and by the loader receiver after a load.
     * isDirty compares it with lastSavedTime.
     */
    private long lastModifiedTime;				// time of last modification
    /**
     * Takes savingStartTime, not the arrival time of SAVED. For example, a save starts at 1000, an
     * item changes at 1500 and SAVED arrives at 2000: lastSavedTime becomes 1000, which is below
     * 1500, so the map still counts as dirty.
     */
    private long lastSavedTime;					// time modification was last saved
    /**
     * Taken in startSaving just before the saver starts, then copied into lastSavedTime when that
     * save succeeds.
     */
    private long savingStartTime;				// time the running save began
    /**
     * Goes up by one for each download started through download(). Each release from a receiver
     * takes one off. When it reaches zero or below it is clamped to 0, the map is saved if dirty
     * and foreground mode ends.
     */
    private int foregroundCount;					// reference count of foreground download tasks
    /**
     * Created on the first add and set back to null whenever a removal empties it, which is why
     * isPending checks for null.
     */
    private Set<String> pendingDownloads;		// queued foreground downloads

    /**
     * The four receivers are built and registered in onCreate, and unregistered and nulled in
     * onDestroy. The null checks keep each one registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service builds or adopts. The map's delete result becomes a DELETED
     * broadcast with key and path, or an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean complete) {
            if (complete) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the instance is constructed. statusCallback is declared further down, and field
     * initializers run in textual order, so this map gets its status listener only when onCreate
     * runs.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Static and concurrent, so it outlives any one service instance and is reachable from other
     * components by filename. Entries are added by registerCache, startSaving and switchCache, and
     * removed after a merge-and-delete load.
     */
    final private static Map<String, AudioCacheMap> cacheRegistry = new ConcurrentHashMap<>();
    /**
     * The preference key for a missing file is this prefix followed by the filename.
     */
    private final static String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Taken in onCreate. It creates the channel and posts progress updates under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress text and bars set on it carry into later notifications
     * built from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through it, so none
     * of them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public AudioCacheService() {
    }

    /**
     * Creates the builder once, on the "audio_cache" channel that onCreate creates on API 26 and
     * later. It is ongoing, alerts only once and shows no time. Later calls return the same
     * builder with whatever content text and progress were last set on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one foreground reference. startForeground with the same notification id
     * replaces the shown notification, so one ongoing notification covers any number of concurrent
     * downloads.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, so
     * registerCache("a", null) unregisters "a".
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, and for a name with no registered map.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Writes true under the prefixed key in a private preferences file named after this class's
     * simple name. apply() commits in the background. loadAndMerge reads the flag through
     * isNotFound to skip files already merged or missing.
     */
    private static void markNotFound(Context context, String filename) {
        // mark not found in prefs
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the key was never written.
     */
    private static boolean isNotFound(Context context, String filename) {
        // read not found flag from prefs
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            return prefs != null && prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
        }
        return false;
    }

    /**
     * Saves the active map under currentFilename only when changes are newer than the last
     * successful save. Before setCurrentFile runs, currentFilename is empty, so startSaving does
     * nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent by download() when the target file already exists and no overwrite was asked for, in
     * place of starting the downloader.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // already in cache
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by setCurrentFile before the active map is replaced. Registering the old map under
     * its name first keeps it reachable through getCache, so switching back to that file reuses it
     * instead of loading again.
     */
    private void saveCurrent() {
        // register old cache
        registerCache(currentFilename, cache);
        // save old cache
        saveCache(currentFilename);
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename when
     * SAVE_CACHE names another file.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Capacity passed to every AudioCacheMap this service builds.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * True while some change is newer than the start of the last successful save (see
     * lastSavedTime).
     */
    private boolean isDirty() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Set semantics, so adding a URI twice leaves one entry. The DOWNLOADING broadcast also adds
     * URIs here, so a download started elsewhere becomes pending too.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or when no set exists yet.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * The saver is told only the filename, so the map is registered under that name first, where
     * the saver can look it up. A repeat request for the name already being saved is dropped. A
     * different name replaces savingFilename, so only that name's outcome broadcast is acted on
     * afterwards. ContextCompat starts it as a foreground service on API 26 and later and as a
     * plain service before that.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService. The outcome arrives in
     * AudioCacheLoaderReceiver. A request for the name already loading is dropped. A load that
     * starts also clears queuedFilename when the names match, so the saver receiver does not start
     * it a second time.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // clear queuedFilename if matched
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance. onUnbind returns true, so
     * Android calls onRebind for clients that bind again later.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the active map's listener and the
     * four receivers. All later work depends on these.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration, which suits an ongoing download
        // notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map only if it is missing or is the shared EMPTY map, so a map built at
        // construction is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attached here because statusCallback was still null when the field initializer built the
        // map.
        cache.onStatusChanged = statusCallback;

        // Listens for the downloader's five outcomes. The DEFAULT category must be present on the
        // broadcasts for the filter to match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.badbunny.ozuna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Listens for the saver's three outcomes. The save slot is reset once the receiver is
        // registered.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the null left from construction so later equals checks against it compare
                // against "".
                savingFilename = "";
            }
        }

        // Listens for the loader's four outcomes: LOADED, FILE_NOT_FOUND, CANCELLED and ERROR.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset as for saving, so the first startLoading compares against "".
                loadingFilename = "";
            }
        }

        // Listens for AudioCacheUpdater, which records downloads that finish for a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first so no callback runs against a half-torn-down service. It
     * resets the save and load slots, saves if dirty, then detaches the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the slots were reset, so a save of the same name is not dropped. startSaving
        // registers the map, so the saver can still reach it after the field is cleared below.
        saveIfChanged();

        // clear data
        if (cache != null) {
            // The map may stay reachable through the static registry, so its callbacks into this
            // service are cut before the service goes away.
            cache.onStatusChanged = null;
            cache.onDeleteResult = null;
        }
        // Later public calls see no map and return their empty defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. An action not listed here does nothing. START_NOT_STICKY
     * tells the system not to recreate the service after it is killed unless new start intents are
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Any start brings the service up and runs onCreate, so this action has no other work.
        if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
            // use current filename if filename unspecified
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                // An unnamed save targets the current file. If there is no current file either,
                // the name stays empty and startSaving ignores it.
                filename = currentFilename;
            }
            // save unless only-if-changed is set and nothing changed
            if (!intent.getBooleanExtra(
                    "com.obdeno.badbunny.ozuna.extra.ONLY_IF_CHANGED", false)
                    || isDirty()) {
                // Reached when ONLY_IF_CHANGED is false, or when it is true and isDirty() holds.
                // For example, with the flag set and no change since the last save started,
                // nothing is saved.
                saveCache(filename);
            }
        } else if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
            // use current filename if filename unspecified
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // The same fallback as for saving applies, and startLoading ignores an empty result.
            startLoading(filename);
        } else if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                    .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
            boolean overwrite = intent
                    .getBooleanExtra("com.obdeno.badbunny.ozuna.extra.OVERWRITE", false);
            boolean autoplay = intent
                    .getBooleanExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT");
            // OVERWRITE, AUTOPLAY and the autoplay PendingIntent pass straight through to
            // download(). The boolean return value is dropped here.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.obdeno.badbunny.ozuna.AudioCache.action.DELETE")) {
            String fromUri = intent
                    .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
            // The outcome comes back later as a DELETED or ERROR broadcast, or arrives right away
            // as a status change when the file is already gone.
            deleteCache(fromUri);
        }

        // No command is redelivered if the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind for a later bind instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The filename must not be null, since length() is called on it. An empty name is ignored.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Three cases follow. The same name returns at once. With no current file, the
                // active map is merged into the new file's map, so items added before any file was
                // chosen carry over. Otherwise the old map is saved under its own name and the
                // switch happens without merging.
                if (filename.equals(currentFilename)) {
                    // no need to change file
                    return;
                } else if (currentFilename == null
                        || currentFilename.length() <= 0) {
                    // no current file, merge the current cache into the new one
                    switchCache(filename, true);
                    return;
                }
                // save current cache
                saveCurrent();
            }
            // Also reached when there is no active map, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set. The merge branch of
     * AudioCacheLoaderReceiver then folds the active map into the loaded one, deletes the file and
     * marks it not found. This load does not set loadingFilename, so startLoading's duplicate
     * check does not cover it.
     */
    public final void loadAndMerge(String filename) {
        // skip files known to be missing and the current file
        if (filename.length() > 0
                && !isNotFound(this, filename)) {
            // Merging the current file into itself would mean deleting the file the active map is
            // saved to.
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
                intent.putExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When a map is registered under the name, it is adopted and given both callbacks, and with
     * doMerge the active map's items are added into it first. Otherwise a fresh map is made,
     * registered under the name so the loader and later lookups can find it, and its load is
     * started. When LOADED arrives for the current file, the loader receiver calls this again with
     * doMerge true and picks up whatever map the registry then holds under the name.
     */
    private void switchCache(String filename, boolean doMerge) {
        AudioCacheMap newCache = getCache(filename);

        // The callbacks are reassigned because a registered map may still carry hooks from an
        // earlier service instance, or none.
        if (newCache != null) {
            // switch to existing cache
            // set callbacks for newCache
            newCache.onDeleteResult = deleteCallback;
            newCache.onStatusChanged = statusCallback;
            // merge the current cache in first if not the same
            if (doMerge && cache != null && newCache != cache) {
                newCache.addFrom(cache);
            }
            cache = newCache;
        } else {
            // no existing cache
            // create, start loading, and register
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // set callback for new cache
            cache.onStatusChanged = statusCallback;
            // new cache loading async so make it available
            registerCache(filename, cache);
            // new cache loading async so start loading
            startLoading(filename);
        }
        // Assigned last, so the merge and load logic above still saw the previous name.
        currentFilename = filename;
    }

    /**
     * Same as download with no overwrite and no autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        // delegate to master download handler
        return download(fromUri, false, false, null);
    }

    /**
     * Main download entry. A URI already in the pending set returns true at once and does not
     * touch the foreground count. A download that starts shows the foreground notification, which
     * adds one to foregroundCount. The matching release comes from a DOWNLOADED, CANCELLED or
     * ERROR broadcast for a current or pending item. Returns false when there is no map, the URI
     * is null or empty, or caching is disabled.
     */
    public final boolean download(String fromUri, boolean overwrite,
                            boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true without a second downloader start or another
        // foreground reference.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Downloads when overwrite is asked for, when the URI is not marked cached, or
                // when it is marked cached but its file is missing. For example, a cached item
                // whose file was removed from disk is downloaded again.
                if (overwrite || !cache.isCached(fromUri)
                        || !new File(cache.getItemPath(fromUri)).exists()) {
                    // With caching disabled nothing is queued, and control falls through to the
                    // false return at the end.
                    if (CachePreferences.isCacheEnabled()) {
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Each started download takes one foreground reference here. The receivers
                        // release it when DOWNLOADED, CANCELLED or ERROR arrives, or when the
                        // updater reports back.
                        showForegroundNotification(builder.setContentText("").build());
                        // The status change goes through statusCallback, which marks the map
                        // modified and broadcasts STATUS_CHANGE.
                        cache.setItemStatus(fromUri,
                                CacheItem.CacheState.QUEUED);
                        // create the cache dir lazily
                        new File(cache.getCacheDirectory()).mkdirs();
                        // first get path
                        String toPath = cache.getNewCachePath(fromUri);
                        // A new path is chosen on every start, even for an overwrite. The intent
                        // then reads the path back from the map so both agree.
                        cache.setItemPath(fromUri, toPath);
                        // then start the intent
                        Intent intent = new Intent(this, FileDownloader.class);
                        // FROM_URI is the key every downloader broadcast carries back, and the
                        // receivers look items up by it.
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH",
                                cache.getItemPath(fromUri));
                        // Only audio types are requested. HTML responses are also listed as
                        // unacceptable below.
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", autoplay);
                        // The receivers compare this with currentFilename. If the user switches
                        // files before the download ends, DOWNLOADED is forwarded to
                        // AudioCacheUpdater to record it in this file.
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets false here. The overwrite argument only
                        // decides whether this method starts a download at all.
                        intent.putExtra("com.obdeno.badbunny.ozuna.extra.OVERWRITE", false);
                        // The list is handed to the downloader under UNACCEPTABLE_MIME_TYPES, with
                        // text/html as its one entry.
                        ArrayList<String> types = new ArrayList<>();
                        types.add("text/html");
                        intent.putStringArrayListExtra("com.obdeno.badbunny.ozuna.extra.UNACCEPTABLE_MIME_TYPES", types);
                        startService(intent);
                        // Added after the start, so a repeat request for the same URI returns
                        // early at the isPending check.
                        addPendingDownload(fromUri);
                        return true;
                    }
                } else {
                    // already downloaded
                    cache.setItemStatus(fromUri,
                            CacheItem.CacheState.READY);
                    // Sets the item READY, then reports it with its existing path. No foreground
                    // reference is taken, since nothing was started.
                    broadcastAlreadyInCache(fromUri,
                            cache.getItemPath(fromUri));
                    return true;
                }
            }
        }
        // Reached with no map, a null or empty URI, or caching disabled.
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The downloader's CANCELLED
     * broadcast then sets the status and releases the foreground reference in
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Any other status, such as READY or ERROR, means no download is running here, so
                // no request is sent.
                CacheItem.CacheState status = cache.getItemStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED
                        || status == CacheItem.CacheState.DOWNLOADING) {
                    // send cancel intent
                    Intent intent = new Intent("com.obdeno.badbunny.ozuna.FileDownloader.action.CANCEL",
                            null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
                    intent.putExtra("com.obdeno.badbunny.ozuna.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.obdeno.badbunny.ozuna.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the deletion has started or the file is already gone, not when it
     * completes. The outcome arrives later through the delete task's callback. Requires caching to
     * be enabled and the URI to be marked cached. Once the file is gone, the flag set on
     * DOWNLOADED is cleared and the status returns to READY.
     */
    public final boolean deleteCache(final String fromUri) {
        // Every guard must hold, or nothing is deleted and false is returned. An empty stored path
        // also returns false.
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled() && cache.isCached(fromUri)) {
            final String toPath = cache.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The callback reads the field cache when it fires, so the flag and status
                    // land on whichever map is active at that moment.
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // clear the flag and notify
                                cache.setItemFlag(fromUri, false);
                                cache.setItemStatus(fromUri,
                                        CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                // there was an error
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }
                    ).execute(toPath);

                } else {
                    // clear the flag
                    cache.setItemFlag(fromUri, false);
                    // With the file already gone, the item goes back to READY with no DELETED
                    // broadcast.
                    cache.setItemStatus(fromUri,
                            CacheItem.CacheState.READY);
                }
                // True means only that the deletion started or the file was already absent.
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, callers get CacheItem.getEmpty() instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.getEmpty();
    }

    /**
     * This accessor and the ones below hand the call to the active map. With no map (before
     * construction ends or after onDestroy) reads return false or "" and writes are dropped.
     */
    public final boolean hasItem(String fromUri) {
        return cache != null && cache.hasItem(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    /**
     * Status changes the map reports reach statusCallback, which marks the map modified and
     * broadcasts STATUS_CHANGE.
     */
    public final void setItemStatus(String fromUri,
                              CacheItem.CacheState value) {
        if (cache != null) {
            cache.setItemStatus(fromUri, value);
        }
    }

    public final void setItemIntStatus(String fromUri,
                                 int value, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setItemIntStatus(fromUri, value, status);
        }
    }

    public final void setItemInt(String fromUri, int value) {
        if (cache != null) {
            cache.setItemInt(fromUri, value);
        }
    }

    public final void setItemFlag(String fromUri, boolean value) {
        if (cache != null) {
            cache.setItemFlag(fromUri, value);
        }
    }

    public final String getItemKey(String fromUri) {
        if (cache != null) {
            return cache.getItemKey(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Hooked onto every map this service uses. Each reported change stamps lastModifiedTime, which
     * keeps isDirty true until a save that began after it succeeds. The change is also broadcast
     * and passed to the optional statusListener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key,
                                    CacheItem.CacheState newStatus) {
            // Stamped before the broadcast, so a listener that asks for a save on hearing it sees
            // the map as dirty.
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };
    /**
     * Optional extra listener, checked for null before each use.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Sends ERROR carrying a message and the file or key it concerns. broadcastError sends the
     * same action with neither.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used after a download finishes for the active map and after the updater records one in
     * another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load for the current file lands and after a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty FILE and no message, used when no message is at hand.
     */
    final void broadcastError() {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same CANCELLED action covers both cancelled saves and cancelled loads, told apart only
     * by FILENAME.
     */
    final void broadcastCancelled(String filename) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted cache file for the URI, from deleteCache's task or from the map's
     * deleteCallback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name string, so it must not be null.
     */
    final void broadcastStatusChange(String fromUri,
                                     CacheItem.CacheState status) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.STATUS", status.name());
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's outcomes for the name in savingFilename. All three clear the save slot
     * and start any queued load. Only SAVED moves lastSavedTime, so after a cancelled or failed
     * save the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED for any other name is ignored, for example one left from a save that a later
            // startSaving for a different name displaced.
            if ("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                // only the file being saved counts
                if (filename != null
                        && filename.equals(savingFilename)) {
                    // record save time: changes made while saving stay unsaved
                    lastSavedTime = savingStartTime;
                    // broadcast saved
                    broadcastSaved(filename);
                    // no longer saving
                    savingFilename = "";

                    // A load queued behind a save starts only once the save has ended in some way.
                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        // follow-up load queue
                        startLoading(queuedFilename);
                        // queued load started - clear queue
                        queuedFilename = "";
                    }
                }
            } else if ("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                // Same handling as SAVED without moving lastSavedTime, so changes remain unsaved.
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    // broadcast cancelled
                    broadcastCancelled(filename);
                    // no longer saving
                    savingFilename = "";

                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        // follow-up load queue
                        startLoading(queuedFilename);
                        // queued load started - clear queue
                        queuedFilename = "";
                    }
                }
            } else if ("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Reports a generic error without the filename. The map stays dirty for the next
                // saveIfChanged.
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                if (filename != null
                        && filename.equals(savingFilename)) {
                    // broadcast error
                    broadcastError();
                    // no longer saving
                    savingFilename = "";

                    if (queuedFilename != null
                            && queuedFilename.length() > 0) {
                        // follow-up load queue
                        startLoading(queuedFilename);
                        // queued load started - clear queue
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started by startLoading and by loadAndMerge, told apart by the
     * MERGE_AND_DELETE flag the loader returns.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // load
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                // The loader sends back the flag it was started with. Missing means a plain load.
                boolean merge = intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE", false);
                // A null or empty filename is ignored whether or not the merge flag is set.
                if (filename != null && filename.length() > 0) {
                    if (!merge) {
                        // A plain load acts only when it is for the current file. It switches to
                        // the registered map with merging, clears a matching queued name, marks
                        // the map modified so the merged result is saved, reports LOADED and frees
                        // the load slot.
                        if (filename.equals(currentFilename)) {
                            // switch to the loaded cache, merging the current one in
                            switchCache(filename, true);
                            // check whether to clear the queued filename
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // we loaded - mark as modified
                            lastModifiedTime = System.currentTimeMillis();
                            // broadcast loaded
                            broadcastLoaded(filename);
                            // no longer loading
                            loadingFilename = "";
                        }
                    } else {
                        // merge the loaded cache with the current one unless it is the current file
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map must be registered under its filename to be adopted.
                            // Otherwise the broadcast does nothing.
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    // set callbacks for otherCache
                                    otherCache.onDeleteResult = deleteCallback;
                                    // Hooked up before it becomes the active map, so status and
                                    // delete events reach this service.
                                    otherCache.onStatusChanged = statusCallback;
                                    // merge the current cache in first if not the same
                                    if (otherCache != cache && cache != null) {
                                        // The active map's items go into the loaded map, which
                                        // then replaces it.
                                        otherCache.addFrom(cache);
                                    }
                                    // From here on the loaded map holds both sets of items and
                                    // serves the current file.
                                    cache = otherCache;
                                    // Re-registering under the current name makes later saves of
                                    // that name write the merged map.
                                    registerCache(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted in the
                                // background.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // delete the merged file in the background, ignoring the result
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // mark not found
                                markNotFound(AudioCacheService.this, filename);
                                // unregister
                                if (filename.length() > 0) {
                                    // The merged file's name no longer maps to any map, and
                                    // markNotFound above keeps loadAndMerge from asking for it
                                    // again.
                                    cacheRegistry.remove(filename);
                                }
                                // we loaded - mark as modified
                                lastModifiedTime = System.currentTimeMillis();
                                // broadcast loaded
                                broadcastLoaded(filename);
                            }
                        }
                    }
                }
            } else if ("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                // Acts only for the load in progress, so a cancel for a merge load, which never
                // sets loadingFilename, is ignored.
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFilename)) {
                    // broadcast event
                    broadcastCancelled(filename);
                    // no longer loading
                    loadingFilename = "";
                }
            } else if ("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge load the missing file is just recorded. For the tracked plain load
                // an error is reported and the slot freed.
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                // Marking not found here stops loadAndMerge from retrying a file that does not
                // exist.
                boolean merge = intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE", false);
                // The merge branch does not check the filename for null. markNotFound ignores a
                // null or empty name.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null
                        && filename.equals(loadingFilename)) {
                    // broadcast event
                    broadcastError();
                    // no longer loading
                    loadingFilename = "";
                }

            } else if ("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors on merge loads are ignored. An error on the tracked plain load is
                // reported and frees the slot.
                String filename = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE", false);
                // No broadcast is sent for a merge load's error, and nothing is marked not found.
                if (!merge && filename != null
                        && filename.equals(loadingFilename)) {
                    // broadcast error
                    broadcastError();
                    // no longer loading
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. An event counts when it is tagged with the current filename
     * or when the active map knows the URI. It uses cache directly, which is non-null while
     * registered, since onDestroy unregisters before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True only when the event was started while its cache file was current.
            boolean isCurrent = false;
            // The filename that download() or cancelDownload() stored in the intent, and the
            // downloader returned.
            String filename = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                isCurrent = true;
            }
            // The action checks are separate ifs, but each broadcast matches at most one of them.
            if ("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Sets DOWNLOADING, which clears earlier progress, and adds the URI to the
                    // pending set so a later outcome releases a foreground reference.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH");

                        // clear progress by setting status downloading
                        cache.setItemStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADING);

                        // add to foreground notifications
                        addPendingDownload(fromUri);

                        // broadcast event
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Marks the item downloaded, plays it if asked, releases its foreground reference, and
            // forwards it to the updater when it belongs to another cache file.
            if ("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Stays false when neither condition holds, so an unrelated broadcast leaves
                    // the count alone.
                    boolean shouldRelease = false;
                    // The flag set here is what deleteCache clears after removing the file.
                    if (isCurrent || cache.hasItem(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH");
                        // mark item as downloaded
                        cache.setItemFlag(fromUri, true);
                        // make sure status is set downloaded
                        cache.setItemStatus(fromUri,
                                CacheItem.CacheState.DOWNLOADED);
                        // auto play if explicitly set
                        if (intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false)) {
                            // The sender's PendingIntent is fired. A cancelled one is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // release the foreground reference if from current or pending
                        shouldRelease = isCurrent || isPending(fromUri);
                        // remove from the pending set
                        if (pendingDownloads != null) {
                            // shouldRelease was computed just above, before this removal.
                            // Reversing the order would make isPending false and skip the release.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast event
                        broadcastDownloaded(fromUri, toPath);
                    }

                    // update the notification
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        // For example, with two downloads running the count is 2. The first
                        // DOWNLOADED leaves 1 and keeps the notification. The second leaves 0,
                        // saves the dirty map, and stopForeground(true) removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);

                        }
                    }

                    // A download tagged for another cache file is recorded there by
                    // AudioCacheUpdater. Because the branch above already removed the URI from the
                    // pending set, the updater's reply finds it not pending and does not release a
                    // second reference.
                    if (!isCurrent) {
                        String toPath = intent
                                .getStringExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH");
                        // record the download in the cache file it belongs to
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Built with an explicit action and target class, so it reaches
                            // AudioCacheUpdater directly.
                            Intent setIntent = new Intent("com.obdeno.badbunny.ozuna.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                setIntent.putExtras(intent.getExtras());
                            }
                            // Copying the original extras forwards AUTOPLAY and AUTOPLAY_INTENT,
                            // which the updater receiver reads when SAVED comes back. KEY and PATH
                            // are set after the copy, so they take precedence.
                            setIntent.putExtra("com.obdeno.badbunny.ozuna.extra.AUDIO_CACHE_FILENAME", filename);
                            setIntent.putExtra("com.obdeno.badbunny.ozuna.extra.KEY", fromUri);
                            setIntent.putExtra("com.obdeno.badbunny.ozuna.extra.PATH", toPath);

                            // Started as a foreground service on API 26 and later, through
                            // ContextCompat.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, setIntent);
                        }
                    }
                }

            }

            // Updates the shared notification with the file's name and a determinate bar. Item
            // status is not changed.
            if ("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Missing extras default to 0.
                        long progress = intent.getLongExtra(
                                "com.obdeno.badbunny.ozuna.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.obdeno.badbunny.ozuna.extra.TOTAL_BYTES", 0);

                        String toPath = intent
                                .getStringExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH");

                        // set notification in progress
                        String displayName = "";
                        // The name is the text after the last '/', or after the last '\' when
                        // there is no '/', or the whole path when there is neither. For example,
                        // "/data/cache/abc.mp3" gives "abc.mp3".
                        if (toPath != null) {
                            int index = toPath.lastIndexOf('/');
                            if (index < 0) {
                                index = toPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                displayName = toPath.substring(index + 1);
                            } else {
                                displayName = toPath;
                            }
                        }
                        // The bar takes int values, so the long byte counts are narrowed with a
                        // cast.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress,
                                        false).build();

                        // The same id as startForeground, so this replaces the ongoing
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            // Sets CANCELLED and releases the foreground reference by the same rules as
            // DOWNLOADED. Nothing else is broadcast here.
            if ("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Stays false when the event belongs to neither the current file nor the
                    // active map.
                    boolean shouldRelease = false;
                    if (isCurrent || cache.hasItem(fromUri)) {
                        // Reported through statusCallback, so the map is marked modified and
                        // STATUS_CHANGE is broadcast.
                        cache.setItemStatus(fromUri,
                                CacheItem.CacheState.CANCELLED);
                        // release the foreground reference if from current or pending
                        shouldRelease = isCurrent || isPending(fromUri);
                        // remove from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    // update the notification
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);

                        }
                    }
                }
            }

            // Sets ERROR, reports the downloader's message if it sent one, and releases the
            // foreground reference by the same rules.
            if ("com.obdeno.badbunny.ozuna.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean shouldRelease = false;
                    if (isCurrent || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri,
                                CacheItem.CacheState.ERROR);
                        // A non-empty message is sent with the URI as FILE. Otherwise the generic
                        // broadcastError is used.
                        String errorMessage = intent
                                .getStringExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obdeno.badbunny.ozuna.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.obdeno.badbunny.ozuna.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // broadcast event
                            broadcastError();
                        }
                        // release the foreground reference if from current or pending
                        shouldRelease = isCurrent || isPending(fromUri);
                        // remove from the pending set
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // update the notification
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads forwarded because they finished for a
     * non-current cache file. It releases a foreground reference only when the URI is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED means the download was recorded in its own cache file. It may autoplay, then
            // reports DOWNLOADED as if the download had just finished.
            if ("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent
                            .getStringExtra("com.obdeno.badbunny.ozuna.extra.PATH");
                    // release the foreground reference if pending
                    boolean shouldRelease = isPending(fromUri);
                    // remove from the pending set
                    if (pendingDownloads != null) {
                        // Removed after shouldRelease was taken, so the pending check above still
                        // saw the URI.
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // auto play if explicitly set
                    if (intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obdeno.badbunny.ozuna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // broadcast event
                    broadcastDownloaded(fromUri, toPath);

                    // Usually false when the URI was handled for the active map first, since that
                    // branch already cleared it from pending.
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);
                        }
                    }
                }

            }

            // CANCELLED sends no broadcast. It only drops the URI from the pending set and
            // releases a reference if it was pending.
            if ("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.KEY");
                // Null or empty keys are ignored, as in the other two branches.
                if (fromUri != null && fromUri.length() > 0) {
                    // release the foreground reference only
                    boolean shouldRelease = isPending(fromUri);
                    // remove from the pending set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // update the notification
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);

                        }
                    }

                }
            }

            // ERROR is handled like CANCELLED. No error broadcast is sent for a failed record.
            if ("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.obdeno.badbunny.ozuna.extra.KEY");
                // Pending status is taken before removal, so the release decision reflects the set
                // as it stood.
                if (fromUri != null && fromUri.length() > 0) {
                    // release the foreground reference only
                    boolean shouldRelease = isPending(fromUri);
                    // remove from the pending set
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // update the notification
                    if (shouldRelease) {
                        // foreground downloads are reference counted
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            // save if modified
                            saveIfChanged();

                            // turn off foreground services
                            stopForeground(true);

                        }
                    }
                }
            }
        }
    }

    /**
     * Sent only from the saver receiver, for the name that matched savingFilename.
     */
    final void broadcastSaved(String filename) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports DOWNLOADING, after the item's status is set and the URI is
     * added to the pending set.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        // broadcast event
        Intent intent = new Intent();
        intent.setAction("com.obdeno.badbunny.ozuna.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.FROM_URI", fromUri);
        intent.putExtra("com.obdeno.badbunny.ozuna.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
