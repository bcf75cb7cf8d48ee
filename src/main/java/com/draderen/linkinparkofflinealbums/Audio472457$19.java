package com.draderen.linkinparkofflinealbums;

import android.widget.Toast;

final class Audio472457$19 implements Runnable {
	
	final Audio472457 audio;
	
	Audio472457$19(Audio472457 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
    	// Dialog 3 is removed and a toast is shown in place of dialog 2. The info fields are left
    	// unchanged.
    	audio.removeDialog(3);

    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
    	    	 .show();

	}
}
