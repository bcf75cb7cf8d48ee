package com.draderen.linkinparkofflinealbums;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's info from the ID3v1 tag of its file: the last 128 bytes, "TAG" followed by title
 * (30 bytes), artist (30), album (30), year (4) and comment (30), each padded with zeros or
 * spaces.
 */
final class TrackInfo
{
    final String name;
    final String artist;
    final String album;
    final String year;
    final String description;

    private TrackInfo( byte[] tag )
    {
        name = field( tag, 3, 30 );
        artist = field( tag, 33, 30 );
        album = field( tag, 63, 30 );
        year = field( tag, 93, 4 );
        description = field( tag, 97, 30 );
    }

    /**
     * Returns null when the file has no ID3v1 tag; throws IOException when it can't be read.
     */
    static TrackInfo read( File file ) throws IOException
    {
        try ( RandomAccessFile in = new RandomAccessFile( file, "r" ) )
        {
            if ( in.length() < 128 )
            {
                return null;
            }
            byte[] tag = new byte[128];
            in.seek( in.length() - 128 );
            in.readFully( tag );
            if ( tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G' )
            {
                return null;
            }
            return new TrackInfo( tag );
        }
    }

    /**
     * The text ends at the first zero byte (in ID3v1.1 the comment's last byte is the track
     * number, after a zero); trailing spaces are padding too.
     */
    private static String field( byte[] tag, int offset, int length )
    {
        int end = offset;
        while ( end < offset + length && tag[end] != 0 )
        {
            end++;
        }
        return new String( tag, offset, end - offset, StandardCharsets.ISO_8859_1 ).trim();
    }
}
