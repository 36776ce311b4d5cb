/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. It also writes a status name to private shared preferences, so
 * other components can poll progress through readStatus and the isX helpers. Load reads a file
 * through Playlist.PlaylistFile, checks its age and stores the result in the static
 * currentPlaylist. Expand builds a new playlist from that static playlist plus four string-array
 * resources, then can save it. Save and expand both read the static playlist, so a load or
 * setCurrentPlaylist must come first; cancel intents are caught in onStartCommand and set the
 * volatile fields the worker checks.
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

public class Audio568810_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager.broadcast.ERROR";

	static final String KEY_PREFIX = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager."; 
	static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev614087.app1008759.Audio568810.PlaylistManager";

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it again.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus, and broadcastError and the not-loaded broadcast
	 * read it into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
			
	/**
	 * Loader and expander hold the job in progress so that onStartCommand and onDestroy, running
	 * on the main thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives each service instance and carries the loaded playlist from a load
	 * intent to later expand or save intents.
	 */
	private static Playlist currentPlaylist;
	
	public Audio568810_PlaylistManager() {
		super("Audio568810_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any readable file counts as
	 * FRESH; without this extra the 24-hour default applies.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio568810_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
	}
	
	// external access
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio568810_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	// helper methods
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(KEY_STATUS, status);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand can end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// lifecycle
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; only a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load playlist
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*3600*1000 = 86,400,000 ms (one day), which still fits in an
				// int before widening to long.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 24*3600*1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} // no fileName
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// The three checks catch a cancel that came in before the load, during the
					// loader's work, or for an expander from an earlier intent.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// normal path
						if (playlist != null) {
							// fresh file
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							} // playlist
						} // playlist != null
						else {
							// stale, missing or unreadable file
							Intent staleIntent = new Intent();
							staleIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							staleIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the load was cancelled.
							staleIntent.putExtra(EXTRA_STATUS, status.name());
							staleIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcastManager.sendBroadcast(staleIntent);
						} // playlist == null
					} // normal path
					else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} // cancelled
				} // fileName not null
				return;
			} // action load
			if (ACTION_EXPAND.equals(action)) {
				// expand playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// Every array id must be supplied, because the default of 0 is handed straight
					// to getStringArray, which throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					// The snapshot is taken once, so a cancel that lands during the build is
					// handled by the expander check below and not here. The final else-if uses it
					// to avoid sending a second error after the one sent in this branch.
					boolean cancelledAtStart = cancelled;
					if (cancelledAtStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					} // cancelled
					else if (sourcePlaylist != null) {
						Resources rs = getResources();
						if (rs != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] filesArray = rs.getStringArray(filesResId);
								String[] titlesArray = rs.getStringArray(titlesResId);
								String[] descriptionsArray = rs.getStringArray(descriptionsResId);
								String[] trackTypesArray = rs.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expander.activityClassName = sourcePlaylist.activityClassName;
								playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} // expander != null
							else { 
								// expander == null
								playlist = null;
							} // expander == null
						} // rs != null
						else {
							playlist = null;
						} // rs == null
					} // sourcePlaylist != null
					else {
						// sourcePlaylist == null
						playlist = null;
					} // sourcePlaylist == null
					// The check comes after build(), so a cancel during the build is reported as
					// CANCELLED_EXPANDING even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the new playlist before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						} // playlist

						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						} // saveAfterExpanding
						return;
					} // playlist != null
					else if (!cancelledAtStart) {
						// playlist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} // playlist == null
				} // sourcePlaylist != null
				else {
					// sourcePlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} // sourcePlaylist == null
			} // action expand
			if (ACTION_SAVE.equals(action)) {
				// save playlist
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or set, this call ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			} // action save
			if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand
				return;
			} // action cancel
		} // intent != null
		return;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name, otherwise it reports ERROR_SAVING. The
	 * loader is replaced with a save-mode PlaylistFile, and because the status is SAVING,
	 * onDestroy does not mark it cancelled.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null
				&& fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio568810_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// just fall through to error
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Returns null whenever the status is not FRESH. If the loader ends cancelled or failed
	 * without throwing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the file's
				// measured age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// Example: with maxAgeMillis 86,400,000 and a timestamp one hour old,
						// ageMillis is 3,600,000, which is within the limit, so the file is FRESH.
						// A timestamp in the future gives a negative age and counts as STALE,
						// unless maxAgeMillis is 0 or less.
						long ageMillis = currentTimeMillis - loader.timestamp;
						if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
							playlist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}  // file age within limit
						else {
							// stale file
							setStatus(PlaylistStatus.STALE);
						} // stale file
					} // not failed
				} // not cancelled
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // IOException
		} // loader != null
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel takes effect
		// while the worker is still busy, not after the work queued ahead of it. The cancel intent
		// is still passed to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any load or expansion that is
			// still pending or running.
			stopSelf();
		} // cancel
		return super.onStartCommand(intent, flags, startId);
	}
	
}
