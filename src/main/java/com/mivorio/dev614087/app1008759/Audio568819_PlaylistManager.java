/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome through local broadcasts, and records a status in SharedPreferences so other components
 * can query it through the static helpers. LOAD, EXPAND and SAVE intents are handled one at a time
 * in onHandleIntent, while CANCEL is acted on in onStartCommand on the main thread, where it flags
 * the instance and cancels the active file store and expander. A static field holds the playlist
 * from the last successful load or expand; EXPAND uses it as its source and SAVE writes it out.
 * Every status change goes through setStatus, which updates both the volatile field and the stored
 * preference.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568819_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown resets it, so once set, later LOAD and EXPAND jobs in this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in step with the stored preference by setStatus; the broadcast methods read its name
     * from here, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file store and expander of the current job are kept in fields so that onStartCommand and
     * onDestroy, running on the main thread, can cancel them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives any one service instance; a successful LOAD or EXPAND replaces it,
     * and setCurrentPlaylist lets other code replace it too.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio568819_PlaylistManager() {
        super("Audio568819_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
     * the intent names this class explicitly.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent =
                new Intent(Audio568819_PlaylistManager.ACTION_LOAD, null, context, Audio568819_PlaylistManager.class);
        intent.putExtra(Audio568819_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio568819_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file opened without error or cancel and passed the age check. Status
     * ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return playlist;
        }

        try {
            // The time is taken before the load starts, so a slow read does not count toward the
            // file's age.
            long nowInMillisecs = System.currentTimeMillis();
            playlistFile.load(this, playlistFilename);

            // check playlist's age and freshness
            if (!playlistFile.isCancelled() &&
                    !playlistFile.hasFailed()) {

                // Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms,
                // which passes a 24 hour limit of 86,400,000; a timestamp later than now gives a
                // negative age, which fails unless the limit is 0 or less.
                long ageInMillisecs = nowInMillisecs - playlistFile.timestamp;
                if (maxAgeMillisecs <= 0 ||
                        (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeMillisecs)) {

                    playlist = playlistFile.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent broadcasts
                    // that it was loaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {

                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the stored status rather than an instance field, so it works from any component, even
     * when the service is not running; valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    static PlaylistStatus getPlaylistStatus(ContextWrapper contextWrapper) {
        // default status when not previously stored
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {

                String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * STORE_NAME is both the preferences file name and the prefix of every broadcast and action
     * name.
     */
    public static final String
            STATUS_KEY = "STATUS",
            STORE_NAME = "com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager";

    /**
     * These are sent only through LocalBroadcastManager, so only receivers in the same process
     * registered there get them.
     */
    public static final String
            BROADCAST_ERROR = STORE_NAME + ".broadcast.ERROR",
            BROADCAST_PLAYLIST_EXPANDED = STORE_NAME + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_LOADED = STORE_NAME + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = STORE_NAME + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = STORE_NAME + ".broadcast.PLAYLIST_SAVED";

    private static final String
            ACTION_CANCEL = STORE_NAME + ".action.CANCEL",
            ACTION_EXPAND = STORE_NAME + ".action.EXPAND",
            ACTION_LOAD = STORE_NAME + ".action.LOAD",
            ACTION_SAVE = STORE_NAME + ".action.SAVE";

    private static final String
            EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_FILENAME = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS",
            EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reflects the last stored status, which stays until the next
     * setStatus call, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;

        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {

            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = getPlaylistStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {

            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * Returns STORE_NAME plus a dot, the leading part shared by every broadcast and action name.
     */
    public static String getNamePrefix() {
        return STORE_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so it must exist before the first intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the file store is left alone, so an unfinished save is not marked
        // cancelled; otherwise a pending or running load is marked cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isPending() ||
                            playlistFile.isRunning())) {

                playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {

            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default (86,400,000 ms) applies only when the extra is absent;
                // intents from createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;

                // A null or empty filename ends the job with ERROR_LOADING; broadcastError leaves
                // out the filename extra when it is null.
                if (playlistFilename == null ||
                        "".equals(playlistFilename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {

                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                    // Cancellation is checked after loading and wins over the result, so a
                    // playlist that loaded before a CANCEL arrived is discarded with
                    // CANCELLED_LOADING; an expander cancelled during an earlier EXPAND also
                    // counts here.
                    if (cancelled ||
                            (playlistFile != null &&
                                    playlistFile.isCancelled()) ||
                            (playlistExpander != null &&
                                    playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries what loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell why no playlist came back.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works from the last loaded or expanded playlist; with none, it ends with
                // ERROR_EXPANDING and a broadcast that has neither a filename nor an id.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {

                    final String playlistId = originalPlaylist.id;

                    // A missing extra leaves 0, which is not a valid resource id, so callers have
                    // to supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                    Playlist playlist = null;
                    // This snapshot separates a job that was already cancelled when it began,
                    // which builds nothing, from one whose expander is cancelled while building;
                    // the later check uses it so that a job cancelled at start is not also
                    // reported as ERROR_EXPANDING.
                    boolean cancelledAtStart = cancelled;

                    if (cancelledAtStart) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistId, originalPlaylist.title);
                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

                                // The feed properties are copied from the original, since the
                                // expander only gets the id and title.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expander.activityClassName = originalPlaylist.activityClassName;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, playlistTrackTypes)
                                        .build();
                            }
                        }
                    }

                    if (playlistExpander != null &&
                            playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelledAtStart) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {

                        // The order is status EXPANDED, then AudioService, then the broadcast,
                        // then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before it is broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            // announce the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // A save needs the flag and a non-empty filename; with a null filename,
                        // savePlaylist ends with ERROR_SAVING, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // SAVE writes out the current playlist; if it is null, or the filename is null or
                // empty, savePlaylist sets ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled by onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL
     * takes effect at once even while the worker is busy with another job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistFile != null) {

                    // The file store is cancelled by setting its state directly, as onDestroy also
                    // does.
                    playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {

                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels again any file store or expander that
                // is still pending or running.
                stopSelf();
            }
        }

        // The super call still queues the intent, CANCEL included, which is why onHandleIntent has
        // an empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null ||
                (playlistFilename == null ||
                        "".equals(playlistFilename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // The store is kept in the field while it saves; because status is SAVING, onDestroy
            // leaves it alone, but a CANCEL still marks it cancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, playlistFilename);

                // SAVED is set only when save returns without an IOException, and only then is the
                // saved broadcast sent.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * The in-memory field and the stored preference are updated together, so getPlaylistStatus and
     * the status extras in broadcasts agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        storeStatus(STATUS_KEY, status);
    }

    /**
     * The status extra comes from the field, so each caller sets the error status first; the
     * filename and id extras are added only when not null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the calling worker thread, so the status is stored before the
     * job moves on; every call shown passes STATUS_KEY as the key.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
