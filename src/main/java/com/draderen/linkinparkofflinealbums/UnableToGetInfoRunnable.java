package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

// Used by Audio472461.java
final class UnableToGetInfoRunnable implements Runnable
{
    public UnableToGetInfoRunnable(Audio472461 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the progress dialog is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio472461 outer;
}
