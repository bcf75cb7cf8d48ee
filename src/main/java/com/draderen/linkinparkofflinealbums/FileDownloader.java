/*
 * Each request runs on the worker thread: a check for a cancel, a DOWNLOADING broadcast, an HTTP
 * GET, status and content-type checks, then a copy of the body to the file with PROGRESS
 * broadcasts, and last DOWNLOADED, CANCELLED or ERROR. The cancelled set is the only state shared
 * between the main thread and the worker. It is also why a cancel takes effect during the copy and
 * not after it.
 */
package com.draderen.linkinparkofflinealbums;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it stops the running download of its URI,
 * or one still queued, at once. Every broadcast carries FROM_URI, TO_PATH and the extras handed
 * back to the sender.
 */
public class FileDownloader extends IntentService
{
    /**
     * Handled twice: in onStartCommand its URI is marked cancelled at once, and in its queue turn
     * the mark is removed.
     */
    static final String CANCEL_ACTION = "com.draderen.linkinparkofflinealbums.FileDownloader.action.CANCEL";

    static final String DOWNLOADING_BROADCAST = "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADING";
    static final String PROGRESS_BROADCAST = "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.PROGRESS";
    static final String DOWNLOADED_BROADCAST = "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.DOWNLOADED";
    static final String CANCELLED_BROADCAST = "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.CANCELLED";
    static final String ERROR_BROADCAST = "com.draderen.linkinparkofflinealbums.FileDownloader.broadcast.ERROR";

    static final String FROM_URI_EXTRA = "com.draderen.linkinparkofflinealbums.extra.FROM_URI";
    static final String TO_PATH_EXTRA = "com.draderen.linkinparkofflinealbums.extra.TO_PATH";
    static final String ACCEPT_HEADER_EXTRA = "com.draderen.linkinparkofflinealbums.extra.ACCEPT_HEADER";
    static final String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.draderen.linkinparkofflinealbums.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * PROGRESS carries bytes written so far and the length the server reported, which is -1 when
     * unknown.
     */
    static final String PROGRESS_BYTES_EXTRA = "com.draderen.linkinparkofflinealbums.extra.PROGRESS_BYTES";
    static final String TOTAL_BYTES_EXTRA = "com.draderen.linkinparkofflinealbums.extra.TOTAL_BYTES";
    static final String ERROR_MESSAGE_EXTRA = "com.draderen.linkinparkofflinealbums.extra.ERROR_MESSAGE";
    static final String AUDIO_CACHE_FILENAME_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUDIO_CACHE_FILENAME";
    static final String AUTOPLAY_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUTOPLAY";
    static final String AUTOPLAY_INTENT_EXTRA = "com.draderen.linkinparkofflinealbums.extra.AUTOPLAY_INTENT";

