package com.mivorio.dev614087.app1008759;

/**
 * What a track-info task found: a live stream's status from its SHOUTcast status page, or the
 * tags of a file.
 */
class MediaResult {
    private static final MediaResult EMPTY = new MediaResult("");

    /** Non-zero while the stream is online. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String artist;
    String album;
    String year;
    private final String nowPlaying;

    MediaResult(String nowPlaying) {
        this.nowPlaying = nowPlaying != null ? nowPlaying : "";
    }

    /** The one result that holds nothing; callers compare with ==. */
    static MediaResult empty() {
        return EMPTY;
    }

    /** The song playing on a stream, or a file's title tag; never null. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
