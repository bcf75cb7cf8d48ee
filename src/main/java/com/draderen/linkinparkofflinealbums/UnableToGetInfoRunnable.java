/*
 * Closes the outer Audio472461's progress dialog and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
    public UnableToGetInfoRunnable(Audio472461 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        // The progress dialog is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio472461 outer;
}
