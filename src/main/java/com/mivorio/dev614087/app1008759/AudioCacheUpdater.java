package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1008759.CacheItem.CacheState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY = uri, PATH = file), as a foreground service. It uses the map
 * registered for that file, or else reads the file, and saves the file again. It broadcasts SAVED
 * with the incoming extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must be answered at once.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.KEY");
        String result = "ERROR";
        if ("com.mivorio.dev614087.app1008759.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(AudioCacheService.maxCacheItems(), null);
                    }
                }
                cacheMap.setLocalPath(uri, intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.PATH"));
                cacheMap.setDownloaded(uri, true);
                cacheMap.setStatus(uri, CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
