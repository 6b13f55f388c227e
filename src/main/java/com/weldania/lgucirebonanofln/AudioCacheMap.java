/*
 * Keeps download records per URL in an insertion-ordered map guarded by the object's lock. entry
 * creates a record on first use, and trim evicts from the front whenever the size passes maxItems,
 * deleting the evicted file and telling fileDeleteListener. Getters hand out copies, so callers
 * change records only through the setters. write and read turn the whole map into a JSON array of
 * url, status, keep, progress and path objects and back. mergeFrom folds a loaded map into a live
 * one.
 */
package com.weldania.lgucirebonanofln;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's records by URL, oldest first. Past maxItems the oldest records go and their
 * files are deleted. Every status change is told to statusListener.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * With maxItems of 0, any record a setter creates is trimmed away at once, so this map stays
     * empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private final int maxItems;
    /**
     * Insertion order is the eviction order. Setting fields on an existing URL does not move it,
     * so "oldest" means first created, not least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public volatile FileDeleteListener fileDeleteListener;
    public volatile CacheStatusListener statusListener;

    public AudioCacheMap(int maxItems, FileDeleteListener fileDeleteListener)
    {
        this.maxItems = maxItems;
        this.fileDeleteListener = fileDeleteListener;
    }

    public synchronized boolean hasEntry(String url)
    {
        return url != null && items.containsKey(url);
    }

    /** A copy of the record, or the empty record for an unknown URL. */
    public synchronized CacheItem getItem(String url)
    {
        // An unknown or null URL yields CacheItem.empty() rather than null.
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String url)
    {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.CacheStatus status)
    {
        // The change is decided under the lock, but the listener is called after leaving the
        // block. It hears only real changes, including the first status set on a new record when
        // that differs from the new record's default.
        boolean changed;
        synchronized (this)
        {
            CacheItem item = entry(url);
            changed = item.status != status;
            item.status = status;
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(url, status);
    }

    public synchronized void setFlag(String url, boolean keep)
    {
        entry(url).keep = keep;
    }

    public synchronized void setProgress(String url, int progress)
    {
        entry(url).progress = progress;
    }

    /**
     * Progress is stored before the status, so a listener told of the new status already reads the
     * new progress.
     */
    public void setProgressStatus(String url, int progress, CacheItem.CacheStatus status)
    {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** Kept in the cache, with a file path. */
    public synchronized boolean isCached(String url)
    {
        CacheItem item = url != null ? items.get(url) : null;
        // A record that is downloaded but not flagged keep, or that has no path, does not count as
        // cached.
        return item != null && item.keep && item.path != null && item.path.length() > 0;
    }

    public synchronized String getPath(String url)
    {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path)
    {
        CacheItem item = entry(url);
        item.path = path;
        item.fileName = getFileName(path);
    }

    /** Where the URL's file is downloaded to in the cache folder. */
    public String getTempPath(String url)
    {
        String name = AudioItem.normalizeUri(url);
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String extension = dot > slash && name.length() - dot <= 5 ? name.substring(dot) : "";
        return new File(getDirectory(), "a" + Integer.toHexString(name.toLowerCase().hashCode()) + extension).getPath();
    }

    /** The last segment of a path. */
    public String getFileName(String path)
    {
        if (path == null)
            return "";
        // Accepts either separator. A path with neither gives -1 and is returned whole.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(slash + 1);
    }

    /** The cache folder on external storage. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.weldania.lgucirebonanofln/cache/audio").getPath();
    }

    /** Takes the other map's records that this one lacks, or that are cached there and not here. */
    public void mergeFrom(AudioCacheMap other)
    {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other)
        {
            // The other map's entries are copied under its lock, so the loop does not iterate its
            // live map.
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries)
        {
            synchronized (this)
            {
                // An existing record is replaced only when the other map has the URL cached and
                // this one does not. For example, a record here without keep gives way to a kept
                // record with a path there.
                if (items.containsKey(entry.getKey()) && (isCached(entry.getKey()) || !other.isCached(entry.getKey())))
                    continue;
                // A replaced URL keeps its place in the eviction order; a new URL joins at the
                // newest end.
                items.put(entry.getKey(), entry.getValue().copy());
            }
            trim();
        }
    }

    /** The record of url, made when there is none yet. */
    private CacheItem entry(String url)
    {
        // Every caller holds this map's lock when calling.
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            items.put(url, item);
            // Example: with maxItems 3 holding a, b and c, creating d evicts a and deletes a's
            // file.
            trim();
        }
        return item;
    }

    /** Drops the oldest records past maxItems and deletes their files. */
    private void trim()
    {
        while (true)
        {
            String url;
            CacheItem item;
            synchronized (this)
            {
                // Each round takes the lock only to pull off the first entry. File checks,
                // deletion and the listener call happen after this block.
                if (items.size() <= maxItems)
                    return;
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                Map.Entry<String, CacheItem> oldest = it.next();
                it.remove();
                url = oldest.getKey();
                item = oldest.getValue();
            }
            // Records without a path, or whose file is already gone, are dropped without telling
            // the listener.
            if (item.path != null && item.path.length() > 0 && new File(item.path).exists())
            {
                boolean success = new File(item.path).delete();
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null)
                    listener.onFileDeleted(url, item.path, success);
            }
        }
    }

    /**
     * The whole write holds the lock, so the file captures one state. Array order is eviction
     * order, which read restores. fileName is not stored, because read derives it from path.
     */
    synchronized void write(File file) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("url", entry.getKey());
                json.put("status", item.status.name());
                json.put("keep", item.keep);
                json.put("progress", item.progress);
                json.put("path", item.path);
                array.put(json);
            }
            try (OutputStream out = new FileOutputStream(file))
            {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that write saved.
     *
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it cannot be read or holds no cache map
     */
    static AudioCacheMap read(File file, int maxItems) throws IOException
    {
        byte[] data;
        try (InputStream in = new FileInputStream(file))
        {
            data = new byte[(int)file.length()];
            int off = 0;
            // Reads in a loop because a single read may return fewer bytes than asked. It stops at
            // a full buffer or the end of the stream.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; )
                off += n;
        }
        try
        {
            // The map read here has no delete listener. Its records go straight into items without
            // trim, so every saved record loads.
            AudioCacheMap map = new AudioCacheMap(maxItems, null);
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name. Like a JSON
                // error, it is reported below as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.keep = json.getBoolean("keep");
                item.progress = json.getInt("progress");
                item.path = json.getString("path");
                item.fileName = map.getFileName(item.path);
                map.items.put(json.getString("url"), item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Not a cache map: " + file, e);
        }
    }
}
