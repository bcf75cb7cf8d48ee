package com.draderen.linkinparkofflinealbums;

/**
 * One entry of an AudioCacheMap: the state of a track's download and, once cached, the path of its
 * file.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public volatile Status status = Status.READY;
    public volatile boolean cached;
    public volatile String path = "";
    public volatile int progress;

    /**
     * A new item that belongs to no map: not cached, no path, READY.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
