/*
 * Runs each save request on the worker thread as a foreground service and looks the map up by
 * filename in AudioCacheService; the answer goes by local broadcast inside the app's process.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME to that file in the app's files and answers SAVED,
 * CANCELLED (no map is registered under the name) or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this);
        String filename = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays CANCELLED when getCache returns null; the file is then left untouched.
        String result = "CANCELLED";
        if (cache != null) {
            try {
                // A failed write or rename leaves the earlier file as it was and turns into ERROR.
                cache.writeFile(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.obdeno.badbunny.ozuna.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * The cache service starts the saver and the updater as foreground services, which must show a
     * notification at once. It goes on the channel the cache service made.
     */
    static void showForeground(Service service) {
        // The saver and the updater post under the same notification id, so one's notification
        // replaces the other's; the stock download icon is its only content.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }
}
