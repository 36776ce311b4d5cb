/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static readers can query it from any
 * context. The loaded or expanded playlist is held in a static field, and EXPAND and SAVE read
 * from it, so they need a prior LOAD or setCurrentPlaylist. CANCEL is handled at once on the main
 * thread in onStartCommand, which marks the running loader or expander cancelled; onHandleIntent
 * checks those marks once the work returns.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568799_PlaylistManager extends IntentService {
	public static String getPrefix() {
		return "com.mivorio.dev614087.app1008759.Audio568799.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev614087.app1008759.Audio568799.PlaylistManager";
	static final String STATUS_PREF = "STATUS";
	private static final String ACTION_PREFIX = getPrefix() + "action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; the caller still has to
     * pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent outIntent = new Intent(ACTION_LOAD, null, context, Audio568799_PlaylistManager.class);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		outIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return outIntent;
	}

	/**
	 * Set in onCreate; every result and error goes out through it, so only receivers in this app's
	 * process hear them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager; 

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * setStatus also copies it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are assigned on the worker thread and cancelled from onStartCommand or onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns; LOAD
	 * and EXPAND replace it and SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	public Audio568799_PlaylistManager() {
		super("Audio568799_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent; values of
				// zero or below accept any age.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name ends as ERROR_LOADING with an error broadcast, and no load
				// is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age);
					// The expander field can still hold one from an earlier EXPAND handled by this
					// instance, so its cancelled state also marks this load cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast notification about playlist loaded
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					} else {
						Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING if load left the loader cancelled.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(outIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source partway through.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// An absent extra gives id 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, and nothing here catches it.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String basename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null basename passes this test, and savePlaylist then ends it as
					// ERROR_SAVING.
					if (!"".equals(basename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					// Remembered so the final branch below does not overwrite CANCELLED_EXPANDING
					// with ERROR_EXPANDING.
					boolean cancelledAtStart = cancelled;
					if (cancelledAtStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so a CANCEL arriving mid-build
							// can reach it.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// The source's feed properties carry over to the expanded
								// playlist.
								playlistExpander.description = sourcePlaylist.description; 
								playlistExpander.imageUrl = sourcePlaylist.imageUrl; 
								playlistExpander.author = sourcePlaylist.author; 
								playlistExpander.link = sourcePlaylist.link; 
								playlistExpander.activityClassName = sourcePlaylist.activityClassName; 
								// The four resource arrays go in together as the track list.
								playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();	
							}
						}
					}
					// A cancel during the build wins over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Pass the playlist to the AudioService
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast notification about the expanded playlist available
							Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded list, not the source.
							currentPlaylist = playlist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, basename);
						}
					} else if (!cancelledAtStart) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist is loaded, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String basename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; when nothing is, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, basename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

    /**
     * Reads the stored status, so callers can check progress without binding to the service, even
     * after it stops; UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			final String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * The synchronous commit makes a readStatus right after this return the new value.
	 */
	private void setStatus(final PlaylistStatus theStatus) {
		status = theStatus;
		writeStatus(STATUS_PREF, status);
	}

    private void writeStatus(String key, PlaylistStatus stat) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, stat.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null unless load leaves the loader neither cancelled nor failed and the file is
	 * fresh enough. With max_age 86400000 and a file modified 25 hours ago, actualAge is 90000000,
	 * which gives STALE and null. A future timestamp makes the age negative and is also STALE
	 * unless max_age <= 0.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age) {
		Playlist outPlaylist = null;
		// Kept in the field so onStartCommand or onDestroy can cancel a load in progress.
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time spent reading does not add to the file's age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load sets no status here, so it stays LOADING and null is
				// returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long actualAge = currentTime - playlistLoader.timestamp;
					if (max_age <= 0L || ((actualAge >= 0L) && (actualAge <= max_age))) {
						outPlaylist = playlistLoader.toPlaylist(Audio568799_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the playlist to the AudioService
						AudioService.onPlaylistLoaded(outPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return outPlaylist;
	}

	private void savePlaylist(final Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a CANCEL during the save marks this writer cancelled
			// too.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// SAVED is stored before the broadcast so receivers querying readStatus see
					// it.
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

    private void broadcastSaved(String saved_filename) {
        // Construct a Playlist saved Intent with the basename of the playlist file and broadcast it
        // to all listeners
		Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, saved_filename);
        broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Sends whatever status is set at call time, so every caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
        // Construct an error Intent with the current status and broadcast it
        // to all listeners
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * These read the stored status rather than the field, so they answer from any context, service
	 * instance or not.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.LOADING ||
				stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus stat = readStatus(ctx);
		return (stat == PlaylistStatus.SAVING ||
				stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		// Must be set before any intent reaches onHandleIntent, because every broadcast uses it.
		super.onCreate();
		// Instantiate a Broadcast Manager 
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING && // Don't interrupt a playlist being saved
				(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		) {
			// The loader is cancelled by setting its state field, while the expander has a cancel
			// method.
			playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel any loading, saving or expanding in progress
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any work still pending.
				stopSelf();
			}
    	}
    	// The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

}
