/*
 * Album screen for album 472461: it hands AlbumActivity this album's resource ids and playlist
 * manager, returns the manager's load intent and current playlist, and supplies six info labels,
 * six info values and new per-track helper objects. A download result reaches AlbumActivity
 * through an instance method. The info steps are reached through static methods that take the
 * activity as an argument.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472461; its helpers are TrackCompletionListener, AlbumInfoHandler,
 * InfoFallbackRunnable and UnableToGetInfoRunnable.
 */
public class Audio472461 extends AlbumActivity
{
    /**
     * Six label ids; position i here names position i of infoFields, so a new label needs a value
     * in the same place.
     */
    private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_comment, R.string.info_location };

    public Audio472461()
    {
        super("472461", R.string.album_472461_name, R.string.album_472461_playlist_file,
                R.string.album_472461_cache_file, R.array.album_472461_files, R.array.album_472461_titles,
                R.array.album_472461_descriptions, R.array.album_472461_track_types,
                Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
                "com.example.linkinparkofflinealbums.PlaylistManager.extra.");
    }

    /**
     * Unlike the info helpers this runs on the instance; the item argument is not read, and the
     * result goes on with errorMessage as it stands.
     */
    final void onSingleTrackCompletion(AudioItem audioItem, DownloadResult result)
    {
        trackDownloaded(result, this.errorMessage);
    }

    /**
     * Static so a helper holding only the activity can refresh the shown fields.
     */
    static void updateInfoFields(Audio472461 audio)
    {
        audio.showInfoFields();
    }

    static void onInfoLookupFinished(Audio472461 audio)
    {
        audio.forgetInfoLookup();
    }

    static void prepareInfoDialog(Audio472461 audio)
    {
        audio.removeInfoDialog();
    }

    @Override
    Intent createLoadIntent(String fileName)
    {
        return Audio472461_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    void setPlaylist(Playlist playlist)
    {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist()
    {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    int[] infoLabels()
    {
        return INFO_LABELS;
    }

    @Override
    String[] infoFields()
    {
        // A new array per call, so a value set later is seen on the next call; unset values are
        // null.
        return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFile };
    }

    @Override
    DownloadTask.CompletionListener newDownloadListener(AudioItem audioItem)
    {
        // Each call gives a new listener for this activity and item.
        return new TrackCompletionListener(this, audioItem);
    }

    @Override
    AlbumInfoCallback newInfoCallback(AudioItem audioItem)
    {
        return new AlbumInfoHandler(this, audioItem);
    }

    @Override
    Runnable newInfoFallback(AudioItem audioItem)
    {
        return new InfoFallbackRunnable(this, audioItem);
    }

    @Override
    Runnable newUnableToGetInfo()
    {
        return new UnableToGetInfoRunnable(this);
    }

    /** The message of the last failed download. */
    String errorMessage;

    /**
     * The six info values, in the order of INFO_LABELS.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFile;

    /** Set by the info helpers as they show dialog 2. */
    boolean showingInfo;
}
