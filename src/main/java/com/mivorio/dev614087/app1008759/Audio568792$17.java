package com.mivorio.dev614087.app1008759;

final class Audio568792$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio568792 audio;
	
	Audio568792$17(Audio568792 audio, AudioItem item2) {
		this.audio = audio;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		audio.removeDialog(3);
		Audio568792.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (details != null) {
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year; 
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank for this path, whether or not details arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio568792.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio568792.access$5500(audio);
		audio.showDialog(2); // SHOW_TRACK_INFO
	}

}
