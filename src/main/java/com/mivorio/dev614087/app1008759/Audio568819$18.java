package com.mivorio.dev614087.app1008759;

/**
 * Shows track info with no fetched details. Artist, album and year are blank, and the title and
 * description come from the item, before dialog 2 is shown.
 */
final class Audio568819$18 implements Runnable {
	final Audio568819 activity;
	final AudioItem item;

	Audio568819$18(Audio568819 paramPlaylistActivity, AudioItem paramItem) {
		this.activity = paramPlaylistActivity;
		this.item = paramItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio568819.access$5300(this.activity);
		Audio568819.access$5500(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio568819.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
