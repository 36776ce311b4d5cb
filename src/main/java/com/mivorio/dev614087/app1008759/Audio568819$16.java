package com.mivorio.dev614087.app1008759;

final class Audio568819$16 implements TrackInfoFetcher.ResultListener {
	final Audio568819 activity;
	final AudioItem item;

	Audio568819$16(Audio568819 paramPlaylistActivity, AudioItem paramItem) {
		this.activity = paramPlaylistActivity;
		this.item = paramItem;
	}

	@Override
	public final void onResult(TrackData paramTrackData) {
		// Passes the fetched data, together with the item it belongs to, back to the activity.
		Audio568819.access$3300(this.activity, this.item, paramTrackData);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the returned text in lastBadHtml; all other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.activity.lastBadHtml = paramString;
		}
	}
}
