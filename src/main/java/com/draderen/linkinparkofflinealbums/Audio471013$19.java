package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio471013$19
  implements Runnable
{
  final Audio471013 owner;

  Audio471013$19(Audio471013 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
