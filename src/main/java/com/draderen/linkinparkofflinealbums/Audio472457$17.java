package com.draderen.linkinparkofflinealbums;

final class Audio472457$17 implements AlbumInfoCallback {
	
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457$17(Audio472457 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    	audio.removeDialog(3);
    	Audio472457.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoDescription = trackInfo.description;
        } else {
        	// With no track info, these fields are blanked rather than left holding the previous
        	// track's values.
        	audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoDescription = "";
        }
        audio.infoNotes = "";
        audio.infoUrl = item.path;
        Audio472457.access$5100(audio);
        // showingInfo is set before showDialog(2).
        audio.showingInfo = true;
        Audio472457.access$5500(audio);
        audio.showDialog(2);
	}
}
