package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a download that finished after its cache file stopped being current:
 * KEY is marked cached at PATH in the map of AUDIO_CACHE_FILENAME (the one registered with
 * AudioCacheService, else read from its file) and that file is saved. SAVED or ERROR carries the
 * request's extras back. A foreground service, like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String SET_DOWNLOADED_ACTION = "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String SAVED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.SAVED";
    static final String ERROR_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheUpdater.broadcast.ERROR";

    static final String AUDIO_CACHE_FILENAME_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME";
    static final String KEY_EXTRA = "com.draderen.linkinparkofflinealbums.extra.KEY";
    static final String PATH_EXTRA = "com.draderen.linkinparkofflinealbums.extra.PATH";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground( NOTIFICATION_ID, AudioCacheSaver.savingNotification( this ) );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( !SET_DOWNLOADED_ACTION.equals( intent.getAction() ) )
        {
            return;
        }
        String filename = intent.getStringExtra( AUDIO_CACHE_FILENAME_EXTRA );
        String action = SAVED_BROADCAST;

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache( filename );
            if ( cache == null )
            {
                cache = new AudioCacheMap( null );
                if ( getFileStreamPath( filename ).exists() )
                {
                    try ( InputStream in = openFileInput( filename ) )
                    {
                        cache.read( in );
                    }
                }
            }

            String key = intent.getStringExtra( KEY_EXTRA );
            cache.setPath( key, intent.getStringExtra( PATH_EXTRA ) );
            cache.setCached( key, true );
            // Set on the item itself: this map is not current, so its status listener is not told.
            cache.getItem( key ).status = CacheItem.Status.DOWNLOADED;

            try ( OutputStream out = openFileOutput( filename, Context.MODE_PRIVATE ) )
            {
                cache.write( out );
            }
        }
        catch ( IOException exception )
        {
            action = ERROR_BROADCAST;
        }

        Intent result = new Intent( action );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtras( intent );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
