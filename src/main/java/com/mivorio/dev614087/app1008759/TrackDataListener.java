package com.mivorio.dev614087.app1008759;

/**
 * Forwards fetcher results for one item to the owner; owner and item are fixed at construction.
 */
final class TrackDataListener implements TrackDataFetcher.ResultListener {
	final Audio568810 owner;
	final AudioItem item;

	TrackDataListener(final Audio568810 theOwner, final AudioItem theItem) {
		owner = theOwner;
		item = theItem;
	}

	@Override
	public final void onResult(final TrackData data) {
		owner.setTrackInfoFromTrackData(item, data);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only these error codes keep their message
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.trackInfoError = errorMsg;
		}
	}
}
