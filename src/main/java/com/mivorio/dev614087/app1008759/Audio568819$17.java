package com.mivorio.dev614087.app1008759;

final class Audio568819$17 implements TrackInfoCallback {
	final Audio568819 activity;
	final AudioItem item;

	Audio568819$17(Audio568819 paramPlaylistActivity, AudioItem paramItem) {
		this.activity = paramPlaylistActivity;
		this.item = paramItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackDetails paramTrackDetails) {
		// Closes dialog 3 before filling the fields, then opens dialog 2 at the end.
		this.activity.removeDialog(3);
		Audio568819.access$5300(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// Null details leave artist, album and year as empty strings, not null. The title and
		// description always come from the item.
		if (paramTrackDetails != null) {
			this.activity.trackInfoArtist = paramTrackDetails.artist;
			this.activity.trackInfoAlbum = paramTrackDetails.album;
			this.activity.trackInfoYear = paramTrackDetails.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here; it is never taken from the details.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio568819.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		Audio568819.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
