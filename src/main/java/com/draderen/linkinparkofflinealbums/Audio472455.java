/*
 * Gives AlbumActivity one album: resources, manager class, action prefix and the manager's own
 * extra prefix go up through the constructor, and the playlist is kept in the manager's static
 * loaded playlist. DownloadListener records failure text in lastErrorMessage for trackDownloaded
 * to show. The info helpers run on the main thread through AlbumActivity.post while their lookup
 * is current; InfoCallback and InfoFallback fill title, artist, album, year, genre and description
 * and rebuild dialog 2, and UnableToGetInfo only shows a toast. Unlike a path field, the sixth
 * field here is the item's description.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of album 472455.
 */
public class Audio472455 extends AlbumActivity {
    /**
     * Position i labels position i of infoFields, e.g. entry 4 (genre) sits over infoGenre;
     * showInfoFields reads one field per value view, so both arrays keep this order and infoFields
     * covers all six.
     */
    private static final int[] INFO_LABELS = {R.string.info_title, R.string.info_artist, R.string.info_album,
            R.string.info_year, R.string.info_genre, R.string.info_description};

    /** The message of the last failed download. */
    String lastErrorMessage;
    String infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription;
    /** Set by the info helpers as they show dialog 2. */
    boolean infoAvailable;

    public Audio472455() {
        // The extra prefix is the manager's own constant, so keys such as prefix plus FILES_RES_ID
        // in expandPlaylist are built from the same stem the manager class holds.
        super("472455", R.string.album_472455_name, R.string.album_472455_playlist_file,
                R.string.album_472455_cache_file, R.array.album_472455_files, R.array.album_472455_titles,
                R.array.album_472455_descriptions, R.array.album_472455_track_types,
                Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(),
                Audio472455_PlaylistManager.EXTRA_PREFIX);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // expandPlaylist hands its empty playlist to the manager here before starting it, and a
        // later LOADED or EXPANDED broadcast reads it back through getLoadedPlaylist.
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
        return new DownloadListener(this, item);
    }

    @Override
    AlbumInfoCallback newInfoCallback(AudioItem item) {
        return new InfoCallback(this, item);
    }

    @Override
    Runnable newInfoFallback(AudioItem item) {
        return new InfoFallback(this, item);
    }

    @Override
    Runnable newUnableToGetInfo() {
        return new UnableToGetInfo(this);
    }

    static final class DownloadListener
    implements DownloadTask.CompletionListener {
        final AudioItem item;
        final Audio472455 outer;

        DownloadListener(Audio472455 audio472455, AudioItem audioItem) {
            this.outer = audio472455;
            this.item = audioItem;
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 fall through to store the message. Every other code is ignored.
            switch (code) {
                default: {
                    return;
                }
                case -3: 
                case -1: 
            }
            this.outer.lastErrorMessage = message;
        }

        @Override
        public final void onResult(DownloadResult result) {
            // Every listener of this screen writes the one lastErrorMessage, so a failed result
            // shows the latest -1 or -3 status from any download; a success plays result.path and
            // ignores it.
            this.outer.trackDownloaded(result, this.outer.lastErrorMessage);
        }
    }

    static final class InfoCallback
    implements AlbumInfoCallback {
        final AudioItem item;
        final Audio472455 outer;

        InfoCallback(Audio472455 audio472455, AudioItem audioItem) {
            this.outer = audio472455;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before the info fields are filled in and dialog 2 is shown.
            this.outer.removeDialog(DIALOG_PROGRESS);
            this.outer.forgetInfoLookup();
            // The title always comes from the playlist item, even when the tag was read.
            this.outer.infoTitle = this.item.title;
            // A null info leaves artist, album and year empty rather than null.
            if (info != null) {
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
                this.outer.infoYear = info.year;
            } else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoYear = "";
            }
            // Genre is always cleared, whatever the lookup returned.
            this.outer.infoGenre = "";
            // The description is the item's own, never read from the tag, so it shows whether or
            // not info is null.
            this.outer.infoDescription = this.item.description;
            // At this point infoViews may belong to an earlier dialog 2, which this updates; the
            // dialog actually shown is rebuilt below and filled by onCreateDialog.
            this.outer.showInfoFields();
            // This is set before showDialog so the dialog sees the fresh fields.
            this.outer.infoAvailable = true;
            this.outer.removeInfoDialog();
            this.outer.showDialog(DIALOG_INFO);
        }
    }

    static final class InfoFallback
    implements Runnable {
        final AudioItem item;
        final Audio472455 outer;

        InfoFallback(Audio472455 audio472455, AudioItem audioItem) {
            this.outer = audio472455;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_PROGRESS);
            this.outer.forgetInfoLookup();
            // Dropping dialog 2 before the fields are set leaves infoViews null, so the
            // showInfoFields call below changes nothing and the rebuilt dialog shows the fields.
            this.outer.removeInfoDialog();
            // Fills the fields as for a null lookup result: title and description come from the item,
            // and the rest are empty.
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
            this.outer.infoGenre = "";
            this.outer.infoDescription = this.item.description;
            this.outer.showInfoFields();
            this.outer.infoAvailable = true;
            this.outer.showDialog(DIALOG_INFO);
        }
    }

    static final class UnableToGetInfo
    implements Runnable {
        final Audio472455 outer;

        UnableToGetInfo(Audio472455 audio472455) {
            this.outer = audio472455;
        }

        @Override
        public final void run() {
            // Reached after TrackInfo.read threw IOException; the info fields keep the previous
            // track's values and dialog 2 is not opened.
            this.outer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
