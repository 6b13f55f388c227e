/*
 * Persists a live cache map. onCreate promotes the service to the foreground before any work,
 * since a service started with startForegroundService must call startForeground soon after
 * starting. onHandleIntent then looks up the map registered under the filename, writes it to the
 * same-named private file, and broadcasts SAVED or ERROR with the filename. startForegroundWork is
 * shared with AudioCacheUpdater.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file among the app's files, and reports
 * SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.weldania.lgucirebonanofln.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Puts a service started with startForegroundService into the foreground, as it must. */
    static void startForegroundWork(Service service)
    {
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager)service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Uses a fixed notification id and a low-importance channel for the foreground notice.
        service.startForeground(R.id.audio_cache_work_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForegroundWork(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try
        {
            // A filename with no registered map is reported as ERROR and no file is written.
            if (map == null)
                throw new IOException("No cache map registered under " + filename);
            // This is the same private file that AudioCacheLoader reads back.
            map.write(getFileStreamPath(filename));
        }
        catch (IOException e)
        {
            android.util.Log.w("AudioCacheSaver", e);
            result = "ERROR";
        }
        Intent done = new Intent("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
