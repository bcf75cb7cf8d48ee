/*
 * Closes the progress dialog and shows the unable_to_get_track_info string as a long toast; it
 * changes no other fields of the activity.
 */
package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	private final Audio472459 outer;

	UnableToGetTrackInfoRunnable(Audio472459 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
        // The dialog is closed before the toast.
        outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
