package com.mivorio.dev614087.app1008759;

/**
 * Same steps as TrackInfoLoadedCallback without track info, except startToUpdateViews runs before
 * the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio568810 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio568810 theOwner, final AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTimers();
		owner.startToUpdateViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.doShowTrackInfoAmount();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
