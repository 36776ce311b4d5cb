/*
 * Keeps per-name maps of audio entries keyed by URI, downloads entries into local files through a
 * separate downloader service, and saves, loads or updates those maps through saver, loader and
 * updater services. Requests arrive as start commands or direct method calls, and results come
 * back as local broadcasts that four inner receivers turn into status changes, pending-set updates
 * and broadcasts of the service's own. A static registry holds maps by cache file name, while
 * currentFilename and cacheMap name the one in use. Each download call raises a counter that keeps
 * the service in the foreground; reaching zero saves changes and leaves the foreground.
 */
package com.mivorio.dev614087.app1008759;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev614087.app1008759.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PendingServiceTask, whose nested AudioCacheListener type is used both for the
 * internal status listener and for the optional outside listener.
 */
public class AudioCacheService extends Service implements PendingServiceTask {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * currentFilename starts empty, and useCacheFile reads an empty value as no file chosen yet.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * These two hold the name of the load or save in flight, or empty when there is none. onCreate
     * sets both to empty when it registers the receivers, and the receivers clear them when the
     * matching result arrives.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * All three are wall-clock milliseconds. lastChangeTime moves on every status change and after
     * each load or merge. saveStartTime moves when a save is started. lastSaveTime moves when that
     * save reports SAVED. hasChangedSinceSave compares them.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Holds the URIs with a download in flight. It is set to null whenever it becomes empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts download calls that have shown the foreground notification and are not finished yet.
     * See decrementActiveDownloads.
     */
    private int activeDownloads;
    private PendingServiceTask.AudioCacheListener listener;