    /**
     * URIs cancelled by a CANCEL not handled yet by the worker. The CANCEL intent is queued behind
     * every download started before it, so its turn on the worker takes its URI out again and a
     * later download of the same URI runs.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    /**
     * Set in onCreate, which runs before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super( "FileDownloader" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Intercepted before the intent is queued, so cancelling does not wait behind the running
        // download.
        if ( intent != null && CANCEL_ACTION.equals( intent.getAction() ) )
        {
            // The intent still goes to super below, and its queued turn is what clears this mark.
            cancelled.add( intent.getStringExtra( FROM_URI_EXTRA ) );
        }
        // Every intent, including a cancel, is queued for onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent == null )
        {
            return;
        }
        String fromUri = intent.getStringExtra( FROM_URI_EXTRA );
        // A cancel's own turn only clears the mark; nothing is downloaded or broadcast for it.
        if ( CANCEL_ACTION.equals( intent.getAction() ) )
        {
            cancelled.remove( fromUri );
            return;
        }
        // Cancelled while still queued: CANCELLED goes out without a DOWNLOADING before it and
        // without any connection being opened.
        if ( cancelled.contains( fromUri ) )
        {
            broadcast( CANCELLED_BROADCAST, intent );
            return;
        }

        String toPath = intent.getStringExtra( TO_PATH_EXTRA );
        File file = new File( toPath );
        // Sent before connecting, so the listener hears of the start even if connecting then
        // fails.
        broadcast( DOWNLOADING_BROADCAST, intent );

        HttpURLConnection connection = null;
        try
        {
            connection = ( HttpURLConnection ) new URL( fromUri ).openConnection();
            String accept = intent.getStringExtra( ACCEPT_HEADER_EXTRA );
            if ( accept != null )
            {
                connection.setRequestProperty( "Accept", accept );
            }

            int code = connection.getResponseCode();
            // Any status other than 200 is an error, for example "HTTP 404 Not Found"; the file is
            // not opened, and the finally block still disconnects.
            if ( code != HttpURLConnection.HTTP_OK )
            {
                broadcastError( intent, "HTTP " + code + " " + connection.getResponseMessage() );
                return;
            }

            // The MIME type is the content type without its parameters ("text/html; charset=...").
            String mimeType = String.valueOf( connection.getContentType() ).split( ";" )[0].trim();
            // Checked before the body is read, so a rejected type leaves no file at TO_PATH from
            // this request.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra( UNACCEPTABLE_MIME_TYPES_EXTRA );
            if ( unacceptable != null && unacceptable.contains( mimeType ) )
            {
                broadcastError( intent, "Unacceptable content type " + mimeType );
                return;
            }

            // getContentLength is -1 when the server gives no length, which switches progress to
            // raw byte counts below.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // -1 differs from every percent, so the first read always sends a PROGRESS.
            long lastPercent = -1;
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) )
            {
                byte[] buffer = new byte[8192];
                int count;
                while ( ( count = in.read( buffer ) ) != -1 )
                {
                    // Checked before writing, so the chunk just read is dropped once the URI is
                    // cancelled.
                    if ( cancelled.contains( fromUri ) )
                    {
                        break;
                    }
                    out.write( buffer, 0, count );
                    progressBytes += count;

                    // One PROGRESS per whole percent, or per read when the length is unknown.
                    long percent = totalBytes > 0 ? progressBytes * 100 / totalBytes : progressBytes;
                    if ( percent != lastPercent )
                    {
                        lastPercent = percent;
                        Intent progress = result( PROGRESS_BROADCAST, intent );
                        progress.putExtra( PROGRESS_BYTES_EXTRA, progressBytes );
                        progress.putExtra( TOTAL_BYTES_EXTRA, totalBytes );
                        broadcastManager.sendBroadcast( progress );
                    }
                }
            }
            // Also catches a cancel that arrived after the last read, so even a complete file is
            // deleted and the result is CANCELLED.
            if ( cancelled.contains( fromUri ) )
            {
                file.delete();
                broadcast( CANCELLED_BROADCAST, intent );
                return;
            }
            broadcast( DOWNLOADED_BROADCAST, intent );
        }
        catch ( IOException exception )
        {
            // The partial file is removed on any I/O failure.
            file.delete();
            String message = exception.getMessage();
            // getMessage can be null, so the exception's text form is sent instead.
            broadcastError( intent, message != null ? message : exception.toString() );
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
    }

    private Intent result( String action, Intent request )
    {
        // Only these four extras and the autoplay PendingIntent are copied; AUTOPLAY is false when
        // the request did not set it.
        Intent intent = new Intent( action );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( FROM_URI_EXTRA, request.getStringExtra( FROM_URI_EXTRA ) );
        intent.putExtra( TO_PATH_EXTRA, request.getStringExtra( TO_PATH_EXTRA ) );
        intent.putExtra( AUDIO_CACHE_FILENAME_EXTRA, request.getStringExtra( AUDIO_CACHE_FILENAME_EXTRA ) );
        intent.putExtra( AUTOPLAY_EXTRA, request.getBooleanExtra( AUTOPLAY_EXTRA, false ) );
        PendingIntent autoplayIntent = request.getParcelableExtra( AUTOPLAY_INTENT_EXTRA );
        // Copied only when the request had one, so receivers can tell that no autoplay intent was
        // given.
        if ( autoplayIntent != null )
        {
            intent.putExtra( AUTOPLAY_INTENT_EXTRA, autoplayIntent );
        }
        return intent;
    }

    private void broadcast( String action, Intent request )
    {
        broadcastManager.sendBroadcast( result( action, request ) );
    }

    private void broadcastError( Intent request, String message )
    {
        Intent intent = result( ERROR_BROADCAST, request );
        // Only ERROR adds ERROR_MESSAGE to the common extras.
        intent.putExtra( ERROR_MESSAGE_EXTRA, message );
        broadcastManager.sendBroadcast( intent );
    }
}
