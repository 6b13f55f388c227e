package com.weldania.lgucirebonanofln;

import android.app.PendingIntent;

/** What the audio cache offers to the components bound to it. */
public interface AudioCacheApi
{
    boolean download(String source, boolean force, boolean autoplay, PendingIntent intent);

    boolean queueDownload(String source);

    boolean deleteCachedItem(String filename);

    boolean isCached(String url);

    String getCachedPath(String url);

    CacheItem getCacheItem(String url);
}
