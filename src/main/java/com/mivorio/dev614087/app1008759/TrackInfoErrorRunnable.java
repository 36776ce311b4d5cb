package com.mivorio.dev614087.app1008759;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio568810 owner;

	TrackInfoErrorRunnable(final Audio568810 theOwner) {
		owner = theOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
