package com.draderen.linkinparkofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class TrackInfoTest
{
    @Test
    public void readsTheId3v1TagAtTheEndOfTheFileAndNothingWhereThereIsNone() throws IOException
    {
        // An ID3v1.1 tag: zeros pad the fields, the comment's last byte is the track number.
        TrackInfo info = TrackInfo.read( new File( "stubs/audio/472457_2.mp3" ) );
        assertEquals( "Track 2", info.name );
        assertEquals( "Stand-in Artist", info.artist );
        assertEquals( "Album 4", info.album );
        assertEquals( "2026", info.year );
        assertEquals( "Album 4, track 2", info.description );

        // The same audio without its last 128 bytes has no tag; nor has a file shorter than one.
        byte[] audio = Files.readAllBytes( new File( "stubs/audio/472457_2.mp3" ).toPath() );
        File untagged = File.createTempFile( "untagged", ".mp3" );
        untagged.deleteOnExit();
        Files.write( untagged.toPath(), Arrays.copyOf( audio, audio.length - 128 ) );
        assertNull( TrackInfo.read( untagged ) );
        Files.write( untagged.toPath(), "TAG".getBytes() );
        assertNull( TrackInfo.read( untagged ) );

        // A file that can't be read is an IOException, not an empty tag.
        try
        {
            TrackInfo.read( new File( untagged.getParentFile(), "no-such-track.mp3" ) );
            fail();
        }
        catch ( IOException expected )
        {
        }
    }
}
