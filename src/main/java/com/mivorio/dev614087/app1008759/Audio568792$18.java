package com.mivorio.dev614087.app1008759;

final class Audio568792$18 implements Runnable {
	final AudioItem item;
	final Audio568792 audio;
	
	Audio568792$18(Audio568792 audio, AudioItem item2) {
		this.audio = audio;
		this.item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio568792.access$5300(audio);
		Audio568792.access$5500(audio);
		audio.trackInfoTitle = item.title;
		// This path has no track details, so only the title and description come from the item and
		// the other fields are blanked.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio568792.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2); // SHOW_TRACK_INFO
	}

}
