/*
 * Starts a download of one URI with execute and listens for AudioCacheService's local broadcasts
 * until one of them ends this download. finish unregisters the receiver and then tells the
 * listener. Because of that, later broadcasts no longer reach this task.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one track through the bound AudioCacheService and follows the service's broadcasts
 * for its URI until the download ends. The listener hears the end on the main thread: onStatus
 * first where it failed (-1 an error with the service's message, -2 cancelled, -3 no connection),
 * then onResult.
 */
final class DownloadTask
{
    interface CompletionListener
    {
        void onResult( DownloadResult result );

        void onStatus( String message, int code );
    }

    private final Context context;
    private final AudioCacheService service;
    private final String uri;
    private final CompletionListener listener;

    /**
     * Picks out this task's end from the four registered actions; broadcasts for other URIs are
     * ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( AudioCacheService.DOWNLOADED_BROADCAST.equals( action ) || AudioCacheService.ALREADY_IN_CACHE_BROADCAST.equals( action ) )
            {
                if ( uri.equals( intent.getStringExtra( AudioCacheService.FROM_URI_EXTRA ) ) )
                {
                    // Success comes from either action, with TO_PATH as the path and code 0; if
                    // TO_PATH were missing the path would be null and this would count as a
                    // failure.
                    finish( null, 0, intent.getStringExtra( AudioCacheService.TO_PATH_EXTRA ) );
                }
            }
            else if ( AudioCacheService.ERROR_BROADCAST.equals( action ) )
            {
                // The error carries no URI: it is this download's when the service marked it so.
                if ( service.getItem( uri ).status == CacheItem.Status.ERROR )
                {
                    // The service's message comes from FILE_EXTRA and is passed on as the status
                    // text.
                    finish( intent.getStringExtra( AudioCacheService.FILE_EXTRA ), -1, null );
                }
            }
            else if ( uri.equals( intent.getStringExtra( AudioCacheService.FILE_EXTRA ) )
                    && CacheItem.Status.CANCELLED.name().equals( intent.getStringExtra( AudioCacheService.STATUS_EXTRA ) ) )
            {
                // A status change counts only when it names this URI and the status is exactly
                // CANCELLED; other statuses, such as DOWNLOADING, keep the task waiting.
                finish( context.getString( R.string.download_cancelled ), -2, null );
            }
        }
    };

    DownloadTask( Context context, AudioCacheService service, String uri, CompletionListener listener )
    {
        this.context = context;
        this.service = service;
        this.uri = uri;
        this.listener = listener;
    }

    void execute()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction( AudioCacheService.DOWNLOADED_BROADCAST );
        filter.addAction( AudioCacheService.ALREADY_IN_CACHE_BROADCAST );
        filter.addAction( AudioCacheService.ERROR_BROADCAST );
        filter.addAction( AudioCacheService.STATUS_CHANGE_BROADCAST );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        // Registered before download is called, so broadcasts sent while that call runs are not
        // missed.
        LocalBroadcastManager.getInstance( context ).registerReceiver( receiver, filter );

        // A false return from the service ends the task at once with code -3; no broadcast is
        // waited for.
        if ( !service.download( uri, false, false, null ) )
        {
            finish( context.getString( R.string.no_connection ), -3, null );
        }
    }

    private void finish( String message, int code, String path )
    {
        // Unregistered first so that no later broadcast can call finish a second time.
        LocalBroadcastManager.getInstance( context ).unregisterReceiver( receiver );
        // For example, a cancel gives onStatus with the cancelled text and -2, then onResult whose
        // isFailed is true.
        if ( path == null )
        {
            listener.onStatus( message, code );
        }
        listener.onResult( new DownloadResult( path ) );
    }
}
