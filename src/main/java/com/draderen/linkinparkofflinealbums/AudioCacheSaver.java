/*
 * Saves the map that AudioCacheService has registered under a file name, one request at a time on
 * the worker thread. It goes to the foreground in onCreate, before any request runs.
 * savingNotification is static so that AudioCacheUpdater can show the same notification. The reply
 * is a local broadcast that carries the file name.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails. Started with
 * startForegroundService, so it goes to the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService
{
    static final String SAVED_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.SAVED";
    static final String ERROR_BROADCAST = "com.draderen.linkinparkofflinealbums.AudioCacheSaver.broadcast.ERROR";

    static final String FILENAME_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FILENAME";

    /** The channel AudioCacheService creates. */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's 3, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // A service started with startForegroundService has to call startForeground soon after it
        // starts or the system stops it; doing it here covers every request.
        startForeground( NOTIFICATION_ID, savingNotification( this ) );
    }

    static Notification savingNotification( Context context )
    {
        // Ongoing and without a time, so it stays up while the save runs.
        return new NotificationCompat.Builder( context, NOTIFICATION_CHANNEL_ID )
                .setContentTitle( context.getString( R.string.app_name ) )
                .setSmallIcon( android.R.drawable.stat_notify_sync )
                .setOngoing( true ).setShowWhen( false ).build();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        String filename = intent.getStringExtra( FILENAME_EXTRA );
        // Starts as ERROR and only a completed write changes it, so both a missing map and an
        // IOException report ERROR.
        String action = ERROR_BROADCAST;

        AudioCacheMap cache = AudioCacheService.getCache( filename );
        if ( cache != null )
        {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            try ( OutputStream out = openFileOutput( filename, Context.MODE_PRIVATE ) )
            {
                cache.write( out );
                action = SAVED_BROADCAST;
            }
            catch ( IOException exception )
            {
            }
        }

        // Sent only after the stream has closed, so a receiver that reads the file sees the whole
        // write.
        Intent result = new Intent( action );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( FILENAME_EXTRA, filename );
        LocalBroadcastManager.getInstance( this ).sendBroadcast( result );
    }
}
