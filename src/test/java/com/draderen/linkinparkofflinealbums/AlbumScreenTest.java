/*
 * Runs each album screen through Robolectric, one run per parameter pair, launching it with the
 * same launcher intent the home screen would use. The tests check four things: the album opens
 * from its arrays and later from its saved playlist, a tap downloads and plays a track, a long
 * press shows track info, and a failed or offline download shows a toast. setUp resets Device,
 * records every media source the player is asked about into played, serves the tracks and binds
 * the cache service. Each test must call start() before tearDown runs, because tearDown closes the
 * controller that start() sets.
 */
package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The three jobs of each album screen, started as the launcher starts it, with the album's
 * tracks served on this machine.
 */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class AlbumScreenTest
{
    /**
     * Each row holds an album id and a number. The id builds the activity class name, the playlist
     * file name and the track URLs. The number must appear in the screen title and in the row
     * text. "{0}" names each run by its id.
     */
    @ParameterizedRobolectricTestRunner.Parameters( name = "{0}" )
    public static List<Object[]> screens()
    {
        return Arrays.asList( new Object[][] { { "471013", 1 }, { "472452", 2 }, { "472455", 3 }, { "472457", 4 },
                { "472459", 5 }, { "472461", 6 } } );
    }

    private final String album;
    private final int number;
    /**
     * Filled by the media info provider in the order sources arrive; the tap test looks here for
     * the cached file's path.
     */
    private final List<DataSource> played = new ArrayList<>();
    private AudioCacheService cache;
    private ActivityController<? extends AlbumActivity> controller;

    public AlbumScreenTest( String album, int number )
    {
        this.album = album;
        this.number = number;
    }

    @Before
    public void setUp() throws IOException
    {
        Device.reset();
        // Every source is recorded, and the player is told the media lasts 1000 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider( source ->
        {
            played.add( source );
            return new ShadowMediaPlayer.MediaInfo( 1000, 0 );
        } );
        Device.serveTracks();
        cache = Device.bindable( AudioCacheService.class );
    }

    /** The screen and the cache service end with the test (static maps and playlists outlive it). */
    @After
    public void tearDown()
    {
        // controller is null unless the test called start(), and then this line throws.
        controller.pause().stop().destroy();
        cache.onDestroy();
    }

    private AlbumActivity start() throws ClassNotFoundException
    {
        // For album "471013" the class name becomes
        // com.draderen.linkinparkofflinealbums.Audio471013.
        Intent launcher = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER )
                .setClassName( Device.app(), "com.draderen.linkinparkofflinealbums.Audio" + album );
        // asSubclass throws ClassCastException if the named class does not extend AlbumActivity.
        Class<? extends AlbumActivity> screenClass = Class.forName( launcher.getComponent().getClassName() ).asSubclass( AlbumActivity.class );
        // setup() takes the activity through create, start and resume, so it is visible.
        controller = Robolectric.buildActivity( screenClass, launcher ).setup();
        AlbumActivity screen = controller.get();
        // The list has no adapter until the playlist is in place, so start() returns only once
        // tracks can be counted.
        Device.settle( () -> tracks( screen ).getAdapter() != null );
        return screen;
    }

    private static ListView tracks( AlbumActivity screen )
    {
        return screen.findViewById( R.id.tracks );
    }

    private String track( int t )
    {
        return "http://localhost:8080/" + album + "_" + t + ".mp3";
    }

    /** All the text a view shows. */
    private static String text( View view )
    {
        // A TextView gives its text plus a newline, and a group joins its children depth first. A
        // row with a title and a description therefore reads "Track 3\nAlbum 1, track 3\n".
        if ( view instanceof TextView )
        {
            return ( ( TextView ) view ).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if ( view instanceof ViewGroup )
        {
            for ( int i = 0; i < ( ( ViewGroup ) view ).getChildCount(); i++ )
            {
                text.append( text( ( ( ViewGroup ) view ).getChildAt( i ) ) );
            }
        }
        return text.toString();
    }

    @Test
    public void opensTheAlbumFromItsArraysFirstAndFromTheSavedPlaylistLater() throws Exception
    {
        List<String> saved = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Both package prefixes are registered, so a save is counted whichever prefix the playlist
        // manager broadcasts under.
        filter.addAction( "com.sampledev.linkinparkofflinealbums.Audio" + album + ".PlaylistManager.broadcast.PLAYLIST_SAVED" );
        filter.addAction( "com.example.linkinparkofflinealbums.Audio" + album + ".PlaylistManager.broadcast.PLAYLIST_SAVED" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( Device.app() ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                saved.add( intent.getAction() );
            }
        }, filter );

        AlbumActivity screen = start();
        Device.settle( () -> !saved.isEmpty() );
        File playlistFile = new File( screen.getFilesDir(), "album_" + album + ".playlist" );
        assertTrue( playlistFile.exists() );
        ListView tracks = tracks( screen );
        assertEquals( 3, tracks.getAdapter().getCount() );
        assertEquals( "Album " + number, screen.getTitle() );
        // Position 2 is the third track, so its row must show the third title and description.
        View row = tracks.getAdapter().getView( 2, null, tracks );
        assertEquals( "Track 3\nAlbum " + number + ", track 3\n", text( row ) );
        controller.pause().stop().destroy();

        // The second start finds the saved file: the playlist no longer in memory comes from it.
        screen.setPlaylist( null );
        // The second start must read the file without writing it again: the modification time
        // stays the same and there is still only one save broadcast.
        long modified = playlistFile.lastModified();
        assertEquals( 3, tracks( start() ).getAdapter().getCount() );
        assertEquals( modified, playlistFile.lastModified() );
        assertEquals( 1, saved.size() );
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysItsFile() throws Exception
    {
        AlbumActivity screen = start();
        tracks( screen ).performItemClick( null, 0, 0 );
        // The condition needs both the finished download and the player being given the cached
        // file's path, not the URL.
        Device.settle( () -> cache.isAvailable( track( 1 ) )
                && played.contains( DataSource.toDataSource( cache.getPath( track( 1 ) ) ) ) );
        // The cached copy must match the served file byte for byte.
        assertTrue( Arrays.equals( Files.readAllBytes( new File( "stubs/audio/" + album + "_1.mp3" ).toPath() ),
                Files.readAllBytes( new File( cache.getPath( track( 1 ) ) ).toPath() ) ) );
    }

    @Test
    public void longPressShowsTheTagOfADownloadedTrackAndTitleAloneOfAnother() throws Exception
    {
        AlbumActivity screen = start();
        // Track 3 is downloaded directly first, so its file carries a tag that the dialog can
        // read.
        cache.download( track( 3 ), false, false, null );
        Device.settle( () -> cache.isAvailable( track( 3 ) ) );

        ListView tracks = tracks( screen );
        // Position 2 is track 3, which is downloaded, so the dialog waits for the tag's artist
        // text.
        tracks.getOnItemLongClickListener().onItemLongClick( tracks, null, 2, 2 );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );
        Device.settle( () -> text( ShadowDialog.getLatestDialog().getWindow().getDecorView() ).contains( "Stand-in Artist" ) );
        String info = text( ShadowDialog.getLatestDialog().getWindow().getDecorView() );
        // The album field of the tag has to appear on a line of its own.
        assertTrue( info, info.contains( "Track 3\n" ) && info.contains( "\nAlbum " + number + "\n" ) );

        // Not downloaded: the fallback shows the title and blanks what the tag would give.
        tracks.getOnItemLongClickListener().onItemLongClick( tracks, null, 1, 1 );
        Device.settle( () -> text( ShadowDialog.getLatestDialog().getWindow().getDecorView() ).contains( "Track 2\n" ) );
        info = text( ShadowDialog.getLatestDialog().getWindow().getDecorView() );
        // Track 2 was never downloaded, so no tag artist may appear.
        assertFalse( info, info.contains( "Stand-in Artist" ) );
    }

    @Test
    public void aFailedDownloadShowsTheMessageItsListenerKept() throws Exception
    {
        AlbumActivity screen = start();
        // Track 4 is not served, so the download gets a 404, and the listener from
        // newDownloadListener shows that message as a toast.
        AudioItem missing = new AudioItem( "Track 4", "", "http://localhost:8080/" + album + "_4.mp3" );
        new DownloadTask( screen, cache, missing.path, screen.newDownloadListener( missing ) ).execute();
        Device.settle( () -> ShadowToast.getLatestToast() != null );
        String message = ShadowToast.getTextOfLatestToast();
        assertTrue( message, message.contains( "404" ) );

        // Offline nothing starts: the toast says so.
        ConnectivityManager connectivity = ( ConnectivityManager ) screen.getSystemService( Context.CONNECTIVITY_SERVICE );
        // With no active network info, a check such as NetworkChecker.isOnline reports offline.
        shadowOf( connectivity ).setActiveNetworkInfo( null );
        new DownloadTask( screen, cache, track( 2 ), screen.newDownloadListener( missing ) ).execute();
        // The first toast was the 404, so a count of two means the offline message has been shown.
        Device.settle( () -> ShadowToast.shownToastCount() == 2 );
        assertEquals( screen.getString( R.string.no_connection ), ShadowToast.getTextOfLatestToast() );
    }
}
