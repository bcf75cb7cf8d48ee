/*
 * Checks the two ways an AudioCacheMap takes in entries: reading back what write produced, and
 * merging a second map into it. The merge test passes a delete callback to the constructor and
 * uses real temporary files, so it can check both the callback's arguments and whether each file
 * is still on disk.
 */
package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void theMapSurvivesASaveAndALoad() throws Exception
    {
        // No delete callback is given, since a write and read should delete nothing.
        AudioCacheMap saved = new AudioCacheMap( null );
        // The key and the path both contain a space, so the round trip has to keep them whole.
        saved.setPath( "http://host/a b.mp3", "/music/a b.mp3" );
        saved.setCached( "http://host/a b.mp3", true );
        // An entry that has a status but no path or cached flag is still loaded after the round
        // trip, yet not cached.
        saved.setStatus( "http://host/queued.mp3", CacheItem.Status.QUEUED );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        saved.write( out );

        AudioCacheMap loaded = new AudioCacheMap( null );
        loaded.read( new ByteArrayInputStream( out.toByteArray() ) );

        assertTrue( loaded.isCached( "http://host/a b.mp3" ) );
        assertEquals( "/music/a b.mp3", loaded.getPath( "http://host/a b.mp3" ) );
        assertTrue( loaded.isLoaded( "http://host/queued.mp3" ) );
        assertFalse( loaded.isCached( "http://host/queued.mp3" ) );
        assertFalse( loaded.isLoaded( "http://host/other.mp3" ) );
    }

    @Test
    public void mergeKeepsCachedEntriesAndDeletesTheFileLeftOut() throws Exception
    {
        List<String> deletes = new ArrayList<>();
        // Each call is stored as one "uri path deleted" string, so the single assertEquals below
        // checks how many deletes happened and with which arguments.
        AudioCacheMap map = new AudioCacheMap( ( fromUri, toPath, deleted ) -> deletes.add( fromUri + " " + toPath + " " + deleted ) );
        AudioCacheMap gathered = new AudioCacheMap( null );
        File old = File.createTempFile( "old", ".mp3" );
        File newer = File.createTempFile( "new", ".mp3" );

        // cached in both, in different files: the gathered one wins and the other file goes
        map.setPath( "both", old.getPath() );
        map.setCached( "both", true );
        gathered.setPath( "both", newer.getPath() );
        gathered.setCached( "both", true );
        // cached here only: kept
        map.setPath( "mine", "/music/mine.mp3" );
        map.setCached( "mine", true );
        gathered.setStatus( "mine", CacheItem.Status.ERROR );
        // cached in the gathered map only, or new: taken
        map.setStatus( "theirs", CacheItem.Status.READY );
        gathered.setPath( "theirs", "/music/theirs.mp3" );
        gathered.setCached( "theirs", true );
        gathered.setStatus( "new", CacheItem.Status.QUEUED );

        // Four cases at once: "both" takes the gathered path and the old file is removed, "mine"
        // stays cached although the gathered map holds an ERROR for it, "theirs" takes the
        // gathered cached entry over a READY one, and "new" is copied in with its QUEUED status.
        map.merge( gathered );

        assertEquals( newer.getPath(), map.getPath( "both" ) );
        assertFalse( old.exists() );
        assertTrue( newer.exists() );
        // Only one delete is reported: the losing file of "both", with true because it existed;
        // "mine" is not touched.
        assertEquals( List.of( "both " + old.getPath() + " true" ), deletes );
        assertTrue( map.isCached( "mine" ) );
        assertEquals( "/music/mine.mp3", map.getPath( "mine" ) );
        assertTrue( map.isCached( "theirs" ) );
        assertEquals( CacheItem.Status.QUEUED, map.getStatus( "new" ) );
        // Files.delete throws if the file is gone, so this cleanup also checks that the merge kept
        // it.
        Files.delete( newer.toPath() );
    }
}
