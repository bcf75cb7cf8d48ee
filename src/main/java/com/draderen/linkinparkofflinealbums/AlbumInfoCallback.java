package com.draderen.linkinparkofflinealbums;

/**
 * Takes the info read from a track's tag, on the main thread; null when the file has no tag.
 */
interface AlbumInfoCallback
{
    void onTrackInfo( TrackInfo trackInfo );
}
