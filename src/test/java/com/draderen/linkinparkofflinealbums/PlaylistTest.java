/*
 * Checks, under Robolectric, that a playlist saved by Playlist.PlaylistLoader and read back by a
 * fresh loader keeps its id, name, metadata, tracks and save timestamp. It also checks when
 * Playlist.PlaylistExpander's build yields null. Both tests pass Device.app() as the context, and
 * the reading loader must call load before getPlaylist.
 */
package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the managers' jobs rest on: the playlist file and the expander's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    @Test
    public void aSavedPlaylistReadsBackWithItsTracksAndMetadata() throws IOException
    {
        // Tabs, newlines, a carriage return, backslashes and the literal text "\0" in the id, name
        // and track fields test that the file format escapes them, since the read-back must match
        // exactly.
        Playlist playlist = new Playlist( "id\twith tab", "line\nbreak \\0 back\\slash\r" );
        playlist.category = "c";
        // The empty author shows up as an empty slot in the joined string below, giving two spaces
        // after "c".
        playlist.author = "";
        playlist.version = 3;
        playlist.description = "d";
        playlist.coverImage = "\\0";
        playlist.createdDate = 1700000000123L;
        playlist.album = "a";
        playlist.genre = "g";
        playlist.selectedTrack = 1;
        playlist.position = -42;
        playlist.sortOrder = 2;
        playlist.repeatMode = 4;
        playlist.tracks.add( new Playlist.Track( "f1", "t\t1", "d\n1", "mp3" ) );
        playlist.tracks.add( new Playlist.Track( "f2", "t2", "", "ogg" ) );
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader( playlist );
        saver.save( Device.app(), "p.playlist" );

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load( Device.app(), "p.playlist" );
        Playlist read = loader.getPlaylist( Device.app() );
        assertEquals( saver.timestamp, loader.timestamp );
        assertTrue( Math.abs( System.currentTimeMillis() - loader.timestamp ) < 60000L );
        assertEquals( playlist.id, read.id );
        assertEquals( playlist.name, read.name );
        // comment is never set, so it reads back as null.
        assertEquals( "c  3 d \\0 1700000000123 a g null 1 -42 2 4",
                read.category + " " + read.author + " " + read.version + " " + read.description + " " + read.coverImage + " "
                        + read.createdDate + " " + read.album + " " + read.genre + " " + read.comment + " " + read.selectedTrack + " "
                        + read.position + " " + read.sortOrder + " " + read.repeatMode );
        assertEquals( 2, read.tracks.size() );
        for ( int i = 0; i < 2; i++ )
        {
            Playlist.Track expected = playlist.tracks.get( i );
            Playlist.Track track = read.tracks.get( i );
            // The second track's empty description must round-trip as empty.
            assertEquals( expected.file + expected.title + expected.description + expected.type,
                    track.file + track.title + track.description + track.type );
        }
    }

    @Test
    public void theExpanderMakesNoPlaylistFromArraysOfDifferentLengthsOrOnceCancelled()
    {
        String[] two = { "1", "2" };
        // The third array has one element against two, so build gives null.
        assertNull( new Playlist.PlaylistExpander( "i", "n" ).expand( two, two, new String[] { "1" }, two ).build() );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( "i", "n" ).expand( two, two, two, two );
        expander.cancel();
        assertTrue( expander.isCancelled() );
        assertNull( expander.build() );
        // Four arrays of two elements each yield two tracks.
        assertEquals( 2, new Playlist.PlaylistExpander( "i", "n" ).expand( two, two, two, two ).build().tracks.size() );
    }
}
