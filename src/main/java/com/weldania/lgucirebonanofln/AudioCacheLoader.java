/*
 * Loads one saved cache map on the IntentService's worker thread and registers it with
 * AudioCacheService. Every outcome goes out as a local broadcast whose action ends in the result
 * word, so receivers pick an outcome by action name. The filename and the merge flag are echoed
 * back, so the receiver knows which load finished and whether to merge it.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME among the app's files into a new map, registers it under that
 * name and reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME, passing MERGE_AND_DELETE on.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_MERGE_AND_DELETE = "com.weldania.lgucirebonanofln.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result = "LOADED";
        // getFileStreamPath resolves the name inside the app's private files folder. A null or
        // empty name counts as FILE_NOT_FOUND without touching storage.
        File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
        if (file == null || !file.exists())
            result = "FILE_NOT_FOUND";
        else
        {
            try
            {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize()));
            }
            catch (IOException e)
            {
                android.util.Log.w("AudioCacheLoader", e);
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag defaults to false when the request carried none, and it is sent on every
        // outcome.
        done.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
