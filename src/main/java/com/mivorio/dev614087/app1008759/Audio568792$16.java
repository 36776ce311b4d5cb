package com.mivorio.dev614087.app1008759;

final class Audio568792$16 implements MediaDownloader.DownloadListener2 {
	final AudioItem item;
	final Audio568792 audio;
	
	Audio568792$16(Audio568792 audio, AudioItem item2) {
		this.audio = audio;
		this.item = item2;
	}
	
	@Override
	public final void onResult(MediaResult result) {
		Audio568792.access$3300(audio, item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned HTML on audio.lastBadHtml. Other codes are
		// dropped.
		if (code == -3 || code == -1)
			audio.lastBadHtml = html;
	}

}
