/*
 * Records a finished download in the persistent cache. It prefers the live map registered under
 * the filename, so the in-memory records and the file stay in step. Otherwise it reads the file or
 * starts an empty map, then sets path, keep and DOWNLOADED and writes the whole map back. Any
 * action other than SET_DOWNLOADED is ignored, and like the saver the service runs in the
 * foreground.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the cache file AUDIO_CACHE_FILENAME
 * (the registered one, else read from the file), saves that file and reports SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA = "com.weldania.lgucirebonanofln.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForegroundWork(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.weldania.lgucirebonanofln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent done = new Intent("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.SAVED");
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map read or created here is not registered, so it lasts only for this one write.
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize())
                                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Path and keep are set before the status, so when setStatus notifies its listener,
            // isCached is already true for the key.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
            done.putExtra(EXTRA + "PATH", path);
            done.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra. The autoplay intent is passed
            // on unchanged for the receiver to act on.
            done.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        catch (IOException e)
        {
            android.util.Log.w("AudioCacheUpdater", e);
            // The same Intent is reused. On ERROR it carries only KEY, since PATH and the autoplay
            // extras are added only after a successful write.
            done.setAction("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.ERROR");
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
