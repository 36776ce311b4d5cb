/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each outcome
 * through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time in onHandleIntent,
 * while CANCEL is handled as soon as it is delivered, by setting flags that the running step
 * checks. The current playlist is kept in a static field, so one step can read it after another: a
 * LOAD must set it before an EXPAND or SAVE has anything to work on. Each status change is stored
 * in the field and in shared preferences, so other components can query progress through the
 * static helpers.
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

public class Audio568773_PlaylistManager extends IntentService {
	// Actions

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.";

	/**
	 * Request actions, matched against the incoming intent's action in onStartCommand and
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions sent to local receivers; receivers can match them by ACTION_PREFIX, which
	 * getActionPrefix exposes.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager";

	// Parameters

	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1008759.PlaylistManager.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries PlaylistStatus.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for
	 * example, STALE from NOT_FOUND.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; // Status value as string

	// Defaults

	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	// Status

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist processing objects

	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set while an expansion runs, so onStartCommand and onDestroy can cancel it from another
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and is shared by later intents and by
	 * getLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Once set by a CANCEL it stays true for this instance, so every later LOAD or EXPAND it
	 * handles ends as cancelled.
	 */
	private volatile boolean cancelled;

	// Broadcast manager

	private LocalBroadcastManager broadcastManager;

	// Static methods

	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 turns off the age check in loadPlaylist, so a saved file of any age
		// counts as FRESH.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio568773_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status last written by saveStatusPreference, falling back to UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = status;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, status.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	// Constructor and lifecycle
	
	public Audio568773_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio568773_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL action is handled here, before it is queued for onHandleIntent
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy on the worker, which is why
			// these fields are volatile.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// CANCEL is still passed on and queued, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max age extra, one day (86,400,000 ms) is used; createLoadIntent always
				// passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel check comes first, so a playlist that did load is still thrown
					// away when a CANCEL arrived meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else { // playlist == null
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the store failed without throwing.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist core = loadedPlaylist;
				if (core != null) {
					String playlistId = core.id; 
					// Each of the four ids names a string array resource, and the arrays are
					// passed to the expander in matching order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename turns off the save that follows expanding.
					if (! "".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// Remembered so that the final error branch does not send a second error
					// broadcast after a cancel at the start.
					boolean cancelledAtStart = cancelled;
					if (cancelledAtStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, core.id);
					}
					else if (core != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(core.id, core.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the core playlist's properties onto the expander
								expander.description = core.description;
								expander.imageUrl = core.imageUrl;
								expander.author = core.author;
								expander.link = core.link;
								expander.activityClassName = core.activityClassName;
								// The result replaces loadedPlaylist only after the cancel check
								// below passes.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId); // id is playlist id
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then local receivers, and the save, if any,
						// comes last.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// After the expansion, optionally save the playlist, replacing the file saved to in the load step.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if (!cancelledAtStart) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else { // core == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			// Otherwise it's something we don't recognize, just ignore it
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel was handled above, so just ignore it here.
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so a shutdown does not cut off the file being written; only
		// loads are cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null)
			if (playlistFile.isPending() || playlistFile.isRunning())
				playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	// Private methods

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile(); // allocate a new playlist store
		if (playlistFile != null) {
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A file that is no playlist throws, and ends in ERROR_LOADING below.
				if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {
					// Loading finished without cancellation or failure
					long age = now - playlistFile.timestamp;
					// Worked example: with the one-day default, a file stamped 2 hours earlier has
					// an age of 7,200,000 ms and is FRESH; one stamped 30 hours earlier, or with a
					// timestamp in the future (negative age), is STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else // stale playlist
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// Error loading playlist
				e.printStackTrace();
				// Result stays null, so onHandleIntent sends NOT_LOADED with this status.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips writing and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load store, so a later onDestroy checks this save store, not the one
			// used for loading.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					sendSavedBroadcast(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Covers both the skipped-input case and an IOException from save, so a failure always
		// gets one error broadcast.
		if (! saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The field is set before the preference, and error broadcasts read the field, so callers must
	 * set the status before they send one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(PLAYLIST_STATUS_KEY, status);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, which is why each caller sets the status just before
		// calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes at once instead of in the background, so a readStatus call made
				// right after setStatus returns sees the new value.
				editor.commit();
			}
		}
	}
	
}
