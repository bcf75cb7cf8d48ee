package com.draderen.linkinparkofflinealbums;

import android.content.Intent;

/**
 * The album screen of album 472457; its helpers are Audio472457$16 to Audio472457$19.
 */
public class Audio472457 extends AlbumActivity {
	
	private static final int[] INFO_LABELS = { R.string.info_title, R.string.info_artist, R.string.info_album,
			R.string.info_description, R.string.info_notes, R.string.info_location };
	
	/** The message of the last failed download. */
	String trackDownloadStatus;
	String infoTitle, infoArtist, infoAlbum, infoDescription, infoNotes, infoUrl;
	/** Set by the info helpers as they show dialog 2. */
	boolean showingInfo;
	
	public Audio472457() {
		super("472457", R.string.album_472457_name, R.string.album_472457_playlist_file,
				R.string.album_472457_cache_file, R.array.album_472457_files, R.array.album_472457_titles,
				R.array.album_472457_descriptions, R.array.album_472457_track_types,
				Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
				"com.example.linkinparkofflinealbums.PlaylistManager.extra.");
	}
	
	static void access$3300(Audio472457 audio, AudioItem item, DownloadResult result) {
		audio.trackDownloaded(result, audio.trackDownloadStatus);
	}
	
	static void access$5100(Audio472457 audio) {
		audio.showInfoFields();
	}
	
	static void access$5300(Audio472457 audio) {
		audio.forgetInfoLookup();
	}
	
	static void access$5500(Audio472457 audio) {
		audio.removeInfoDialog();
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
		return new Audio472457$16(this, item);
	}
	
	@Override
	AlbumInfoCallback newInfoCallback(AudioItem item) {
		return new Audio472457$17(this, item);
	}
	
	@Override
	Runnable newInfoFallback(AudioItem item) {
		return new Audio472457$18(this, item);
	}
	
	@Override
	Runnable newUnableToGetInfo() {
		return new Audio472457$19(this);
	}
}
