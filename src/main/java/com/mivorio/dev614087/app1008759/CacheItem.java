package com.mivorio.dev614087.app1008759;

/** One entry of the audio cache: the state of a track's download and the file it is kept in. */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    /** True once the file is downloaded and kept. */
    boolean cached;
    /** The file's name inside the cache folder. */
    String fileName;
    /** The position kept for the track; 0 to start from the top. */
    int progress;

    /** The entry of a track the cache does not hold. */
    static CacheItem empty() {
        return EMPTY;
    }
}
