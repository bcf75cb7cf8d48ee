package com.draderen.linkinparkofflinealbums;

final class Audio472455$17
implements AlbumInfoCallback {
    final AudioItem item;
    final Audio472455 outer;

    Audio472455$17(Audio472455 audio472455, AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled in and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio472455.access$5300(this.outer);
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
        this.outer.infoDescription = this.item.description;
        Audio472455.access$5100(this.outer);
        // This is set before showDialog so the dialog sees the fresh fields.
        this.outer.infoAvailable = true;
        Audio472455.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
