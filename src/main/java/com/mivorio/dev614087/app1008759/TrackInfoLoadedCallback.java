package com.mivorio.dev614087.app1008759;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio568810 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio568810 theOwner, final AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.stopTimers();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoGenre = trackinfo.genre;
		} else {
			// A null trackinfo clears artist, album and genre to empty strings, so no earlier
			// track's values remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// Comment is always cleared. The description comes from the item, not from trackinfo.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.doShowTrackInfoAmount();
		owner.trackInfoShown = true;
		owner.startToUpdateViews();
		owner.showDialog(2);
	}
}
