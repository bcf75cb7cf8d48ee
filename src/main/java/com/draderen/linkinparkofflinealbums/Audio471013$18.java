package com.draderen.linkinparkofflinealbums;

/**
 * Opens dialog 2 with only title and path filled in. Every other info field is blanked.
 */
final class Audio471013$18
  implements Runnable
{
  final Audio471013 owner;
  final AudioItem item;

  Audio471013$18(Audio471013 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio471013.access$5300(this.owner);
    Audio471013.access$5500(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio471013.access$5100(this.owner);
    this.owner.infoDialogRequested = true;
    this.owner.showDialog(2);
  }
}
