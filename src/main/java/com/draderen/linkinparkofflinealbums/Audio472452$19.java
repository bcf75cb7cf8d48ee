package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio472452$19
  implements Runnable
{
  final Audio472452 owner;

  Audio472452$19(Audio472452 audio)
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
