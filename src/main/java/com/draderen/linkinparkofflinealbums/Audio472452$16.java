package com.draderen.linkinparkofflinealbums;

final class Audio472452$16
  implements DownloadTask.CompletionListener
{
  final Audio472452 owner;
  final AudioItem item;

  Audio472452$16(Audio472452 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audio472452.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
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
