/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action and records every state change with setStatus, which writes it to a field and to private
 * SharedPreferences so the static helpers can read it from elsewhere. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests work on, so
 * a load (or setCurrentPlaylist) must come first. Cancel requests are handled in onStartCommand on
 * the main thread and mark the running loader or expander as cancelled.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio568796_PlaylistManager extends IntentService {

    /**
     * Shared namespace for action, broadcast and extra names; keyPrefix builds on it, so the
     * broadcast names it yields start with that result.
     */
    private static final String BROADCAST_KEY_PREFIX = "com.mivorio.dev614087.app1008759.";

    // Actions this service can perform
    private static final String ACTION_LOAD = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.action.CANCEL";

    // broadcasts
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = BROADCAST_KEY_PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * Last status set by this instance; it is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
     * handled by a later instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel request and read by the worker thread; nothing in this
     * class clears it again.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever PlaylistFile ran last, for both loading and saving, so a cancel or destroy
     * can reach it.
     */
    private volatile Playlist.PlaylistFile loader;


    /**
     * Creates the service, naming its worker thread after the class.
     */
    public Audio568796_PlaylistManager()
    {
        super("Audio568796_PlaylistManager");
    }

    // Builds an intent that asks this service to load the given playlist file.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio568796_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it was read and is fresh enough. On cancel it returns null and
     * leaves the caller's LOADING status; a file that is no playlist gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age below is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // See whether it's too old
                    long ageInMillisecs = now - loader.timestamp;
                    // For example, with the one-day default (86,400,000 ms) a file written 2 hours
                    // earlier has age 7,200,000 and is FRESH, one written 25 hours earlier is
                    // STALE, and a timestamp in the future gives a negative age, which also counts
                    // as STALE.
                    if (maxAgeMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Tell the audio service about the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors so listeners can treat it as
                // a first run rather than a failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that storeStatus writes, so this reads the status
        // saved by the service even from another component.
        SharedPreferences sp = wrapper.getSharedPreferences("com.mivorio.dev614087.app1008759.Audio568796.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            String key = "STATUS";
            if (sp.contains(key)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name; UNKNOWN is used only when the key is absent.
                result = PlaylistStatus.valueOf(sp.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus plStatus = Audio568796_PlaylistManager.getStoredStatus(wrapper);
        return plStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audio568796_PlaylistManager.getStoredStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStoredStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns the prefix shared by the four broadcast actions, for receivers that register filters
     * for them.
     */
    public static String keyPrefix(){
        return BROADCAST_KEY_PREFIX + "Audio568796.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value){
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside the app process; every send below needs this, so it must run
        // before onHandleIntent.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader used for saving is left alone, so a save in progress is not cut short while the
        // service is being torn down.
        if (status != PlaylistStatus.SAVING && this.loader != null){
            if (this.loader.isRunning() || this.loader.isPending()){
                this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }
        if (expander != null){
            if (expander.isRunning() || expander.isPending()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets 0, which turns the age check off.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation wins over any result, even a playlist that was read before the
                    // cancel arrived; a cancelled expander counts too, because a cancel request
                    // marks both.
                    if (this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING, as well as a cancelled
                        // read that the check above did not catch; the stored status tells
                        // receivers which one it was.
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            // Tell anyone listening about the new playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The new playlist becomes the base for later EXPAND and SAVE
                            // requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The base comes from the static field, so expanding needs an earlier successful
                // load or a setCurrentPlaylist call.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four ids must name string array resources; a missing extra becomes 0,
                    // which is passed to getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving may still be asked for;
                    // savePlaylist then stores ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    // Taken once so the later branches agree on whether the request was cancelled
                    // before any work began.
                    boolean cancelledAtStart = cancelled;
                    if (cancelledAtStart){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand != null ? playlistToExpand.id : null);
                    } else if (playlistToExpand != null &&
                            (resources = this.getResources()) != null &&
                            (expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title)) != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        // A local copy keeps the setup and build on one expander object, even
                        // though the volatile field is also read from the main thread.
                        Playlist.PlaylistExpander localExpander = expander;
                        localExpander.description = playlistToExpand.description;
                        localExpander.imageUrl = playlistToExpand.imageUrl;
                        localExpander.author = playlistToExpand.author;
                        localExpander.link = playlistToExpand.link;
                        localExpander.activityClassName = playlistToExpand.activityClassName;
                        // The four arrays are given to addTracks in this order, and build then
                        // produces the expanded playlist.
                        playlist = localExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }

                    // A cancel during addTracks or build marks the expander, so this check turns
                    // any result into CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Tell anyone listening about the new playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The expanded playlist is saved on this same worker thread, after
                        // EXPANDED has been broadcast, and the status then moves on to SAVING and
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelledAtStart) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist so isSavingOrExpanding is true at once;
                // savePlaylist overwrites it with ERROR_SAVING if there is no playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no current playlist, fails at once without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new PlaylistFile replaces the loader field, so a later cancel or destroy sees
            // this save rather than an earlier load.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // The field serves broadcasts from this instance; the stored copy serves the static
        // helpers.
        status = value;
        storeStatus("STATUS", value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, PlaylistStatus value){
        SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev614087.app1008759.Audio568796.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null){
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null){
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStoredStatus call right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // reach a load or expand that the worker thread is still running; the queued CANCEL
            // intent then does nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Lets the service stop once its queue is done; a long step already under way is
                // expected to end early through the cancelled state.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, so each one still reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status is sent with each error, so one ERROR action covers loading, expanding, saving
     * and cancelled requests; filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }
}
