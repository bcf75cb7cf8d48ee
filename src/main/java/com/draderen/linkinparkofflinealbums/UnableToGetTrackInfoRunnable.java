package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	private final Audio472459 outer;

	UnableToGetTrackInfoRunnable(Audio472459 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
        // The dialog is closed before the toast. Duration 1 is Toast.LENGTH_LONG.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
