package com.draderen.linkinparkofflinealbums;

final class Audio472457$18 implements Runnable {
	
	final Audio472457 audio;
	final AudioItem item;
	
	Audio472457$18(Audio472457 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
    	// This is the fallback when full info is not available: only the title and URL are filled,
    	// and the other fields are cleared.
    	audio.removeDialog(3);
    	
    	Audio472457.access$5300(audio);
    	Audio472457.access$5500(audio);

    	audio.infoTitle = item.title;
    	audio.infoArtist = "";
    	audio.infoAlbum = "";
    	audio.infoDescription = "";
    	audio.infoNotes = "";
    	audio.infoUrl = item.path;
        Audio472457.access$5100(audio);
        audio.showingInfo = true;
        
        audio.showDialog(2);

	}
}
