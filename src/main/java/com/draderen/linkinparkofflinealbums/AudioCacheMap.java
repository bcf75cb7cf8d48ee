package com.draderen.linkinparkofflinealbums;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file: a track's URI to its CacheItem. Saved as plain text, one line per
 * entry: the URI, "1" or "0" for cached, and the path, separated by tabs. Statuses are not saved;
 * a loaded entry is READY.
 */
public class AudioCacheMap
{
    public interface ItemDeleteListener
    {
        void onItemDeleted( String fromUri, String toPath, boolean deleted );
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

    /** Downloaded tracks are kept here, in the device's music folder. */
    private static final String DIRECTORY = "OfflineAlbums";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheListener.StatusListener statusListener;
    public ItemDeleteListener cacheListener;

    public AudioCacheMap( ItemDeleteListener cacheListener )
    {
        this.cacheListener = cacheListener;
    }

    private CacheItem item( String fromUri )
    {
        CacheItem item = items.get( fromUri );
        if ( item == null )
        {
            item = CacheItem.empty();
            items.put( fromUri, item );
        }
        return item;
    }

    /**
     * An unknown URI gives an empty item that is not added to the map.
     */
    public CacheItem getItem( String fromUri )
    {
        CacheItem item = items.get( fromUri );
        return item != null ? item : CacheItem.empty();
    }

    /** True when the map knows the URI. */
    public boolean isLoaded( String fromUri )
    {
        return items.containsKey( fromUri );
    }

    public CacheItem.Status getStatus( String fromUri )
    {
        return getItem( fromUri ).status;
    }

    public void setStatus( String fromUri, CacheItem.Status status )
    {
        item( fromUri ).status = status;
        if ( statusListener != null )
        {
            statusListener.onStatusChanged( fromUri, status );
        }
    }

    public boolean isCached( String fromUri )
    {
        return getItem( fromUri ).cached;
    }

    public void setCached( String fromUri, boolean cached )
    {
        item( fromUri ).cached = cached;
    }

    public String getPath( String fromUri )
    {
        return getItem( fromUri ).path;
    }

    public void setPath( String fromUri, String path )
    {
        item( fromUri ).path = path;
    }

    public void setProgress( String fromUri, int progress )
    {
        item( fromUri ).progress = progress;
    }

    public String getDirectory()
    {
        return new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MUSIC ), DIRECTORY ).getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the last segment of the URI, numbered ahead ("1_name",
     * "2_name", ...) when a file or another entry of this map already has that path.
     */
    public String newPath( String fromUri )
    {
        String name = fromUri.substring( fromUri.lastIndexOf( '/' ) + 1 );
        String path = new File( getDirectory(), name ).getAbsolutePath();
        for ( int number = 1; new File( path ).exists() || hasPath( path ); number++ )
        {
            path = new File( getDirectory(), number + "_" + name ).getAbsolutePath();
        }
        return path;
    }

    private boolean hasPath( String path )
    {
        for ( CacheItem item : items.values() )
        {
            if ( path.equals( item.path ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the entries of other, the map gathered more recently. Its entry replaces this map's
     * one unless only this map's one is cached. When both are cached in different files, this
     * map's file is deleted and cacheListener is told whether it was.
     */
    public void merge( AudioCacheMap other )
    {
        for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() )
        {
            String fromUri = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get( fromUri );

            if ( mine != null && mine.cached )
            {
                if ( !theirs.cached )
                {
                    continue;
                }
                if ( !mine.path.equals( theirs.path ) )
                {
                    File file = new File( mine.path );
                    if ( file.exists() )
                    {
                        boolean deleted = file.delete();
                        if ( cacheListener != null )
                        {
                            cacheListener.onItemDeleted( fromUri, mine.path, deleted );
                        }
                    }
                }
            }
            items.put( fromUri, theirs );
        }
    }

    /** Adds the entries read from a cache file. */
    public void read( InputStream in ) throws IOException
    {
        BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        String line;
        while ( ( line = reader.readLine() ) != null )
        {
            String[] fields = line.split( "\t", 3 );
            if ( fields.length == 3 )
            {
                CacheItem item = CacheItem.empty();
                item.cached = "1".equals( fields[1] );
                item.path = fields[2];
                items.put( fields[0], item );
            }
        }
    }

    public void write( OutputStream out ) throws IOException
    {
        Writer writer = new OutputStreamWriter( out, StandardCharsets.UTF_8 );
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            CacheItem item = entry.getValue();
            writer.write( entry.getKey() + "\t" + ( item.cached ? "1" : "0" ) + "\t" + item.path + "\n" );
        }
        writer.flush();
    }
}
