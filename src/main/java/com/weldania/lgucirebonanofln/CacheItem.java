/*
 * Keeps one URL's cache state as public fields: status, keep flag, playback progress, path and
 * file name. empty() hands every caller the same shared default record, while copy() gives a
 * separate record whose fields can change without touching this one.
 */
package com.weldania.lgucirebonanofln;

/** The audio cache's record of one URL. */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean keep;
    /** Playback progress in milliseconds. */
    public int progress;
    public String path = "";
    public String fileName = "";

    /** The shared record of a URL that the cache does not know. */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.status = status;
        item.keep = keep;
        item.progress = progress;
        item.path = path;
        item.fileName = fileName;
        return item;
    }
}
