package com.draderen.linkinparkofflinealbums;

/**
 * Forwards the result to Audio472459 together with the item captured when the request was made.
 */
final class TrackLoadHandler implements DownloadTask.CompletionListener {

	private final Audio472459 outer;
	private final AudioItem item;

	TrackLoadHandler(Audio472459 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult rd) {
		Audio472459.handleTrackLoaded(outer, item, rd);
	}

	@Override
	public final void onStatus(String pid, int err) {
		// Only these two codes record the failing id. All other error codes are ignored here.
		if (err == -3 || err == -1) {
			outer.errorFileName = pid;
		}
	}
}
