package com.draderen.linkinparkofflinealbums;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its id and name, the metadata the playlist managers carry over when they
 * expand it, and its tracks.
 */
class Playlist
{
    String id;
    String name;
    String category;
    String author;
    int version;
    String description;
    String coverImage;
    long createdDate;
    String album;
    String genre;
    String comment;
    int selectedTrack;
    int position;
    int sortOrder;
    int repeatMode;
    final List<Playlist.Track> tracks = new ArrayList<>();

    Playlist( String id, String name )
    {
        this.id = id;
        this.name = name;
    }

    /** One entry of the album's four string arrays. */
    static class Track
    {
        final String file;
        final String title;
        final String description;
        final String type;

        Track( String file, String title, String description, String type )
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a plain text file in the app's own files. The file
     * is one line per field, tab separated: "playlist" and the save time, then a key and a value
     * for the id, the name and each metadata field, then "track" and its file, title, description
     * and type for each track, and a last line "end", so that a file cut short does not read as a
     * shorter playlist. Backslash, tab, CR and newline in values are escaped; \0 stands for null.
     */
    static class PlaylistLoader
    {
        enum LoaderState
        {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread; a load or save sees it between lines. */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was saved: read back from the file by load, stamped by save. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader( Playlist playlist )
        {
            this.playlist = playlist;
        }

        boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        boolean isFailed()
        {
            return state == LoaderState.FAILED;
        }

        boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /** The playlist that load read, or null when it was cancelled. */
        Playlist getPlaylist( Context context )
        {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot be
         * read as a playlist. Stops without a playlist once the state is CANCELLED.
         */
        void load( Context context, String fileName ) throws IOException
        {
            if ( state != LoaderState.CANCELLED )
            {
                state = LoaderState.LOADING;
            }
            try ( BufferedReader reader = new BufferedReader( new InputStreamReader( context.openFileInput( fileName ), StandardCharsets.UTF_8 ) ) )
            {
                String[] header = fields( reader.readLine(), fileName );
                if ( header.length != 2 || !"playlist".equals( header[0] ) )
                {
                    throw new IOException( fileName + " is not a playlist file" );
                }
                long savedAt = parseLong( header[1], fileName );
                Playlist read = new Playlist( null, null );
                boolean ended = false;
                String line;
                while ( state != LoaderState.CANCELLED && !ended && ( line = reader.readLine() ) != null )
                {
                    ended = readField( read, fields( line, fileName ), fileName );
                }
                if ( state == LoaderState.CANCELLED )
                {
                    return;
                }
                if ( !ended )
                {
                    throw new IOException( fileName + " ends early" );
                }
                timestamp = savedAt;
                playlist = read;
                state = LoaderState.DONE;
            }
            catch ( IOException e )
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Stamps the save time. Once the state is CANCELLED it stops, leaving the file without its end. */
        void save( Context context, String fileName ) throws IOException
        {
            if ( state != LoaderState.CANCELLED )
            {
                state = LoaderState.SAVING;
            }
            timestamp = System.currentTimeMillis();
            try ( Writer writer = new BufferedWriter( new OutputStreamWriter( context.openFileOutput( fileName, Context.MODE_PRIVATE ), StandardCharsets.UTF_8 ) ) )
            {
                writer.write( "playlist\t" + timestamp + "\n" );
                writer.write( "id\t" + escape( playlist.id ) + "\n" );
                writer.write( "name\t" + escape( playlist.name ) + "\n" );
                writer.write( "category\t" + escape( playlist.category ) + "\n" );
                writer.write( "author\t" + escape( playlist.author ) + "\n" );
                writer.write( "version\t" + playlist.version + "\n" );
                writer.write( "description\t" + escape( playlist.description ) + "\n" );
                writer.write( "coverImage\t" + escape( playlist.coverImage ) + "\n" );
                writer.write( "createdDate\t" + playlist.createdDate + "\n" );
                writer.write( "album\t" + escape( playlist.album ) + "\n" );
                writer.write( "genre\t" + escape( playlist.genre ) + "\n" );
                writer.write( "comment\t" + escape( playlist.comment ) + "\n" );
                writer.write( "selectedTrack\t" + playlist.selectedTrack + "\n" );
                writer.write( "position\t" + playlist.position + "\n" );
                writer.write( "sortOrder\t" + playlist.sortOrder + "\n" );
                writer.write( "repeatMode\t" + playlist.repeatMode + "\n" );
                for ( Playlist.Track track : playlist.tracks )
                {
                    if ( state == LoaderState.CANCELLED )
                    {
                        return;
                    }
                    writer.write( "track\t" + escape( track.file ) + "\t" + escape( track.title ) + "\t"
                            + escape( track.description ) + "\t" + escape( track.type ) + "\n" );
                }
                writer.write( "end\n" );
            }
            catch ( IOException e )
            {
                state = LoaderState.FAILED;
                throw e;
            }
            state = LoaderState.DONE;
        }

        /** Sets one field from a line of a playlist file; true for the end line. */
        private static boolean readField( Playlist playlist, String[] fields, String fileName ) throws IOException
        {
            if ( fields.length != ( "track".equals( fields[0] ) ? 5 : "end".equals( fields[0] ) ? 1 : 2 ) )
            {
                throw new IOException( fileName + ": bad line " + String.join( "\t", fields ) );
            }
            String value = fields.length > 1 ? unescape( fields[1], fileName ) : null;
            switch ( fields[0] )
            {
                case "id": playlist.id = value; break;
                case "name": playlist.name = value; break;
                case "category": playlist.category = value; break;
                case "author": playlist.author = value; break;
                case "version": playlist.version = ( int ) parseLong( value, fileName ); break;
                case "description": playlist.description = value; break;
                case "coverImage": playlist.coverImage = value; break;
                case "createdDate": playlist.createdDate = parseLong( value, fileName ); break;
                case "album": playlist.album = value; break;
                case "genre": playlist.genre = value; break;
                case "comment": playlist.comment = value; break;
                case "selectedTrack": playlist.selectedTrack = ( int ) parseLong( value, fileName ); break;
                case "position": playlist.position = ( int ) parseLong( value, fileName ); break;
                case "sortOrder": playlist.sortOrder = ( int ) parseLong( value, fileName ); break;
                case "repeatMode": playlist.repeatMode = ( int ) parseLong( value, fileName ); break;
                case "track":
                    playlist.tracks.add( new Playlist.Track( value, unescape( fields[2], fileName ),
                            unescape( fields[3], fileName ), unescape( fields[4], fileName ) ) );
                    break;
                case "end": return true;
                default: throw new IOException( fileName + ": unknown field " + fields[0] );
            }
            return false;
        }

        private static String[] fields( String line, String fileName ) throws IOException
        {
            if ( line == null )
            {
                throw new IOException( fileName + " is empty" );
            }
            return line.split( "\t", -1 );
        }

        private static long parseLong( String text, String fileName ) throws IOException
        {
            try
            {
                return Long.parseLong( text );
            }
            catch ( NumberFormatException e )
            {
                throw new IOException( fileName + ": not a number: " + text );
            }
        }

        private static String escape( String text )
        {
            if ( text == null )
            {
                return "\\0";
            }
            StringBuilder escaped = new StringBuilder();
            for ( char c : text.toCharArray() )
            {
                switch ( c )
                {
                    case '\\': escaped.append( "\\\\" ); break;
                    case '\t': escaped.append( "\\t" ); break;
                    case '\r': escaped.append( "\\r" ); break;
                    case '\n': escaped.append( "\\n" ); break;
                    default: escaped.append( c );
                }
            }
            return escaped.toString();
        }

        private static String unescape( String field, String fileName ) throws IOException
        {
            if ( "\\0".equals( field ) )
            {
                return null;
            }
            StringBuilder text = new StringBuilder();
            for ( int i = 0; i < field.length(); i++ )
            {
                char c = field.charAt( i );
                if ( c == '\\' )
                {
                    switch ( ++i < field.length() ? field.charAt( i ) : ' ' )
                    {
                        case '\\': c = '\\'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'n': c = '\n'; break;
                        default: throw new IOException( fileName + ": bad escape in " + field );
                    }
                }
                text.append( c );
            }
            return text.toString();
        }
    }

    /**
     * Builds a new playlist with the given id and name, the metadata set on its fields, and the
     * tracks of four parallel arrays. cancel() may come from another thread; expand and build then
     * stop and produce no playlist.
     */
    static class PlaylistExpander
    {
        private final String id;
        private final String name;
        String category;
        String author;
        int version;
        String description;
        String coverImage;
        long createdDate;
        String album;
        String genre;
        String comment;
        int selectedTrack;
        int position;
        int sortOrder;
        int repeatMode;
        private final List<Playlist.Track> tracks = new ArrayList<>();
        private boolean mismatched;
        private volatile boolean started;
        private volatile boolean built;
        private volatile boolean cancelled;

        PlaylistExpander( String id, String name )
        {
            this.id = id;
            this.name = name;
        }

        /** Arrays of different lengths add no tracks, and build then returns null. */
        PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
        {
            started = true;
            if ( files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length )
            {
                mismatched = true;
                return this;
            }
            for ( int i = 0; i < files.length && !cancelled; i++ )
            {
                tracks.add( new Playlist.Track( files[i], titles[i], descriptions[i], trackTypes[i] ) );
            }
            return this;
        }

        /** The new playlist, or null when the arrays did not match or the expander was cancelled. */
        Playlist build()
        {
            built = true;
            if ( mismatched || cancelled )
            {
                return null;
            }
            Playlist playlist = new Playlist( id, name );
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.createdDate = createdDate;
            playlist.album = album;
            playlist.genre = genre;
            playlist.comment = comment;
            playlist.selectedTrack = selectedTrack;
            playlist.position = position;
            playlist.sortOrder = sortOrder;
            playlist.repeatMode = repeatMode;
            playlist.tracks.addAll( tracks );
            return playlist;
        }

        boolean isPending()
        {
            return !started;
        }

        boolean isRunning()
        {
            return started && !built;
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }
    }
}
