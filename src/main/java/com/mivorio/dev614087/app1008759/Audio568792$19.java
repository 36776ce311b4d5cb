package com.mivorio.dev614087.app1008759;

import android.widget.Toast;

final class Audio568792$19 implements Runnable {
	final Audio568792 audio;
	
	Audio568792$19(Audio568792 audio) {
		this.audio = audio;
	}

	/**
	 * Display error toast
	 */
	@Override
	public final void run() {
		// No item is needed here. It only removes dialog 3 and shows a long error toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
