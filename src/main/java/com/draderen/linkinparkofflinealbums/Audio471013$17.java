package com.draderen.linkinparkofflinealbums;

/**
 * Fills the owner's info fields from a track lookup and then opens dialog 2.
 */
final class Audio471013$17
  implements AlbumInfoCallback
{
  final Audio471013 owner;
  final AudioItem item;

  Audio471013$17(Audio471013 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio471013.access$5300(this.owner);
    this.owner.infoTitle = this.item.title;
    // A null result blanks artist, album and year, so values from an earlier item are not shown.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.path;
    Audio471013.access$5100(this.owner);
    this.owner.infoDialogRequested = true;
    Audio471013.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
