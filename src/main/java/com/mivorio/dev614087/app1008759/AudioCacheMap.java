package com.mivorio.dev614087.app1008759;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev614087.app1008759.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri, oldest first. Safe across threads; the
 * listeners are called outside the lock. Past maxItems the oldest entries are dropped, and the
 * files of dropped downloaded entries are deleted and reported through the DeleteCallback.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told when the file of an entry dropped for the cap has been deleted, or could not be. */
    interface DeleteCallback {
        void onDeleted(String uri, String filename, boolean success);
    }

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    volatile DeleteCallback deleteCallback;
    volatile PendingServiceTask.AudioCacheListener statusListener;

    AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /** The folder of the cached files: the app's own folder on external storage. */
    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev614087.app1008759/files/audio_cache").getAbsolutePath();
    }

    /** A path inside getFolder() for the file of uri; the hash of the uri keeps names apart. */
    String createLocalPath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getFolder(), name).getAbsolutePath();
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    /** The file's name inside the folder, or "" when there is none. */
    synchronized String getFilename(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** The file's full path, or "" when there is none. */
    String getLocalPath(String uri) {
        String fileName = getFilename(uri);
        return fileName.length() > 0 ? new File(getFolder(), fileName).getAbsolutePath() : "";
    }

    /** Keeps the name of path; the file is looked for in getFolder(). */
    void setLocalPath(String uri, String path) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            dropped = new ArrayList<>();
            entry(uri, dropped).fileName = new File(path).getName();
        }
        deleteFiles(dropped);
    }

    void setDownloaded(String uri, boolean downloaded) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            dropped = new ArrayList<>();
            entry(uri, dropped).cached = downloaded;
        }
        deleteFiles(dropped);
    }

    void setProgress(String uri, int progress) {
        List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            dropped = new ArrayList<>();
            entry(uri, dropped).progress = progress;
        }
        deleteFiles(dropped);
    }

    void setStatus(String uri, CacheState state) {
        setProgressAndStatus(uri, null, state);
    }

    void setProgressAndStatus(String uri, int progress, CacheState state) {
        setProgressAndStatus(uri, Integer.valueOf(progress), state);
    }

    /** Tells the status listener when the state changes. */
    private void setProgressAndStatus(String uri, Integer progress, CacheState state) {
        List<Map.Entry<String, CacheItem>> dropped;
        boolean changed;
        synchronized (this) {
            dropped = new ArrayList<>();
            CacheItem item = entry(uri, dropped);
            if (progress != null) {
                item.progress = progress;
            }
            changed = item.state != state;
            item.state = state;
        }
        deleteFiles(dropped);
        PendingServiceTask.AudioCacheListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** Copies the other map's entries into this one as its newest; they replace entries of the same uri. */
    void mergeFrom(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                others.put(e.getKey(), copy(e.getValue()));
            }
        }
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                items.remove(e.getKey());
                put(e.getKey(), e.getValue(), dropped);
            }
        }
        deleteFiles(dropped);
    }

    /** The entries as a JSON array, oldest first: the format of a cache file. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("uri", e.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("fileName", item.fileName).put("progress", item.progress));
        }
        return array.toString();
    }

    /** Reads what toJson wrote into a map without callbacks. */
    static AudioCacheMap fromJson(String json, int maxItems) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        JSONArray array = new JSONArray(json);
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(o.getString("state"));
            item.cached = o.optBoolean("cached");
            item.fileName = o.optString("fileName", null);
            item.progress = o.optInt("progress");
            map.put(o.getString("uri"), item, dropped);
        }
        map.deleteFiles(dropped);
        return map;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    /** The entry of uri, added when missing. Call with the lock held. */
    private CacheItem entry(String uri, List<Map.Entry<String, CacheItem>> dropped) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item, dropped);
        }
        return item;
    }

    /** Adds an entry as the newest and drops the oldest past the cap. Call with the lock held. */
    private void put(String uri, CacheItem item, List<Map.Entry<String, CacheItem>> dropped) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxItems && oldest.hasNext()) {
            Map.Entry<String, CacheItem> e = oldest.next();
            oldest.remove();
            dropped.add(e);
        }
    }

    /** Deletes the files of dropped downloaded entries. Call without the lock. */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> e : dropped) {
            CacheItem item = e.getValue();
            if (item.cached && item.fileName != null) {
                File file = new File(getFolder(), item.fileName);
                boolean success = !file.exists() || file.delete();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(e.getKey(), file.getAbsolutePath(), success);
                }
            }
        }
    }
}
