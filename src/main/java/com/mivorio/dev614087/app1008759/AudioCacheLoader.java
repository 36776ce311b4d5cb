/*
 * Loads one app-private cache file on the IntentService's worker thread, registers the parsed map
 * with AudioCacheService under the same filename, and reports the outcome by local broadcast. read
 * is static, so AudioCacheUpdater also calls it directly when no map is registered for its file.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an app-private cache file into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a cache file written by AudioCacheSaver.write. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException when the private file does not exist, which
        // onHandleIntent turns into FILE_NOT_FOUND rather than ERROR.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The map is capped at AudioCacheService.maxCacheItems(), so while parsing, entries
            // past the cap are dropped oldest first and the files of dropped downloaded entries
            // are deleted.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.maxCacheItems());
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed from the request, false when absent; this service does not
        // act on it itself.
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
