/*
 * Runs each load request on the service's worker thread, one at a time, and answers by a local
 * broadcast that stays inside the app's process.
 */
package com.obdeno.badbunny.ozuna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads FILENAME from the app's files, registers the map it holds under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obdeno.badbunny.ozuna.extra.FILENAME");
        String result;
        try {
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                // Registration happens only after the whole file is parsed, so a failed read
                // registers nothing.
                AudioCacheService.registerCache(filename, AudioCacheMap.readFile(file));
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        // The result word ends the action, so a receiver picks the outcome by filtering on the
        // action.
        Intent answer = new Intent("com.obdeno.badbunny.ozuna.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.obdeno.badbunny.ozuna.extra.FILENAME", filename);
        answer.putExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obdeno.badbunny.ozuna.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
