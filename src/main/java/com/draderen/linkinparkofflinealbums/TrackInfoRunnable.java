/*
 * Fills the same fields as the track info callback but without lookup data: only the item's title
 * and path, with empty info strings. Unlike that callback, it calls notifyInfoChanged before the
 * fields are set and infoReady is true.
 */
package com.draderen.linkinparkofflinealbums;

final class TrackInfoRunnable implements Runnable {

	private final Audio472459 outer;

	private final AudioItem item;

	TrackInfoRunnable(Audio472459 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
        outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        Audio472459.clearPendingInfo(outer);
        Audio472459.notifyInfoChanged(outer);
        outer.itemName = item.title;
        outer.infoName = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoExtra = "";
        outer.itemDetail = item.path;
        Audio472459.refreshTrackDisplay(outer);
        outer.infoReady = true;
        outer.showDialog(AlbumActivity.DIALOG_INFO);
    }
}
