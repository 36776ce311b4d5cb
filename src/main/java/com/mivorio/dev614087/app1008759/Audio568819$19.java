package com.mivorio.dev614087.app1008759;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audio568819$19 implements Runnable {
	final Audio568819 activity;

	Audio568819$19(Audio568819 paramPlaylistActivity) {
		this.activity = paramPlaylistActivity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info, 1).show();
	}
}
