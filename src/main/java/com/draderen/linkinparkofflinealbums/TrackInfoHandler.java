/*
 * Receives the track info lookup result for one item and copies it into the Audio472459 display
 * fields, using empty strings when info is null. It then refreshes the display, marks the info
 * ready, notifies listeners, and replaces the progress dialog with the info dialog.
 */
package com.draderen.linkinparkofflinealbums;

final class TrackInfoHandler implements AlbumInfoCallback {

	private final Audio472459 outer;

	private final AudioItem item;

	TrackInfoHandler(Audio472459 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(AlbumActivity.DIALOG_PROGRESS);
        Audio472459.clearPendingInfo(outer);
        outer.itemName = item.title;
        if (info != null) {
            outer.infoName = info.name;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        } else {
            outer.infoName = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoExtra = "";
        outer.itemDetail = item.path;
        Audio472459.refreshTrackDisplay(outer);
        // infoReady is set after the refresh but before notifyInfoChanged, so notified code sees
        // the fields filled and the flag true.
        outer.infoReady = true;
        Audio472459.notifyInfoChanged(outer);
        outer.showDialog(AlbumActivity.DIALOG_INFO);
    }
}
