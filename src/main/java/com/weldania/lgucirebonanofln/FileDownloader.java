/*
 * Runs as an IntentService, so requests wait in one queue and run on its worker thread, while
 * cancel times live in a static concurrent map that both threads read. Each request streams the
 * HTTP body into a .part file, which is renamed to the target only when it is complete. Every
 * outcome goes out as a local broadcast that echoes the request's identifying extras.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, reporting DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the downloads of its URL that
 * were asked for before it.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra key, in requests and broadcasts alike, is this prefix plus a name such as
     * FROM_URI or TO_PATH.
     */
    private static final String EXTRA = "com.weldania.lgucirebonanofln.extra.";
    static final String ACTION_CANCEL = "com.weldania.lgucirebonanofln.FileDownloader.action.CANCEL";
    /**
     * A broadcast's action is this prefix plus the event, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.weldania.lgucirebonanofln.FileDownloader.broadcast.";
    /** Time of the latest CANCEL for each URL; downloads asked for up to then are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is taken here, on the main thread, so that it does not wait behind the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For example, a CANCEL at time 1000 stops a request stamped 900 or 1000, but not one stamped
     * 1100.
     */
    private static boolean isCancelled(String url, long timestamp)
    {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // CANCEL intents still reach this queue through super.onStartCommand, but their work was
        // already done, so they are dropped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // Without a TIMESTAMP the request counts as asked for now, so only a CANCEL recorded at or
        // after this moment can stop it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        File target = new File(path);
        // Bytes go to the .part file first, so the target path appears only once a download is
        // whole.
        File part = new File(path + ".part");
        if (isCancelled(url, timestamp))
        {
            report(intent, "CANCELLED", null);
            return;
        }
        // An existing target is taken as finished unless OVERWRITE is set.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            report(intent, "DOWNLOADED", null);
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + url);
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Refused types match as case-insensitive prefixes, so "text/html" also refuses
            // "text/html; charset=utf-8".
            if (type != null && refused != null)
                for (String mime : refused)
                    if (type.toLowerCase().startsWith(mime.toLowerCase()))
                        throw new IOException("Refused content type " + type + " for " + url);
            // getContentLength gives -1 when the server sends no length; see the final progress
            // report below.
            long total = connection.getContentLength();
            report(intent, "DOWNLOADING", null);
            target.getParentFile().mkdirs();
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // Checked before each write, so once a cancel is recorded no further bytes
                    // reach the file.
                    if (isCancelled(url, timestamp))
                        break;
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reports about every 64 KiB: with full 16384-byte reads, that is after 65536
                    // bytes, 131072 bytes and so on.
                    if (bytes - lastReport >= 65536)
                    {
                        reportProgress(intent, bytes, total);
                        lastReport = bytes;
                    }
                }
            }
            if (isCancelled(url, timestamp))
            {
                part.delete();
                report(intent, "CANCELLED", null);
                return;
            }
            // With an unknown length, the final report uses the bytes received as the total, e.g.
            // 200000 of 200000, so receivers see completion.
            reportProgress(intent, bytes, total > 0 ? total : bytes);
            // renameTo reports failure by returning false, which is turned into an IOException so
            // the ERROR path below cleans up.
            if (!part.renameTo(target))
                throw new IOException("Unable to move the download to " + path);
            report(intent, "DOWNLOADED", null);
        }
        catch (IOException e)
        {
            // Removes any partial data. The message falls back to toString when the exception has
            // none.
            part.delete();
            report(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void reportProgress(Intent request, long bytes, long total)
    {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void report(Intent request, String event, String errorMessage)
    {
        Intent intent = result(request, event);
        if (errorMessage != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent result(Intent request, String event)
    {
        // Each broadcast carries the request's URL, path, cache file name and autoplay extras, so
        // receivers can tell which request it belongs to.
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent)request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }
}
