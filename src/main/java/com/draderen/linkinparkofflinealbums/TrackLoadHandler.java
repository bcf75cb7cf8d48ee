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
	public final void onResult(DownloadResult result) {
		Audio472459.handleTrackLoaded(outer, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only these two codes record the failed download's message. All other codes are ignored here.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}
