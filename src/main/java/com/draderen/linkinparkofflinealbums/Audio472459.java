/*
 * Album screen for album 472459: the constructor hands AlbumActivity this album's resource ids and
 * its playlist manager, and the overrides return the manager's load intent and current playlist,
 * the six info labels and values, and new per-track helper objects. The static methods take the
 * activity as an argument and forward to its download-result and info-dialog steps.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472459; its helpers are TrackLoadHandler, TrackInfoHandler,
 * TrackInfoRunnable and UnableToGetTrackInfoRunnable.
 */
public class Audio472459 extends AlbumActivity {

	/**
	 * Six label ids, in the same order as the six values infoFields returns.
	 */
	private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_name, R.string.info_artist,
			R.string.info_album, R.string.info_extra, R.string.info_location };

	/** The message of the last failed download. */
	String errorMessage;
	/**
	 * The six info values, kept in the order of INFO_LABELS.
	 */
	String itemName, infoName, infoArtist, infoAlbum, infoExtra, itemDetail;
	/** Set by the info helpers as they show dialog 2. */
	boolean infoReady;

	public Audio472459() {
		super("472459", R.string.album_472459_name, R.string.album_472459_playlist_file,
				R.string.album_472459_cache_file, R.array.album_472459_files, R.array.album_472459_titles,
				R.array.album_472459_descriptions, R.array.album_472459_track_types,
				Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(),
				"com.example.linkinparkofflinealbums.PlaylistManager.extra.");
	}

	/**
	 * The item argument is not read; the result is reported with errorMessage, which holds
	 * whatever the last failure stored.
	 */
	static void handleTrackLoaded(Audio472459 audio, AudioItem item, DownloadResult result) {
		audio.trackDownloaded(result, audio.errorMessage);
	}

	static void refreshTrackDisplay(Audio472459 audio) {
		audio.showInfoFields();
	}

	static void clearPendingInfo(Audio472459 audio) {
		audio.forgetInfoLookup();
	}

	static void notifyInfoChanged(Audio472459 audio) {
		audio.removeInfoDialog();
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472459_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	int[] infoLabels() {
		return INFO_LABELS;
	}

	@Override
	String[] infoFields() {
		// Built fresh on each call, so it holds the values as they are now; a value not yet set is
		// null.
		return new String[] { itemName, infoName, infoArtist, infoAlbum, infoExtra, itemDetail };
	}

	@Override
	DownloadTask.CompletionListener newDownloadListener(AudioItem item) {
		// Each call gives a new listener bound to this activity and this item.
		return new TrackLoadHandler(this, item);
	}

	@Override
	AlbumInfoCallback newInfoCallback(AudioItem item) {
		return new TrackInfoHandler(this, item);
	}

	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new TrackInfoRunnable(this, item);
	}

	@Override
	Runnable newUnableToGetInfo() {
		return new UnableToGetTrackInfoRunnable(this);
	}
}
