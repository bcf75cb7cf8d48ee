/*
 * Shows the info dialog for one AudioItem when no looked-up details are available. It closes the
 * progress dialog, fills the outer Audio472461's info fields with the item's title and path and
 * empty artist, album, year and comment, then marks the info as showing and opens the info dialog.
 */
package com.draderen.linkinparkofflinealbums;

final class InfoFallbackRunnable implements Runnable
{
    public InfoFallbackRunnable(Audio472461 audio, AudioItem audioItem)
    {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Showing the track info without looked-up details
        this.outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        Audio472461.onInfoLookupFinished(this.outer);
        Audio472461.prepareInfoDialog(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoComment = "";
        this.outer.infoFile = this.audioItem.path;
        Audio472461.updateInfoFields(this.outer);
        this.outer.showingInfo = true;
        this.outer.showDialog(AlbumActivity.DIALOG_INFO);
    }

    final AudioItem audioItem;

    final Audio472461 outer;
}
