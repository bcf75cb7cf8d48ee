/*
 * Receives the result of a track info lookup for one AudioItem and shows it: it closes the
 * progress dialog, fills the outer Audio472461's info fields from the TrackInfo (or with empty
 * strings when the lookup returned null), and then opens the info dialog. The title and the file
 * path always come from the AudioItem, not from the lookup.
 */
package com.draderen.linkinparkofflinealbums;

final class AlbumInfoHandler implements AlbumInfoCallback
{
    public AlbumInfoHandler(Audio472461 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        Audio472461.onInfoLookupFinished(outer);
        this.outer.infoTitle = this.audioItem.title;
        if (trackInfo != null)
        {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else
        {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoFile = this.audioItem.path;
        Audio472461.updateInfoFields(this.outer);
        this.outer.showingInfo = true;
        Audio472461.prepareInfoDialog(this.outer);
        this.outer.showDialog(AlbumActivity.DIALOG_INFO);
    }

    final AudioItem audioItem;

    final Audio472461 outer;
}
