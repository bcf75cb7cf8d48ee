package com.draderen.linkinparkofflinealbums;

final class Audio471013$16
  implements DownloadTask.CompletionListener
{
  final Audio471013 owner;
  final AudioItem item;

  Audio471013$16(Audio471013 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audio471013.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -1 and -3 update the owner's status message. All other codes are ignored.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.statusMessage = message;
  }
}
