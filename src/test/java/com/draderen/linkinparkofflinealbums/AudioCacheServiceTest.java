/*
 * Tests AudioCacheService against an HTTP server on a free loopback port, watching it only through
 * its local broadcasts, its query methods and Robolectric's record of its foreground notification.
 * setUp first resets Device, then starts the server, creates the service with Device.bindable and
 * registers one receiver for all seven broadcast actions. Each test calls the service directly or
 * through startService, then uses Device.settle to run the main looper and deliver started
 * services until a condition on the collected broadcasts holds. The receiver adds to received on
 * the main looper, which settle runs on the test thread, so the list needs no locking.
 */
package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The server sends these bytes once for a normal request and 100 times for slow.mp3, and a
     * finished download is compared with them byte for byte.
     */
    private static final byte[] TRACK = "a short stand-in track".getBytes();

    private HttpServer server;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Must come before bindable below, so that this test gets a new service instance and a new
        // broadcast manager.
        Device.reset();
        // The web server the tracks come from: a track, a page, a 404, and a slow track.
        server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        // A thread per request, so the five-second slow response never holds up another request.
        server.setExecutor( Executors.newCachedThreadPool() );
        server.createContext( "/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals( "/slow.mp3" );
            exchange.getResponseHeaders().set( "Content-Type", path.endsWith( ".mp3" ) ? "audio/mpeg" : "text/html" );
            // Length 0 means chunked with no length given, which the slow track needs; missing.mp3
            // gets a 404 but still sends a body, and any name not ending in .mp3 is sent as
            // text/html.
            exchange.sendResponseHeaders( path.equals( "/missing.mp3" ) ? 404 : 200, slow ? 0 : TRACK.length );
            try ( OutputStream out = exchange.getResponseBody() )
            {
                // For slow.mp3: 100 writes with 50 ms pauses, about five seconds in all, so the
                // cancel test has time to stop it midway.
                for ( int i = 0; i < ( slow ? 100 : 1 ); i++ )
                {
                    out.write( TRACK );
                    out.flush();
                    if ( slow )
                    {
                        Thread.sleep( 50 );
                    }
                }
            }
            catch ( Exception closedByTheClient )
            {
            }
            // The empty catch above takes the write failure when the client hangs up, as in the
            // cancel test, so the exchange still gets closed here.
            exchange.close();
        } );
        server.start();

        service = Device.bindable( AudioCacheService.class );
        IntentFilter filter = new IntentFilter();
        for ( String action : new String[] { AudioCacheService.DOWNLOADED_BROADCAST, AudioCacheService.ALREADY_IN_CACHE_BROADCAST,
                AudioCacheService.DOWNLOADING_BROADCAST, AudioCacheService.DELETED_BROADCAST, AudioCacheService.SAVED_BROADCAST,
                AudioCacheService.LOADED_BROADCAST, AudioCacheService.ERROR_BROADCAST } )
        {
            filter.addAction( action );
        }
        // With DEFAULT in the filter, broadcasts that carry that category match too; those with no
        // category match either way.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( Device.app() ).registerReceiver( receiver, filter );
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            received.add( intent );
        }
    };

    /** The broadcast manager outlives the test: its receivers go with the test. */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance( Device.app() ).unregisterReceiver( receiver );
        // Destroys the instance that Device.bindable created for this test.
        service.onDestroy();
        server.stop( 0 );
    }

    private String url( String name )
    {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private int count( String action )
    {
        return ( int ) received.stream().filter( intent -> action.equals( intent.getAction() ) ).count();
    }

    private Intent last( String action )
    {
        Intent found = null;
        for ( Intent intent : received )
        {
            // Keeps the latest match, or null if there was none.
            found = action.equals( intent.getAction() ) ? intent : found;
        }
        return found;
    }

    private void downloadAndSettle( String uri )
    {
        // The count is taken first, so the wait is for a new DOWNLOADED broadcast; the second call
        // in the delete test waits for the count to go from 1 to 2.
        int downloaded = count( AudioCacheService.DOWNLOADED_BROADCAST );
        assertTrue( service.download( uri, false, false, null ) );
        Device.settle( () -> count( AudioCacheService.DOWNLOADED_BROADCAST ) > downloaded );
    }

    @Test
    public void downloadsATrackIntoTheCacheAndAnswersTheQueries() throws Exception
    {
        String uri = url( "1.mp3" );
        assertFalse( service.isAvailable( uri ) );
        // Before any request the item is READY and the track is not available.
        assertEquals( CacheItem.Status.READY, service.getItem( uri ).status );

        // Goes through startService, which settle hands to the running instance through
        // Device.deliverStartedServices.
        Device.app().startService( new Intent( AudioCacheService.DOWNLOAD_ACTION, null, Device.app(), AudioCacheService.class )
                .putExtra( AudioCacheService.FROM_URI_EXTRA, uri ) );
        Device.settle( () -> count( AudioCacheService.DOWNLOADED_BROADCAST ) == 1 );

        assertEquals( 1, count( AudioCacheService.DOWNLOADING_BROADCAST ) );
        String path = last( AudioCacheService.DOWNLOADED_BROADCAST ).getStringExtra( AudioCacheService.TO_PATH_EXTRA );
        assertArrayEquals( TRACK, Files.readAllBytes( new File( path ).toPath() ) );
        assertTrue( service.isAvailable( uri ) );
        assertTrue( service.isLoaded( uri ) );
        assertEquals( path, service.getPath( uri ) );
        assertEquals( CacheItem.Status.DOWNLOADED, service.getItem( uri ).status );
        // the progress notification was up while downloading and is gone with the last download
        assertEquals( R.id.audio_download_notification, shadowOf( service ).getLastForegroundNotificationId() );
        assertTrue( shadowOf( service ).isForegroundStopped() );
        assertNull( shadowOf( service ).getLastForegroundNotification() );

        // a track already in the cache is not fetched again
        assertTrue( service.download( uri, false, false, null ) );
        // One settle pass: it delivers any queued service start and runs the main looper once.
        Device.settle( () -> true );
        assertEquals( path, last( AudioCacheService.ALREADY_IN_CACHE_BROADCAST ).getStringExtra( AudioCacheService.TO_PATH_EXTRA ) );
        // Nothing was queued, so a track already in the cache is answered without starting the
        // service.
        assertNull( shadowOf( Device.app() ).peekNextStartedService() );
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesNoNotification() throws Exception
    {
        String cached = url( "1.mp3" );
        // The file is written into the service's cache directory by hand and then marked cached
        // with its path, so the service counts it as cached without any download.
        File file = new File( service.cache.getDirectory(), "1.mp3" );
        file.getParentFile().mkdirs();
        Files.write( file.toPath(), TRACK );
        service.setCached( cached, true );
        service.cache.setPath( cached, file.getPath() );
        assertTrue( service.download( cached, false, false, null ) );
        Device.settle( () -> true );
        assertEquals( 1, count( AudioCacheService.ALREADY_IN_CACHE_BROADCAST ) );

        ConnectivityManager connectivity = ( ConnectivityManager ) Device.app().getSystemService( Context.CONNECTIVITY_SERVICE );
        // With no active network, download returns false and starts nothing.
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        assertFalse( service.download( url( "2.mp3" ), false, false, null ) );

        assertNull( shadowOf( Device.app() ).peekNextStartedService() );
        // Zero means startForeground was never called during this test.
        assertEquals( 0, shadowOf( service ).getLastForegroundNotificationId() );
    }

    @Test
    public void aPageAnHttpErrorAndAnUnreachableHostEndInError() throws Exception
    {
        int closedPort;
        // The socket is closed when the block ends, so a connection to this free port is refused.
        try ( ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
        {
            closedPort = socket.getLocalPort();
        }
        // A page, a 404, and the working track URL with the port swapped for the closed one.
        String[] uris = { url( "page.html" ), url( "missing.mp3" ), url( "1.mp3" ).replace( ":" + server.getAddress().getPort(), ":" + closedPort ) };
        // The empty string is contained in any message, so for the unreachable host only the
        // non-empty check in the assert matters.
        String[] told = { "text/html", "404", "" };
        for ( int i = 0; i < uris.length; i++ )
        {
            // Each URI adds one more ERROR broadcast, so the third wait is for a count of 3; the
            // final copy lets the lambda use it.
            final int errors = i + 1;
            assertTrue( service.download( uris[i], false, false, null ) );
            Device.settle( () -> count( AudioCacheService.ERROR_BROADCAST ) == errors );
            String message = last( AudioCacheService.ERROR_BROADCAST ).getStringExtra( AudioCacheService.FILE_EXTRA );
            assertTrue( uris[i] + ": " + message, message.length() > 0 && message.contains( told[i] ) );
            assertEquals( CacheItem.Status.ERROR, service.getItem( uris[i] ).status );
            assertFalse( service.isAvailable( uris[i] ) );
        }
        // Once all three requests have failed, the foreground notification has been taken down.
        assertTrue( shadowOf( service ).isForegroundStopped() );
        assertEquals( 0, count( AudioCacheService.DOWNLOADED_BROADCAST ) );
    }

    @Test
    public void cancellingARunningDownloadRemovesThePartialFile()
    {
        String uri = url( "slow.mp3" );
        assertTrue( service.download( uri, false, false, null ) );
        // The service gives the target path as soon as it accepts the request, before any bytes
        // have arrived.
        File file = new File( service.getPath( uri ) );
        // Waits until some bytes are on disk, well within the five seconds the slow response
        // lasts.
        Device.settle( () -> file.length() > 0 );

        service.cancelDownload( uri );
        Device.settle( () -> service.getItem( uri ).status == CacheItem.Status.CANCELLED );

        assertFalse( file.exists() );
        assertFalse( service.isAvailable( uri ) );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void deletesACachedTrackAndReportsAFileThatCannotBeDeleted() throws Exception
    {
        String uri = url( "1.mp3" );
        downloadAndSettle( uri );
        File file = new File( service.getPath( uri ) );

        Device.app().startService( new Intent( AudioCacheService.DELETE_ACTION, null, Device.app(), AudioCacheService.class )
                .putExtra( AudioCacheService.FROM_URI_EXTRA, uri ) );
        Device.settle( () -> count( AudioCacheService.DELETED_BROADCAST ) == 1 );
        assertFalse( file.exists() );
        assertFalse( service.isAvailable( uri ) );

        // a directory that is not empty stands in for a file that cannot be deleted
        downloadAndSettle( uri );
        File stuck = new File( service.getPath( uri ) );
        stuck.delete();
        new File( stuck, "inside" ).mkdirs();
        // deleteFile accepts the request; the failure is reported later, through an ERROR
        // broadcast with the localised message.
        assertTrue( service.deleteFile( uri ) );
        Device.settle( () -> count( AudioCacheService.ERROR_BROADCAST ) == 1 );
        assertEquals( Device.app().getString( R.string.unable_to_delete_file, stuck.getPath() ),
                last( AudioCacheService.ERROR_BROADCAST ).getStringExtra( AudioCacheService.ERROR_MESSAGE_EXTRA ) );
        // A failed delete leaves the entry available.
        assertTrue( service.isAvailable( uri ) );
    }

    @Test
    public void switchingSavesTheOutgoingCacheAndLoadsTheNewOne()
    {
        String uri = url( "1.mp3" );
        // no cache file yet: the load fails and the new map stays empty
        service.switchCurrent( "first" );
        Device.settle( () -> count( AudioCacheService.ERROR_BROADCAST ) == 1 );
        downloadAndSettle( uri );
        String path = service.getPath( uri );
        // The download causes the first save of the current map.
        Device.settle( () -> count( AudioCacheService.SAVED_BROADCAST ) == 1 );

        // Saves "first" (second SAVED), then fails to load the missing "second" file (second
        // ERROR).
        service.switchCurrent( "second" );
        Device.settle( () -> count( AudioCacheService.ERROR_BROADCAST ) == 2 );
        assertFalse( service.isAvailable( uri ) );

        // as after a restart, the map of "first" has to come from its file
        AudioCacheService.putCache( "first", null );
        // Saves "second" (third SAVED), which is why its file exists at the end, then loads
        // "first" from the file saved earlier.
        service.switchCurrent( "first" );
        Device.settle( () -> count( AudioCacheService.LOADED_BROADCAST ) == 1 && count( AudioCacheService.SAVED_BROADCAST ) == 3 );
        assertEquals( "first", last( AudioCacheService.LOADED_BROADCAST ).getStringExtra( AudioCacheService.FILENAME_EXTRA ) );
        assertTrue( service.isAvailable( uri ) );
        assertEquals( path, service.getPath( uri ) );
        assertTrue( Device.app().getFileStreamPath( "second" ).exists() );
    }

    @Test
    public void theFirstSwitchKeepsWhatWasCollectedBeforeIt() throws Exception
    {
        service.setCached( "mine", true );
        // An entry in the map's tab-separated file format, written before the first switch.
        Files.write( Device.app().getFileStreamPath( "earlier" ).toPath(), "theirs\t1\t/music/theirs.mp3\n".getBytes() );

        service.switchCurrent( "earlier" );
        Device.settle( () -> count( AudioCacheService.LOADED_BROADCAST ) == 1 );

        // The first switch keeps the entry set before it and also takes in the one from the file.
        assertTrue( service.isAvailable( "mine" ) );
        assertTrue( service.isAvailable( "theirs" ) );
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception
    {
        service.setCached( "mine", true );
        File other = Device.app().getFileStreamPath( "other" );
        Files.write( other.toPath(), "theirs\t1\t/music/theirs.mp3\n".getBytes() );

        service.requestLoad( "other" );
        // Both conditions are needed: the merge is reported by LOADED, and the file is removed
        // after it.
        Device.settle( () -> count( AudioCacheService.LOADED_BROADCAST ) == 1 && !other.exists() );

        assertTrue( service.isAvailable( "mine" ) );
        assertTrue( service.isAvailable( "theirs" ) );
        assertEquals( "/music/theirs.mp3", service.getPath( "theirs" ) );
        // marked not found: never asked for again
        service.requestLoad( "other" );
        // The second request for the same name queues no service start.
        assertNull( shadowOf( Device.app() ).peekNextStartedService() );
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception
    {
        String uri = url( "1.mp3" );
        service.switchCurrent( "before" );
        assertTrue( service.download( uri, false, false, null ) );
        // The download is still in progress when the current cache changes to "after".
        service.switchCurrent( "after" );
        Device.settle( () -> count( AudioCacheService.DOWNLOADED_BROADCAST ) == 1 );

        assertFalse( service.isAvailable( uri ) );
        // A new map reads the saved file directly, so the check does not depend on what the
        // service holds in memory.
        AudioCacheMap saved = new AudioCacheMap( null );
        try ( InputStream in = Device.app().openFileInput( "before" ) )
        {
            saved.read( in );
        }
        assertTrue( saved.isCached( uri ) );
        assertEquals( last( AudioCacheService.DOWNLOADED_BROADCAST ).getStringExtra( AudioCacheService.TO_PATH_EXTRA ), saved.getPath( uri ) );
        assertTrue( new File( saved.getPath( uri ) ).exists() );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }

    @Test
    public void aDownloadFailingAfterASwitchIsReportedAndLetGo()
    {
        String uri = url( "missing.mp3" );
        service.switchCurrent( "left" );
        assertTrue( service.download( uri, false, false, null ) );
        service.switchCurrent( "right" );
        // The 404 comes after the switch; the wait ends once the service no longer counts the
        // request as pending.
        Device.settle( () -> !service.isPending( uri ) );

        assertEquals( CacheItem.Status.ERROR, service.getItem( uri ).status );
        assertTrue( shadowOf( service ).isForegroundStopped() );
    }
}
