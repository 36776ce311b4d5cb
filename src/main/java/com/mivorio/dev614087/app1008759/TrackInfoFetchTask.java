/*
 * Reads, in the background, the tags of the URL passed first to execute. Any runtime failure gives
 * null, which TrackInfoTask turns into postNotComplete; readTags releases the retriever.
 */
package com.mivorio.dev614087.app1008759;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file. */
class TrackInfoFetchTask extends TrackInfoTask<String> {

    TrackInfoFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaResult doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
