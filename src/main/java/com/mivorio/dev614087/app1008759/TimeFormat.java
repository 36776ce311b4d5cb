package com.mivorio.dev614087.app1008759;

import java.util.Locale;

/** Player times as text. */
final class TimeFormat {

    /** Minutes and seconds, as in 0:00 or 12:05. */
    static String formatMillis(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
