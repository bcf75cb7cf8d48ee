package com.draderen.linkinparkofflinealbums;

/**
 * Keeps the item the download was for, so the completion result can be passed back together with
 * it.
 */
final class Audio472457$16 implements DownloadTask.CompletionListener {
	
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457$16(Audio472457 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
        // The result is forwarded together with the item it belongs to.
        Audio472457.access$3300(audio, item, result);
	}

	// Only result codes -3 and -1 update the shown download status
	@Override
	public final void onStatus(String downloadStatus, int downloadResultCode) {
		switch (downloadResultCode) {
		case -3:
		case -1:
			audio.trackDownloadStatus = downloadStatus;
			break;
		}
	}
}
