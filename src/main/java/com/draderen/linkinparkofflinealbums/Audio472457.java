/*
 * Supplies AlbumActivity with album 472457's resources, its playlist manager's static calls and
 * its six info fields, and defines the four helpers that call back into this screen.
 * DownloadListener keeps the message of statuses -3 and -1 for onResult to pass on. InfoCallback
 * and InfoFallback remove the progress dialog, end the lookup, fill the info fields and show
 * dialog 2. UnableToGetInfo removes the progress dialog and shows a toast. The info fields and the
 * download message are state on the screen that the helpers write and infoFields or
 * trackDownloaded read.
 */
package com.draderen.linkinparkofflinealbums;

import android.content.Intent;
import android.widget.Toast;

/**
 * The album screen of album 472457.
 */
public class Audio472457 extends AlbumActivity {
	
	/**
	 * These six labels pair by index with the array infoFields returns, since showInfoFields
	 * writes fields[i] into the view under labels[i], so both must keep the same length and order.
	 */
	private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
			R.string.info_description, R.string.info_notes, R.string.info_location };
	
	/** The message of the last failed download. */
	String trackDownloadStatus;
	/**
	 * Filled by InfoCallback or InfoFallback before dialog 2 is built; infoUrl holds the track's
	 * playlist URL, shown under the location label.
	 */
	String infoTitle, infoArtist, infoAlbum, infoDescription, infoNotes, infoUrl;
	/** Set by the info helpers as they show dialog 2. */
	boolean showingInfo;
	
	public Audio472457() {
		// The extra prefix given here starts each extra name expandPlaylist sends to the manager,
		// so it must match the names that manager reads.
		super("472457", R.string.album_472457_name, R.string.album_472457_playlist_file,
				R.string.album_472457_cache_file, R.array.album_472457_files, R.array.album_472457_titles,
				R.array.album_472457_descriptions, R.array.album_472457_track_types,
				Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
				"com.example.linkinparkofflinealbums.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
	}
	
	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}
	
	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}
	
	@Override
	int[] infoLabels() {
		return INFO_LABELS;
	}
	
	@Override
	String[] infoFields() {
		return new String[] { infoTitle, infoArtist, infoAlbum, infoDescription, infoNotes, infoUrl };
	}
	
	@Override
	DownloadTask.CompletionListener newDownloadListener(AudioItem item) {
		return new DownloadListener(this, item);
	}
	
	@Override
	AlbumInfoCallback newInfoCallback(AudioItem item) {
		return new InfoCallback(this, item);
	}
	
	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new InfoFallback(this, item);
	}
	
	@Override
	Runnable newUnableToGetInfo() {
		return new UnableToGetInfo(this);
	}

	static final class DownloadListener implements DownloadTask.CompletionListener {

		final Audio472457 audio;
		final AudioItem item;

		DownloadListener(Audio472457 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
	        // The message handed on is whatever the last -3 or -1 status stored; trackDownloaded
	        // shows it only when the result has no path.
	        audio.trackDownloaded(result, audio.trackDownloadStatus);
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

	static final class InfoCallback implements AlbumInfoCallback {

		final Audio472457 audio;
		final AudioItem item;

		InfoCallback(Audio472457 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
	    	audio.removeDialog(DIALOG_PROGRESS);
	    	audio.forgetInfoLookup();
	        audio.infoTitle = item.title;
	        // A null trackInfo means the file has no tag, so artist, album and description are
	        // blanked rather than kept from an earlier track.
	        if (trackInfo != null) {
	            audio.infoArtist = trackInfo.artist;
	            audio.infoAlbum = trackInfo.album;
	            audio.infoDescription = trackInfo.description;
	        } else {
	        	audio.infoArtist = "";
	            audio.infoAlbum = "";
	            audio.infoDescription = "";
	        }
	        audio.infoNotes = "";
	        audio.infoUrl = item.path;
	        // This updates a dialog 2 that already exists; removeInfoDialog then drops it, so
	        // showDialog builds a new one that reads these same fields in onCreateDialog.
	        audio.showInfoFields();
	        // showingInfo is set before showDialog(DIALOG_INFO).
	        audio.showingInfo = true;
	        audio.removeInfoDialog();
	        audio.showDialog(DIALOG_INFO);
		}
	}

	static final class InfoFallback implements Runnable {

		final Audio472457 audio;
		final AudioItem item;

		InfoFallback(Audio472457 audio, AudioItem item) {
			super();
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
	    	audio.removeDialog(DIALOG_PROGRESS);

	    	audio.forgetInfoLookup();
	    	// Here the old dialog 2 is dropped before the fields change, so showInfoFields finds
	    	// no views and does nothing; the new dialog reads the fields when it is built.
	    	audio.removeInfoDialog();

	    	audio.infoTitle = item.title;
	    	audio.infoArtist = "";
	    	audio.infoAlbum = "";
	    	audio.infoDescription = "";
	    	audio.infoNotes = "";
	    	audio.infoUrl = item.path;
	        audio.showInfoFields();
	        audio.showingInfo = true;

	        audio.showDialog(DIALOG_INFO);

		}
	}

	static final class UnableToGetInfo implements Runnable {

		final Audio472457 audio;

		UnableToGetInfo(Audio472457 audio) {
			super();
			this.audio = audio;
		}

		@Override
		public final void run() {
	    	// Only the progress dialog goes; the info fields keep their earlier values and dialog
	    	// 2 is not shown.
	    	audio.removeDialog(DIALOG_PROGRESS);

	    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	    	    	 .show();

		}
	}
}
