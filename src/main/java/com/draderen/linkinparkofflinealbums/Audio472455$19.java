package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

final class Audio472455$19
implements Runnable {
    final Audio472455 outer;

    Audio472455$19(Audio472455 audio472455) {
        this.outer = audio472455;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
