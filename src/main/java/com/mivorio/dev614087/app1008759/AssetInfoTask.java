/*
 * Reads the tags of one asset track by pointing a metadata retriever at the asset's byte range,
 * and yields null when the descriptor or the retriever fails.
 */
package com.mivorio.dev614087.app1008759;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets; the descriptor is closed. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaResult doInBackground(AssetFileDescriptor... assets) {
        try (AssetFileDescriptor asset = assets[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length matter because an asset descriptor can cover just a slice of a
            // larger packaged file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
