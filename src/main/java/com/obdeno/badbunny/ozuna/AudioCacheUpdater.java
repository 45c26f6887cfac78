/*
 * Records one finished download in a cache file on the worker thread, as a foreground service. It
 * works on the map registered under the filename when there is one, so the in-memory cache and its
 * status listener see the change, and otherwise on a map read from the file or a new empty one.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (and in
 * its map, when one is registered) and answers SAVED, CANCELLED (nothing to record) or ERROR, with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.obdeno.badbunny.ozuna.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "CANCELLED";
        // Any other action or any null or empty filename, key or path skips all work and answers
        // CANCELLED.
        if ("com.obdeno.badbunny.ozuna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = file.exists() ? AudioCacheMap.readFile(file)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                cache.setItemPath(key, path);
                cache.setItemFlag(key, true);
                // Status is set last, so a listener told of DOWNLOADED finds path and flag already
                // set.
                cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.writeFile(file);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.obdeno.badbunny.ozuna.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver gets back KEY, PATH and the
        // filename.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
