/*
 * Runs the jobs of six playlist manager classes, LOAD, EXPAND, SAVE and CANCEL, and checks the
 * broadcasts each job sends, the status that readStatus reads back, and the playlist the manager
 * holds in a static field. Actions, broadcast names and extra names are all built from each
 * manager's action prefix with the helpers below. setUp clears the static playlists and registers
 * one receiver for five broadcast names on all six prefixes; run() clears what was received,
 * starts the service the way the app does and settles until the named broadcast arrives. Two tests
 * make the loader wait on a named pipe, so that its state can be checked while the load is still
 * going on.
 */
package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The managers' jobs, started as the app starts them, on files written here and arrays from res/. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Each manager's prefix; actions are the prefix plus "action.", broadcasts the prefix plus
     * "broadcast.".
     */
    private static final String P13 = Audio471013_PlaylistManager.getActionPrefix();
    private static final String P52 = Audio472452_PlaylistManager.getActionPrefix();
    private static final String P55 = Audio472455_PlaylistManager.getActionPrefix();
    private static final String P57 = Audio472457_PlaylistManager.getActionPrefix();
    private static final String P59 = Audio472459_PlaylistManager.getActionPrefix();
    private static final String P61 = Audio472461_PlaylistManager.getActionPrefix();

    /** The broadcasts of the current test, in the order they arrived. */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        Device.reset();
        // The managers and AudioService keep their playlists in static fields, which are cleared
        // here so that nothing from an earlier test can pass this test's checks.
        Audio471013_PlaylistManager.setCurrentPlaylist( null );
        Audio472452_PlaylistManager.setSharedPlaylist( null );
        Audio472455_PlaylistManager.setLoadedPlaylist( null );
        Audio472457_PlaylistManager.setCurrentPlaylist( null );
        Audio472459_PlaylistManager.setCurrentPlaylist( null );
        Audio472461_PlaylistManager.setCurrentPlaylist( null );
        AudioService.loadedPlaylist = null;
        IntentFilter filter = new IntentFilter();
        for ( String prefix : new String[] { P13, P52, P55, P57, P59, P61 } )
        {
            // Five names for each of the six prefixes, 30 actions in all.
            for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
            {
                filter.addAction( prefix + "broadcast." + name );
            }
        }
        // As in the cache service test, DEFAULT lets broadcasts that carry that category match as
        // well.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        // Never unregistered; the Device.reset in the next setUp drops the broadcast manager that
        // holds it.
        LocalBroadcastManager.getInstance( app() ).registerReceiver( new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                received.add( intent );
            }
        }, filter );
    }

    private static Context app()
    {
        return Device.app();
    }

    /** The extras leave out the album segment of the action prefix. */
    private static String extra( String prefix, String name )
    {
        // The first dot, "Audio" and digits are removed, so a prefix such as "p.Audio12.q." gives
        // "p.q.extra.NAME".
        return prefix.replaceFirst( "\\.Audio\\d+", "" ) + "extra." + name;
    }

    private static Intent action( String prefix, Class<?> manager, String action, String fileName )
    {
        Intent intent = new Intent( prefix + "action." + action, null, app(), manager );
        // With a null fileName the extra is left off, which the tests use for the no-name cases.
        return fileName == null ? intent : intent.putExtra( extra( prefix, "FILENAME" ), fileName );
    }

    /** Settles until the manager of prefix sent the broadcast named, and returns it. */
    private Intent await( String prefix, String broadcast )
    {
        // Waits for any broadcast with that name but returns the last one received, so callers
        // rely on the wanted broadcast being the last to arrive by the time the wait ends.
        Device.settle( () -> received.stream().anyMatch( i -> i.getAction().equals( prefix + "broadcast." + broadcast ) ) );
        return received.get( received.size() - 1 );
    }

    /** Starts the intent as the app does and waits for the broadcast named. */
    private Intent run( String prefix, Intent intent, String broadcast )
    {
        // Cleared first, so that broadcasts from earlier steps in the same test cannot end the
        // wait.
        received.clear();
        app().startService( intent );
        return await( prefix, broadcast );
    }

    private static String playlistFile( long savedAt, String id )
    {
        // savedAt is in milliseconds and is what the age checks compare against; the final "end"
        // line is required, as the cut-file case shows.
        return "playlist\t" + savedAt + "\nid\t" + id + "\nname\tAlbum\ntrack\tf.mp3\tT\tD\tmp3\nend\n";
    }

    private static void write( String fileName, String text ) throws IOException
    {
        // Written to the app's private files directory, where the managers find files by name.
        try ( OutputStream out = app().openFileOutput( fileName, Context.MODE_PRIVATE ) )
        {
            out.write( text.getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Starts the load of a named pipe: the manager's loader opens it and then waits for a line,
     * LOADING committed, until the returned writer end gets one.
     */
    private FutureTask<FileOutputStream> startBlockedLoad( Intent load ) throws Exception
    {
        File pipe = new File( app().getFilesDir(), "pipe.playlist" );
        // Needs a host that has the mkfifo command; a non-zero exit fails the test here.
        assertEquals( 0, new ProcessBuilder( "mkfifo", pipe.getPath() ).start().waitFor() );
        // Opening a FIFO for writing blocks until a reader opens it, so the open runs on its own
        // thread and finishes only once the manager's loader has opened the pipe.
        FutureTask<FileOutputStream> writer = new FutureTask<>( () -> new FileOutputStream( pipe ) );
        Thread opener = new Thread( writer );
        // A daemon thread, so an open that never finishes does not keep the JVM alive.
        opener.setDaemon( true );
        opener.start();
        app().startService( load );
        // When the open has finished, the loader is inside its read and has already committed
        // LOADING.
        Device.settle( writer::isDone );
        return writer;
    }

    @Test
    public void loadOfAFreshFileMakesItCurrentAndTellsTheAudioService() throws IOException
    {
        // createLoadIntent turns the age check off, so a file saved days ago is fresh.
        write( "a.playlist", playlistFile( System.currentTimeMillis() - 1000000000L, "471013" ) );
        Intent loaded = run( P13, Audio471013_PlaylistManager.createLoadIntent( app(), "a.playlist" ), "PLAYLIST_LOADED" );

        assertEquals( "471013", loaded.getStringExtra( extra( P13, "PLAYLIST_ID" ) ) );
        assertEquals( "a.playlist", loaded.getStringExtra( extra( P13, "FILENAME" ) ) );
        assertEquals( PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus( Device.app() ) );
        Playlist current = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertEquals( "f.mp3", current.tracks.get( 0 ).file );
        // The loaded playlist is the very object handed to AudioService, not a copy.
        assertSame( current, AudioService.loadedPlaylist );
    }

    @Test
    public void loadReportsAMissingAnUnreadableAndAnUnnamedFile() throws IOException
    {
        Intent missing = run( P59, Audio472459_PlaylistManager.createLoadIntent( app(), "none.playlist" ), "PLAYLIST_NOT_LOADED" );
        assertEquals( "NOT_FOUND", missing.getStringExtra( extra( P59, "STATUS" ) ) );

        // "yesterday" is not a timestamp, so the file cannot be read.
        write( "bad.playlist", "playlist\tyesterday\n" );
        Intent unreadable = run( P59, Audio472459_PlaylistManager.createLoadIntent( app(), "bad.playlist" ), "PLAYLIST_NOT_LOADED" );
        assertEquals( "ERROR_LOADING", unreadable.getStringExtra( extra( P59, "STATUS" ) ) );

        // A file cut short before its end line is unreadable too, not a shorter playlist.
        write( "cut.playlist", playlistFile( System.currentTimeMillis(), "472459" ).replace( "end\n", "" ) );
        Intent cut = run( P59, Audio472459_PlaylistManager.createLoadIntent( app(), "cut.playlist" ), "PLAYLIST_NOT_LOADED" );
        assertEquals( "ERROR_LOADING", cut.getStringExtra( extra( P59, "STATUS" ) ) );

        // An empty name goes to ERROR rather than PLAYLIST_NOT_LOADED, yet it is still recorded as
        // ERROR_LOADING.
        Intent unnamed = run( P59, Audio472459_PlaylistManager.createLoadIntent( app(), "" ), "ERROR" );
        assertEquals( "ERROR_LOADING", unnamed.getStringExtra( extra( P59, "STATUS" ) ) );
        assertEquals( PlaylistStatus.ERROR_LOADING, Audio472459_PlaylistManager.readStatus( Device.app() ) );
        // None of the three failed loads left a current playlist.
        assertNull( Audio472459_PlaylistManager.getCurrentPlaylist() );
    }

    @Test
    public void loadWithAMaxAgeTakesOnlyAFileSavedWithinIt() throws IOException
    {
        long now = System.currentTimeMillis();
        // With a maximum age of 60000 ms, a file saved 120 s ago and one dated 120 s ahead are
        // both STALE, so the age is checked in both directions; one saved 1 s ago loads and
        // carries no STATUS extra.
        String[][] cases = { { "old", String.valueOf( now - 120000L ), "STALE" },
                { "future", String.valueOf( now + 120000L ), "STALE" }, { "new", String.valueOf( now - 1000L ), null } };
        for ( String[] c : cases )
        {
            write( c[0], playlistFile( Long.parseLong( c[1] ), c[0] ) );
            Intent load = action( P61, Audio472461_PlaylistManager.class, "LOAD", c[0] )
                    .putExtra( extra( P61, "MAX_AGE_MILLISECS" ), 60000L );
            Intent result = run( P61, load, c[2] == null ? "PLAYLIST_LOADED" : "PLAYLIST_NOT_LOADED" );
            // c[0] names the case in a failure message.
            assertEquals( c[0], c[2], result.getStringExtra( extra( P61, "STATUS" ) ) );
        }
        // Of the three files only "new" became current.
        assertEquals( "new", Audio472461_PlaylistManager.getCurrentPlaylist().id );
        assertEquals( PlaylistStatus.FRESH, Audio472461_PlaylistManager.readStatus( Device.app() ) );
    }

    @Test
    public void expandBuildsTheTracksFromResCarriesTheMetadataAndThenSaves() throws IOException
    {
        // Metadata that expanding has to carry over to the rebuilt playlist.
        Playlist original = new Playlist( "472455", "Album 3" );
        original.description = "third";
        original.coverImage = "cover.png";
        original.author = "someone";
        original.createdDate = 1234L;
        Audio472455_PlaylistManager.setLoadedPlaylist( original );
        AudioService.loadedPlaylist = original;
        String fileName = app().getString( R.string.album_472455_playlist_file );
        // The four arrays are passed by resource ID; with SAVE_AFTER_EXPANDING set, PLAYLIST_SAVED
        // follows PLAYLIST_EXPANDED.
        Intent expand = action( P55, Audio472455_PlaylistManager.class, "EXPAND", fileName )
                .putExtra( extra( P55, "FILES_RES_ID" ), R.array.album_472455_files )
                .putExtra( extra( P55, "TITLES_RES_ID" ), R.array.album_472455_titles )
                .putExtra( extra( P55, "DESCRIPTIONS_RES_ID" ), R.array.album_472455_descriptions )
                .putExtra( extra( P55, "TRACK_TYPES_RES_ID" ), R.array.album_472455_track_types )
                .putExtra( extra( P55, "SAVE_AFTER_EXPANDING" ), true );
        run( P55, expand, "PLAYLIST_SAVED" );

        // run() cleared the list, so the first entry is the expand report and the second is the
        // save.
        assertEquals( P55 + "broadcast.PLAYLIST_EXPANDED", received.get( 0 ).getAction() );
        assertEquals( "472455", received.get( 0 ).getStringExtra( extra( P55, "PLAYLIST_ID" ) ) );
        assertEquals( fileName, received.get( 1 ).getStringExtra( extra( P55, "FILENAME" ) ) );
        assertEquals( PlaylistStatus.SAVED, Audio472455_PlaylistManager.readStatus( Device.app() ) );
        Playlist expanded = Audio472455_PlaylistManager.getLoadedPlaylist();
        assertEquals( "Album 3", expanded.name );
        assertEquals( "third cover.png someone 1234",
                expanded.description + " " + expanded.coverImage + " " + expanded.author + " " + expanded.createdDate );
        assertEquals( 3, expanded.tracks.size() );
        Playlist.Track second = expanded.tracks.get( 1 );
        // The track values come from the res arrays; the file URL points at port 8080, where
        // Device serves the tracks.
        assertEquals( "http://localhost:8080/472455_2.mp3 Track 2 Album 3, track 2 mp3",
                second.file + " " + second.title + " " + second.description + " " + second.type );
        // The audio service lets go of the playlist that was expanded.
        assertNull( AudioService.loadedPlaylist );
        assertTrue( new File( app().getFilesDir(), fileName ).isFile() );
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError()
    {
        // setUp left no playlist in this manager, so EXPAND fails.
        Intent error = run( P59, action( P59, Audio472459_PlaylistManager.class, "EXPAND", null ), "ERROR" );

        assertEquals( "ERROR_EXPANDING", error.getStringExtra( extra( P59, "STATUS" ) ) );
        // With nothing to expand there is no playlist ID to report.
        assertFalse( error.hasExtra( extra( P59, "PLAYLIST_ID" ) ) );
        assertEquals( PlaylistStatus.ERROR_EXPANDING, Audio472459_PlaylistManager.readStatus( Device.app() ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void anExpandHandledAfterACancelIsReportedCancelledOnlyOnce() throws Exception
    {
        Class<?>[] managers = { Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class, Audio472455_PlaylistManager.class,
                Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class, Audio472461_PlaylistManager.class };
        String[] prefixes = { P13, P52, P55, P57, P59, P61 };
        Playlist playlist = new Playlist( "id", "Album" );
        // Each manager is given a playlist, so that without the cancel the expand would go ahead.
        Audio471013_PlaylistManager.setCurrentPlaylist( playlist );
        Audio472452_PlaylistManager.setSharedPlaylist( playlist );
        Audio472455_PlaylistManager.setLoadedPlaylist( playlist );
        Audio472457_PlaylistManager.setCurrentPlaylist( playlist );
        Audio472459_PlaylistManager.setCurrentPlaylist( playlist );
        Audio472461_PlaylistManager.setCurrentPlaylist( playlist );
        for ( int i = 0; i < managers.length; i++ )
        {
            // The CANCEL reaches the instance before its worker gets to the EXPAND it already took.
            IntentService manager = Robolectric.buildService( ( Class<? extends IntentService> ) managers[i] ).create().get();
            manager.onStartCommand( action( prefixes[i], managers[i], "CANCEL", null ), 0, 1 );
            // onHandleIntent is protected, so it is reached by reflection and runs on the test
            // thread with the EXPAND that came before the cancel.
            Method handle = managers[i].getDeclaredMethod( "onHandleIntent", Intent.class );
            handle.setAccessible( true );
            received.clear();
            handle.invoke( manager, action( prefixes[i], managers[i], "EXPAND", null ) );
            // One settle pass delivers whatever the manager broadcast.
            Device.settle( () -> true );

            // Exactly one broadcast: the cancel report, without an expand report and without a
            // second cancel report.
            assertEquals( managers[i].getSimpleName(), 1, received.size() );
            assertEquals( "CANCELLED_EXPANDING", received.get( 0 ).getStringExtra( extra( prefixes[i], "STATUS" ) ) );
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAPlaylistAndAFileName()
    {
        // No playlist is set yet, so the save fails.
        Intent noPlaylist = run( P13, action( P13, Audio471013_PlaylistManager.class, "SAVE", "s.playlist" ), "ERROR" );
        assertEquals( "ERROR_SAVING", noPlaylist.getStringExtra( extra( P13, "STATUS" ) ) );

        Audio471013_PlaylistManager.setCurrentPlaylist( new Playlist( "471013", "Album 1" ) );
        // There is a playlist now, but without a file name the save still fails.
        Intent noName = run( P13, action( P13, Audio471013_PlaylistManager.class, "SAVE", null ), "ERROR" );
        assertEquals( "ERROR_SAVING", noName.getStringExtra( extra( P13, "STATUS" ) ) );

        Intent saved = run( P13, action( P13, Audio471013_PlaylistManager.class, "SAVE", "s.playlist" ), "PLAYLIST_SAVED" );
        assertEquals( "s.playlist", saved.getStringExtra( extra( P13, "FILENAME" ) ) );
        assertEquals( PlaylistStatus.SAVED, Audio471013_PlaylistManager.readStatus( Device.app() ) );
        assertTrue( new File( app().getFilesDir(), "s.playlist" ).isFile() );
    }

    @Test
    public void statusQueriesReadWhatTheManagerCommittedWhileItWorks() throws Exception
    {
        FutureTask<FileOutputStream> writer = startBlockedLoad( Audio472452_PlaylistManager.createLoadIntent( app(), "pipe.playlist" ) );
        // The loader is waiting on the pipe, so this reads the status it committed while the job
        // is still running.
        assertEquals( PlaylistStatus.LOADING, Audio472452_PlaylistManager.readStatus( Device.app() ) );
        assertTrue( Audio472452_PlaylistManager.isLoadingOrExpanding( Device.app() ) );
        assertFalse( Audio472452_PlaylistManager.isSavingOrExpanding( Device.app() ) );
        assertFalse( Audio472452_PlaylistManager.isExpanding( Device.app() ) );

        // get() returns the stream opened on the other thread; closing it after the whole file
        // gives the loader end of input.
        try ( OutputStream out = writer.get() )
        {
            out.write( playlistFile( System.currentTimeMillis(), "472452" ).getBytes( StandardCharsets.UTF_8 ) );
        }
        // No run() here, since the load was started earlier; received still holds only this test's
        // broadcasts.
        await( P52, "PLAYLIST_LOADED" );
        assertEquals( PlaylistStatus.FRESH, Audio472452_PlaylistManager.readStatus( Device.app() ) );
        assertFalse( Audio472452_PlaylistManager.isLoadingOrExpanding( Device.app() ) );
        assertEquals( "472452", Audio472452_PlaylistManager.getSharedPlaylist().id );
    }

    @Test
    public void cancelDuringALoadStopsTheLoaderAndIsReported() throws Exception
    {
        FutureTask<FileOutputStream> writer = startBlockedLoad( Audio472457_PlaylistManager.createLoadIntent( app(), "pipe.playlist" ) );
        // Sent while the loader is waiting on the pipe; the settle pass delivers it.
        app().startService( action( P57, Audio472457_PlaylistManager.class, "CANCEL", null ) );
        Device.settle( () -> true );
        try ( OutputStream out = writer.get() )
        {
            // A complete, valid file reaches the loader after the cancel, and the load still ends
            // as cancelled.
            out.write( playlistFile( System.currentTimeMillis(), "472457" ).getBytes( StandardCharsets.UTF_8 ) );
        }

        Intent error = await( P57, "ERROR" );
        assertEquals( "CANCELLED_LOADING", error.getStringExtra( extra( P57, "STATUS" ) ) );
        assertEquals( PlaylistStatus.CANCELLED_LOADING, Audio472457_PlaylistManager.readStatus( Device.app() ) );
        assertNull( Audio472457_PlaylistManager.getCurrentPlaylist() );
        // The loader stopped on its cancelled state, so the audio service was not told of a playlist.
        assertNull( AudioService.loadedPlaylist );
    }
}
