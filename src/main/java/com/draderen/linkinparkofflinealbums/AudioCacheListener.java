package com.draderen.linkinparkofflinealbums;

/**
 * Implemented by AudioCacheService. StatusListener is told of every status set in an
 * AudioCacheMap.
 */
public interface AudioCacheListener
{
    interface StatusListener
    {
        void onStatusChanged( String fromUri, CacheItem.Status status );
    }
}
