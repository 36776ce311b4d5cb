package com.mivorio.dev614087.app1008759;

import android.content.Context;

/** The user's playback preferences. */
final class PodcastPreferences {

    /** The app streams its audio; it offers no other type. */
    static AudioStreamType getStreamType(Context context) {
        return AudioStreamType.STREAM;
    }
}