    /**
     * Static, so a map registered under a cache file name outlives any one service instance.
     * putCacheMap creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns each delete result into a DELETED broadcast or into an ERROR broadcast with a
     * formatted message. Field initializers run in textual order, so this callback is already
     * assigned when the cacheMap initializer below passes it to the constructor.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String uri, String filename, boolean success) {
            if (success) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Each new instance starts with an empty map built with maxCacheItems(). onCreate attaches the
     * status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(maxCacheItems(), deleteCallback);
    /**
     * Every status change stamps lastChangeTime, which is what lets saveIfChanged and
     * ONLY_IF_CHANGED saves fire. It then broadcasts STATUS_CHANGE with the state's enum name and
     * forwards the change to the outside listener when one is set.
     */
    private PendingServiceTask.AudioCacheListener cacheListener = new PendingServiceTask.AudioCacheListener() {
        @Override
        public void onStatusChanged(String uri, CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.STATUS", cacheState.name());
            broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILE", uri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(uri, cacheState);
            }
        }
    };

    /**
     * Every map this class constructs, in field setup, onCreate and setCurrentFile, gets this same
     * value of 1024.
     */
    static int maxCacheItems() {
        return 1024;
    }

    /**
     * Counts one more active download before going foreground. Each call must be balanced by one
     * decrementActiveDownloads, or the service stays in the foreground. The progress updates reuse
     * the same notification id, so they replace this notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing unless name, uri and path are all non-empty, so a DOWNLOADED broadcast without
     * a cache file name never reaches the updater. The original broadcast's extras are copied
     * first and the three keys are written after them, so these values replace any copied ones
     * with the same keys; the AUTOPLAY extras travel along this way.
     */
    private static void startUpdaterService(AudioCacheService cacheService, String filename, String uri, String filePath, Intent intent) {
        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && filePath != null && !filePath.isEmpty()) {
            Intent updaterIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCacheUpdater.action.SET_DOWNLOADED", null, cacheService.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.mivorio.dev614087.app1008759.extra.KEY", uri);
            updaterIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PATH", filePath);
            // Started with startForegroundService, so on Android O and later the updater has to
            // call startForeground shortly after it starts.
            ContextCompat.startForegroundService(cacheService, updaterIntent);
        }
    }

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values. Null or empty names are ignored, because ConcurrentHashMap also rejects null keys.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before anything was ever registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }

        return map;
    }

    /**
     * Records in the private preferences file that a cache file could not be found, under the key
     * notfound_ followed by the name. requestMerge reads it back through isNotFound and skips such
     * names. apply writes in the background, so the flag is visible in memory at once and reaches
     * disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name, and when no flag was stored for it.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Adopts the map registered under another name, gives it this service's listeners, merges the
     * current map into it and registers the result under the current name. The other name's file
     * is then deleted in the background, marked not found and dropped from the registry. Returns
     * true only when a map was registered for that name. The current name itself is never
     * processed here.
     */
    private static boolean mergeAndDelete(final AudioCacheService cacheService, final String filename) {
        boolean deleted = false;

        if (filename != null && filename.length() > 0 && !filename.equals(cacheService.currentFilename)) {
            AudioCacheMap fileCacheMap = getCacheMap(filename);

            if (fileCacheMap != null) {
                if (fileCacheMap != null) {
                    fileCacheMap.deleteCallback = cacheService.deleteCallback;
                    fileCacheMap.statusListener = cacheService.cacheListener;
                    // Skipped when both references point to the same map, so a map is never merged
                    // into itself.
                    if (fileCacheMap != cacheService.cacheMap && cacheService.cacheMap != null) {
                        fileCacheMap.mergeFrom(cacheService.cacheMap);
                    }
                    cacheService.cacheMap = fileCacheMap;
                    // From here the merged map stands under the current name in the registry. The
                    // entry under the old name is removed further down.
                    putCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                }

                deleted = true;
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is separate from the audio cache folder returned by getFolder.
                File cacheFile = cacheService.getFileStreamPath(filename);
                String path = cacheFile.getAbsolutePath();
                if(cacheFile.exists()) {
                    // The delete result is ignored. The not-found flag and the registry are
                    // updated whether or not the delete succeeds.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(new String[]{path});
                }

                // Set even when no file existed, so requestMerge stops asking for this name.
                markNotFound(cacheService, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
        }

        return deleted;
    }

    /**
     * Registers the map under the name first, then starts the saver as a foreground service with
     * only the name. A request for the name already being saved is dropped, not queued, so changes
     * made in the meantime wait for a later save. saveStartTime is stamped here and becomes
     * lastSaveTime only when SAVED arrives.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader for a name unless that same name is already loading. The outcome comes
     * back as a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast, which
     * AudioCacheLoaderReceiver handles. A queued request for the same name is cleared, because
     * this load covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Empty when no map is set, for example after onDestroy.
     */
    public final String getCacheFolder() {
        return cacheMap != null ? cacheMap.getFolder() : "";
    }

    /**
     * The full path of a file name inside the cache folder.
     */
    public final String getCachePath(String fileName) {
        return new File(getCacheFolder(), fileName).getAbsolutePath();
    }

    /**
     * Asks the loader to load another cache file with the merge-and-delete flag. On LOADED the
     * loader receiver calls mergeAndDelete, and on FILE_NOT_FOUND it marks the name not found.
     * Names already known to be missing are skipped, and so is the current name. Unlike loadCache,
     * it leaves loadingFilename untouched, so it can run beside a normal load.
     */
    public final void requestMerge(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Switches to another cache file, and the same name again does nothing. With no file chosen
     * yet, the entries gathered so far carry over into the new file's map. With a file already
     * chosen, that file is saved first and the new one starts without its entries.
     */
    public final void useCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // An empty currentFilename means no file was chosen yet, so there is no name to
                // save the current entries under. They are carried into the new file instead.
                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrent();
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain download: no forced re-download and no autoplay.
     */
    public final boolean startDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Built once and reused, so progress updates only change its text and progress bar. The
     * channel id matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Sends a cancel request only for entries that are QUEUED or DOWNLOADING. The state, the
     * pending set and the counter are left to the CANCELLED handler in FileDownloaderReceiver. The
     * current name goes along with the request.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState state = cacheMap.getStatus(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev614087.app1008759.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the uri is known as downloaded and storage is usable, whatever then
     * happens to the file. The delete runs in the background; its callback resets the entry to
     * READY and not downloaded, or broadcasts an error. If the file is already gone, the entry is
     * reset at once and nothing is broadcast. Returns false in every other case.
     */
    public final boolean deleteDownload(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.canUseStorage() && cacheMap.isDownloaded(uri)) {
            // We already have the file locally

            final String filename = cacheMap.getLocalPath(uri);
            // An empty stored path leaves the entry unchanged, but the method still returns true.
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                if (file.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheState.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                            }
                        }
                    });
                    deleteTask.execute(new String[]{filename});
                } else {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns true when the uri is already pending (no second request is made), when the local
     * copy exists and force is false, or once the downloader has been started. Returns false for a
     * null or empty uri, a missing map, or unavailable storage. The notification is shown before
     * any of these checks, and counted back where no download starts.
     */
    public final boolean download(String uri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(uri)) {
            return true;
        }

        // The notification is shown, and counted in activeDownloads, before the checks below. Each
        // exit after this line that starts no download calls decrementActiveDownloads to balance
        // it.
        showForegroundNotification(notificationBuilder().setContentText("").build());

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // When the map says downloaded but the file is gone, execution falls through and the
            // entry is downloaded again, as if force were set.
            if (!force && cacheMap.isDownloaded(uri)) {
                // We already have the file locally

                String filename = cacheMap.getLocalPath(uri);
                if (new File(filename).exists()) {
                    cacheMap.setStatus(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, filename);
                    decrementActiveDownloads(this);
                    return true;
                }
            }

            if (CacheSettings.canUseStorage()) {
                // The entry shows QUEUED from here until the downloader's DOWNLOADING broadcast
                // changes it to DOWNLOADING.
                cacheMap.setStatus(uri, CacheState.QUEUED);
                // Creates the folder before the downloader runs. mkdirs returns false when the
                // folder already exists, and its result is not checked.
                new File(cacheMap.getFolder()).mkdirs();
                // A new path is created and stored even when force re-downloads an entry that
                // already has one. The downloader is then given the value read back from the map.
                String filePath = cacheMap.createLocalPath(uri);
                cacheMap.setLocalPath(uri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", cacheMap.getLocalPath(uri));
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", autoPlay);
                // The receiver reads this same extra from the downloader's broadcasts to decide
                // whether a result belongs to the map in use.
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.mivorio.dev614087.app1008759.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev614087.app1008759.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Added only after startService. A second call for the same uri then returns at
                // the isPending check, without showing another notification or raising the
                // counter.
                addPendingDownload(uri);

                return true;
            }
        }

        decrementActiveDownloads(this);
        return false;
    }

    /**
     * These accessors return empty values instead of failing when no map is set, such as after
     * onDestroy: CacheItem.empty(), false, or an empty string.
     */
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return cacheMap != null && cacheMap.contains(uri);
    }

    public final boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final String getLocalPath(String uri) {
        return cacheMap != null ? cacheMap.getLocalPath(uri) : "";
    }

    public final String getFilename(String uri) {
        return cacheMap != null ? cacheMap.getFilename(uri) : "";
    }

    /**
     * These setters forward to the current map and do nothing when no map is set.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, state);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setStatus(String uri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    /**
     * Every broadcast in this class goes through LocalBroadcastManager, so it only reaches
     * receivers in this process, and each one carries the DEFAULT category.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String uri, String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError, which sends an empty FILE and no message.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always saves the map in use, whatever name it is saved under. SAVE_CACHE can pass a name
     * other than the current one.
     */
    private void persistCache(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Sets the set to null once it is empty, so isPending reports false for every uri.
     */
    private static void removePendingDownload(AudioCacheService cacheService, String uri) {
        if (cacheService.pendingDownloads != null) {
            cacheService.pendingDownloads.remove(uri);
            if (cacheService.pendingDownloads.isEmpty()) {
                cacheService.pendingDownloads = null;
            }
        }
    }

    /**
     * ArraySet keeps out duplicates, so a uri added both by download and by the DOWNLOADING
     * handler is stored only once.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Clamps at zero, so extra decrements from duplicate broadcasts cannot make the count
     * negative. At zero, unsaved changes are saved first and then stopForeground(true) removes the
     * notification. Example: two downloads started make the count 2. The first DOWNLOADED makes it
     * 1 and nothing else happens. The second makes it 0, saves and leaves the foreground.
     */
    private static void decrementActiveDownloads(AudioCacheService cacheService) {
        cacheService.activeDownloads--;
        if (cacheService.activeDownloads <= 0) {
            cacheService.activeDownloads = 0;
            cacheService.saveIfChanged();

            cacheService.stopForeground(true);
        }
    }

    /**
     * Takes the part after the last forward slash, or after the last backslash when the path has
     * no forward slash. Examples: /music/a/track.mp3 gives track.mp3, dir\song.ogg gives song.ogg,
     * track.mp3 stays as it is, and null gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }

        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }

        return path;
    }

    /**
     * A name with no registered map gets a fresh map, registered at once, and a load is started;
     * the fresh map takes the current entries when preserveCurrent is set. currentFilename
     * switches right away. The loader's LOADED for this name then calls back here with
     * preserveCurrent true to merge the interim entries. A known name reuses its map, merging the
     * current entries only when asked and when the maps differ.
     */
    private void setCurrentFile(String filename, boolean preserveCurrent) {
        AudioCacheMap fileCacheMap = getCacheMap(filename);

        if (fileCacheMap == null) {
            // Keeps the old map so its entries can still be merged after the field points at the
            // fresh map.
            AudioCacheMap interim = cacheMap;
            cacheMap = new AudioCacheMap(maxCacheItems(), deleteCallback);
            cacheMap.statusListener = cacheListener;
            if (preserveCurrent && interim != null) {
                cacheMap.mergeFrom(interim);
            }
            // Registered before the load starts. The LOADED handler's call back into this method
            // then compares the map in use with whatever the registry holds under the name by that
            // time.
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            fileCacheMap.deleteCallback = deleteCallback;
            fileCacheMap.statusListener = cacheListener;
            if (preserveCurrent && cacheMap != null && fileCacheMap != cacheMap) {
                fileCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = fileCacheMap;
        }

        // Set last, after the map switch. The LOADED handler compares incoming names against it,
        // so a load for a file that is no longer current is not applied.
        currentFilename = filename;
    }

    /**
     * Both values are wall-clock milliseconds. Equal times count as unchanged. lastSaveTime moves
     * only when the saver reports SAVED for the name being saved, to the time that save started.
     */
    private boolean hasChangedSinceSave() {
        // Example: with a change at 1000 and a save started at 900 that reports SAVED,
        // lastSaveTime is 900 and 1000 > 900 still counts as changed. A save started at 1200
        // clears it, unless another change lands at 1250 before the next check.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when the active download count reaches zero and from onDestroy. It saves under the
     * current name only.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            persistCache(currentFilename);
        }
    }

    /**
     * Registers the current map under its name and saves it whether or not anything changed.
     * useCacheFile calls it before switching away.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cacheMap);
        persistCache(currentFilename);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance, no lock-screen
        // display, and no badge, lights or vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance, so the status listener is never
        // attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(maxCacheItems(), deleteCallback);
        }
        cacheMap.statusListener = cacheListener;

        // Each receiver is created and registered only when its field is still null, so a receiver
        // is not registered twice. This one listens to the downloader's five result actions.
        if(downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight name starts empty once the receiver is in place; loadingFilename
                // is handled the same way below.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Once the receivers are gone, results still arriving from the helper services are no
        // longer handled by this instance.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because saving passes the current map and saveCache
        // does nothing for a null map. The listeners are then detached, so a map still held in the
        // static registry no longer calls back into this destroyed service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, and START only makes sure the service is created.
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents arrive.
        String action = intent.getAction();

        if(!action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.START")) {
            if(action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current name. If both are empty,
                // saveCache ignores the request.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when a status change happened after
                // the last completed save.
                if(!intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    persistCache(filename);
                }
            } else if(action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }

                loadCache(filename);
            } else if (action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD")) {
                // The extras map straight onto download's parameters, and OVERWRITE becomes force.
                download(intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.dev614087.app1008759.AudioCache.action.DELETE")) {
                deleteDownload(intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI"));
            }
        }

        return START_NOT_STICKY;
    }

    // Receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to the map in use when it carries the current name. One carrying
            // another name is still applied when the current map contains the uri.
            boolean isCurrentFilename = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && (isCurrentFilename || cacheMap.contains(uri))) {
                    String filePath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheState.DOWNLOADING);
                    // The uri also joins the pending set, so a later DOWNLOADED, CANCELLED or
                    // ERROR for it matches isPending.
                    addPendingDownload(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(uri)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheState.DOWNLOADED);

                        // The autoplay PendingIntent is fired only after the entry is marked
                        // downloaded. A PendingIntent that was already cancelled is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload, which would otherwise make isPending
                        // false. The counter is lowered only for the current file's downloads or
                        // for uris this service still had pending.
                        boolean pending = isCurrentFilename || isPending(uri);
                        removePendingDownload(AudioCacheService.this, uri);
                        broadcastDownloaded(uri, filePath);

                        if (pending) {
                            decrementActiveDownloads(AudioCacheService.this);
                        }
                    } else if (isPending(uri)) {
                        // Asked for under a cache file that is no longer current.
                        removePendingDownload(AudioCacheService.this, uri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }

                    // Downloads for another cache file are recorded in that file by the updater
                    if (!isCurrentFilename) {
                        String filePath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH");
                        // Also reached for results the branches above already handled.
                        // startUpdaterService skips the call when the broadcast has no cache file
                        // name.
                        startUpdaterService(AudioCacheService.this, intentFilename, uri, filePath, intent);
                    }
                }
            }

            if ("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || cacheMap.contains(uri))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev614087.app1008759.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev614087.app1008759.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.TO_PATH");

                    String fileName = "";
                    if (filePath != null) {
                        fileName = fileNameOf(filePath);
                    }
                    // Example: 2500 of 10000 bytes draws a quarter-full bar with the file's name
                    // as its text. The notification is updated in place under the foreground id.
                    Notification notification = notificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || cacheMap.contains(uri))) {
                    // Only the status, the pending set and the counter change here. This service
                    // sends no CANCELLED broadcast of its own.
                    cacheMap.setStatus(uri, CacheState.CANCELLED);
                    boolean pending = isCurrentFilename || isPending(uri);
                    if (pending) {
                        removePendingDownload(AudioCacheService.this, uri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                } else if (isPending(uri)) {
                    // Asked for under a cache file that is no longer current.
                    removePendingDownload(AudioCacheService.this, uri);
                    decrementActiveDownloads(AudioCacheService.this);
                }
            }

            if ("com.mivorio.dev614087.app1008759.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentFilename || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on together with the uri.
                    // Otherwise broadcastError sends ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILE", uri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean pending = isCurrentFilename || isPending(uri);
                    if (pending) {
                        removePendingDownload(AudioCacheService.this, uri);
                        decrementActiveDownloads(AudioCacheService.this);
                    }
                } else if (isPending(uri)) {
                    // Asked for under a cache file that is no longer current.
                    removePendingDownload(AudioCacheService.this, uri);
                    decrementActiveDownloads(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Results are accepted only for the name in savingFilename, so replies for any other name are
     * ignored. Each outcome clears savingFilename, which lets the next save of that name start,
     * and starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may not be in it, so they stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev614087.app1008759.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED handles both merge loads and the current file's own load. A plain load result for a
     * name that is no longer current changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE", false)) {
                        // lastChangeTime is stamped because the merged map now differs from what
                        // was saved, so the next saveIfChanged writes it.
                        if (mergeAndDelete(AudioCacheService.this, filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Whatever map the registry holds under this name becomes current. If it
                        // is not the map already in use, the interim entries gathered while
                        // loading are merged into it first.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE", false)) {
                    // A merge load only gets the flag. Nothing is broadcast and loadingFilename is
                    // left alone, because merge loads never set it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.FILENAME");

                // Errors from merge loads are dropped, because those loads never set
                // loadingFilename.
                if (!intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from the updater that FileDownloaderReceiver starts for downloads under
     * another cache file. These entries belong to another file's map, so no status in the current
     * map changes here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The DOWNLOADED handler removes the uri from the pending set before it starts
                    // the updater. isPending is therefore true only if the uri was added again in
                    // the meantime, and one download never lowers the counter twice.
                    boolean pending = isPending(uri);
                    if (pending) {
                        removePendingDownload(AudioCacheService.this, uri);
                        AudioCacheService.this.broadcastDownloaded(uri, filePath);
                        decrementActiveDownloads(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, filePath);
                    }
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.KEY");
                // Cancel and error only release a uri that is still pending. Nothing is broadcast
                // for them.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(AudioCacheService.this, uri);
                    decrementActiveDownloads(AudioCacheService.this);
                }
            }

            if ("com.mivorio.dev614087.app1008759.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(AudioCacheService.this, uri);
                    decrementActiveDownloads(AudioCacheService.this);
                }
            }
        }
    }
}
