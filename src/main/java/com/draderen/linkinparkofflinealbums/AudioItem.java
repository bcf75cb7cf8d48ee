package com.draderen.linkinparkofflinealbums;

/**
 * A track as an album screen lists it: its title and description, and its file, the URL the
 * playlist gives for it.
 */
final class AudioItem
{
    final String title;
    final String description;
    final String path;

    AudioItem( String title, String description, String path )
    {
        this.title = title;
        this.description = description;
        this.path = path;
    }
}
