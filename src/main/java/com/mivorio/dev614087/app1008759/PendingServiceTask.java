package com.mivorio.dev614087.app1008759;

/** A service that runs work for its clients in the background and reports on it. */
interface PendingServiceTask {

    /** Told of every change of an entry's state in the audio cache. */
    interface AudioCacheListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
