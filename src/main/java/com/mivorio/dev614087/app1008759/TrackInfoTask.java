package com.mivorio.dev614087.app1008759;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Finds the information a track-info dialog shows, and calls back once on the main thread: with
 * the result, or with postNotComplete when none could be had. A cancelled task does not call back.
 */
abstract class TrackInfoTask<P> extends LoadTask<P, MediaResult> {

    interface Callback {
        void postComplete(MediaResult result);

        void postNotComplete();
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        if (result != null) {
            callback.postComplete(result);
        } else {
            callback.postNotComplete();
        }
    }

    /** The tags of the file a retriever was set to; it is released. */
    static MediaResult readTags(MediaMetadataRetriever retriever) {
        try {
            MediaResult result = new MediaResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (result.year == null) {
                result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                result.bitrate = Integer.parseInt(bitrate) / 1000;
            }
            return result;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
            }
        }
    }
}
