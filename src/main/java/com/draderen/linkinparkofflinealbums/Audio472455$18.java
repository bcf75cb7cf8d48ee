package com.draderen.linkinparkofflinealbums;

final class Audio472455$18
implements Runnable {
    final AudioItem item;
    final Audio472455 outer;

    Audio472455$18(Audio472455 audio472455, AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio472455.access$5300(this.outer);
        Audio472455.access$5500(this.outer);
        // Fills the fields as for a null lookup result: title and description come from the item,
        // and the rest are empty.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoDescription = this.item.description;
        Audio472455.access$5100(this.outer);
        this.outer.infoAvailable = true;
        this.outer.showDialog(2);
    }
}
