/*
 * Declares the single callback, given an item's URL and its new status.
 */
package com.weldania.lgucirebonanofln;

/** Told of every status change of an item in an AudioCacheMap. */
public interface CacheStatusListener
{
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
