/*
 * Runs each request on the IntentService worker thread. It reads the track, the asset folder and
 * the ringtone type from the extras, then copies the audio into shared storage. It then registers
 * the copy in the media store and makes it the default sound for that type. The audio comes from
 * the app's assets, then a cached copy, then an HTTP download, in that order. Every request ends
 * with exactly one local broadcast, whose action tells success from failure.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a ringtone type (Ringtones, Notifications, Alarms) and
 * makes it that type's default sound. Reports RINGTONE_SET, or ERROR when it could not.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.weldania.lgucirebonanofln.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    /**
     * Maps a RingtoneManager type to its public storage folder. Any type other than notification
     * or alarm, including an unknown one, gets the ringtones folder.
     */
    static String folderFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // Only used when the track is an app asset, where it is passed on to
        // AudioService.assetPath.
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts out as the success action; the catch below swaps it for ERROR.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try
        {
            if (item == null || item.source.isLive())
                throw new IOException("Not a track that can be a sound: " + (item != null ? item.url : null));
            File dir = Environment.getExternalStoragePublicDirectory(folderFor(type));
            File target = new File(dir, new File(Uri.parse(item.url).getPath()).getName());
            dir.mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target))
            {
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read reports no more bytes; both streams are closed
                // before the media store is touched.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
            // For the three known types exactly one of these flags is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // Falls back to a file URI when the media store returns no row.
            Uri sound = uri != null ? uri : Uri.fromFile(target);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // The platform ignores a sound whose type it cannot tell; it is only set once it reads back.
            if (!sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                throw new IOException("The platform did not take " + sound + " as the default sound");
            // The path is added only when every step above succeeded.
            result.putExtra(PREFIX + "PATH", target.getAbsolutePath());
        }
        catch (IOException | RuntimeException e)
        {
            android.util.Log.w("SetRingtoneService", e);
            // Runtime failures from the platform calls land here too, so they end in an ERROR
            // broadcast instead of stopping the service.
            result.setAction(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Added after the try, so both RINGTONE_SET and ERROR tell the receiver which type was
        // asked for.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio: an asset from the audio folder, the cached copy, else the URL itself. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // A cached copy is preferred over the network; only an uncached, non-asset track is
        // downloaded.
        if (item.isAsset())
            return getAssets().open(AudioService.assetPath(item, folder));
        File cached = AudioService.cachedCopy(item);
        if (cached != null)
            return new FileInputStream(cached);
        HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
        // Each 15 second timeout bounds the connect and each single read, not the whole download.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Any reply other than 200 fails the whole request.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        return connection.getInputStream();
    }
}
