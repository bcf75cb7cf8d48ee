package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472455; its helpers are Audio472455$16 to Audio472455$19.
 */
public class Audio472455 extends AlbumActivity {
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_genre, R.string.info_description};

    /** The message of the last failed download. */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription;
    /** Set by the info helpers as they show dialog 2. */
    boolean infoAvailable;

    public Audio472455() {
        super("472455", R.string.album_472455_name, R.string.album_472455_playlist_file,
                R.string.album_472455_cache_file, R.array.album_472455_files, R.array.album_472455_titles,
                R.array.album_472455_descriptions, R.array.album_472455_track_types,
                Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                Audio472455_PlaylistManager.EXTRA_PREFIX);
    }

    static void access$3300(Audio472455 audio, AudioItem item, DownloadResult result) {
        audio.trackDownloaded(result, audio.lastErrorMessage);
    }

    static void access$5100(Audio472455 audio) {
        audio.showInfoFields();
    }

    static void access$5300(Audio472455 audio) {
        audio.forgetInfoLookup();
    }

    static void access$5500(Audio472455 audio) {
        audio.removeInfoDialog();
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    int[] infoLabels() {
        return INFO_LABELS;
    }

    @Override
    String[] infoFields() {
        return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription};
    }

    @Override
    DownloadTask.CompletionListener newDownloadListener(AudioItem item) {
        return new Audio472455$16(this, item);
    }

    @Override
    AlbumInfoCallback newInfoCallback(AudioItem item) {
        return new Audio472455$17(this, item);
    }

    @Override
    Runnable newInfoFallback(AudioItem item) {
        return new Audio472455$18(this, item);
    }

    @Override
    Runnable newUnableToGetInfo() {
        return new Audio472455$19(this);
    }
}
