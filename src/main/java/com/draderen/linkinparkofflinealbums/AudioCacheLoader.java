/*
 * Runs each request on the IntentService worker thread, one at a time, and replies with a local
 * broadcast. A missing file gives FILE_NOT_FOUND, and a read that throws gives ERROR. Only a
 * complete read replaces the registration under that file name and gives LOADED.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap and registers it
 * under that name with AudioCacheService before broadcasting LOADED. FILENAME and MERGE_AND_DELETE
 * are handed back with every result.
 */
public class AudioCacheLoader extends IntentService
{
    static final String LOADED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.LOADED";
    static final String FILE_NOT_FOUND_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ERROR_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheLoader.broadcast.ERROR";

    static final String FILENAME_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FILENAME";
    static final String MERGE_AND_DELETE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( FILENAME_EXTRA );
        String action;

        // Resolves the name in the app's private files folder, the same place openFileInput reads
        // from.
        File file = getFileStreamPath( filename );
        if ( !file.exists() )
        {
            action = FILE_NOT_FOUND_BROADCAST;
        }
        else
        {
            // No delete listener, so files this map deletes in a later merge are reported to no
            // one.
            AudioCacheMap cache = new AudioCacheMap( null );
            try ( InputStream in = openFileInput( filename ) )
            {
                cache.read( in );
                // Reached only after read returns, so a map from a read that throws is never
                // registered.
                AudioCacheService.putCache( filename, cache );
                action = LOADED_BROADCAST;
            }
            catch ( IOException exception )
            {
                action = ERROR_BROADCAST;
            }
        }

        Intent result = new Intent( action );
        // Listeners must put CATEGORY_DEFAULT in their filter, as DownloadTask does, or this
        // broadcast will not match.
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( FILENAME_EXTRA, filename );
        // Echoed back for the receiver; false when the request did not set it.
        result.putExtra( MERGE_AND_DELETE_EXTRA, intent.getBooleanExtra( MERGE_AND_DELETE_EXTRA, false ) );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
