/*
 * Runs a playlist screen that lists audio tracks, controls a bound AudioService for playback and a
 * bound AudioCacheService for downloads, and mirrors their state in a seek bar, play and pause
 * buttons, a title line and shuffle and repeat indicators. onStart binds both services and
 * registers three local broadcast receivers; onStop saves, cancels the sync task, unbinds and
 * unregisters, so the bindings and receivers are held only between those two calls. The playlist
 * is built either directly from resource arrays or through Audio568792_PlaylistManager. The
 * manager's load, expand and save results arrive as broadcasts that replace the playlist field and
 * pass it on to the service. Shuffle and repeat choices are stored in a shared preferences file
 * and read back before any playlist or service value. Context-menu actions set sounds through a
 * permission chain, share text, fetch track info into dialogs, and start, cancel or delete
 * downloads.
 */
package com.mivorio.dev614087.app1008759;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio568792 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	
	/**
	 * Reconciles the cache service's per-track records with the files on disk and with what the
	 * audio service is doing, off the main thread. onPostExecute redraws the list only when
	 * doInBackground reports a change. The activity field must be set before execute is called, as
	 * cacheServiceConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

		Audio568792 activity;
		
		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancel from onStop skips the redraw, and so does a pass that changed nothing.
			// changed is never null because doInBackground returns a boxed primitive.
			if (isCancelled() || !changed.booleanValue()) return;
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// Either service may still be unbound when the task runs; with no playlist or no cache
			// service the result stays false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, the loop also marks the playing entry and settles
				// stale play marks; without it only the file checks in the else branch run.
				if (activity.audioService != null) {
					
					// playingItem falls back to AudioItem.empty() when the service holds a
					// different list, so no track here is matched against that list's current
					// item.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// pass between items rather than after the whole list.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						boolean isSameItem = item.isSameAs(playingItem);
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A pinned entry is unpinned when its file has gone, and also when
							// caching is disabled, because fileSeenOk is then false whatever is on
							// disk.
							if (cacheItem.cached) {
								// Update pinned state
								boolean fileSeenOk = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!fileSeenOk) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Update downloaded state
								boolean fileSeenOk = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
								// A DOWNLOADED entry that isn't pinned is settled both ways: it is
								// pinned if caching is on and its file is found, and reset to NONE
								// otherwise. In either case the row counts as changed.
								if (fileSeenOk) {
									// Downloaded and cached file seen, so pin it
									activity.cacheService.setDownloaded(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries start downloading only when auto-download is on and
							// the track is cacheable and not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.startDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark left on a track that the service is
								// not currently playing from this list is turned into STOPPED.
								if (!samePlaylist || !isSameItem) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// The playing track's mark follows the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused. In any other service state the continue
						// leaves the mark as is and adds no change of its own.
						if (samePlaylist && isSameItem) {
							// Set cache state based on what's playing
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(uri, 
									activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							changed = true;
						}
					}
				}
				else {
					// Without the audio service only the pinned and downloaded states are
					// reconciled; queued downloads and play marks are left untouched.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String uri = item.uri;
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.cached) {
								// Update pinned state
								boolean fileSeenOk = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (!fileSeenOk) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Update downloaded state
								boolean fileSeenOk = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
								if (fileSeenOk) {
									// Downloaded and cached file seen, so pin it
									activity.cacheService.setDownloaded(uri, true);
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Applies playback broadcasts from the audio service to the controls. Every event is dropped
	 * while the service's playlist doesn't match this screen's, so playback started elsewhere
	 * never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String eventAction = intent.getAction();
			
			// We're only interested in events that concern us right now
			if (!isCurrentlyPlaying()) return;
			
			if ("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED".equals(eventAction)) {
				String stateText = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the STATE extra names no PlayerState,
				// and NullPointerException if the extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state) {
				// Preparing shows the pause button at once and resets the bar and the current time
				// to 0:00 for the new track.
				case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
				case Stopped:
					{
						if (seekBar == null) {
							// onStop nulls the seekBar field, so it may need to be looked up again
							// here.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

					}
					updatePlayPauseButtons(false);
					stopBlinking();
					
					// A stop clears the title unless it already shows the no-track string, so that
					// placeholder survives the stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle("");
					}
					break;
				case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
				// Only a pause starts the current-time blink; Playing, Preparing and Stopped all
				// end it.
				case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list rows so they reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED".equals(eventAction)) {
				if (seekBar != null) {
					// The position extra feeds both the seek bar and the current-time text; a
					// missing extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
				}
			}
			else if ("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(eventAction)) {
				String text = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty now-playing text shows the no-track string instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// Make sure we don't blank out stopped text
					if (audioService != null &&  
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
						// A non-empty text that arrives while the service is stopped and the title
						// isn't the no-track string becomes an empty title.
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED".equals(eventAction)) {
				
			}
			else if ("com.mivorio.dev614087.app1008759.broadcast.ERROR".equals(eventAction)) {
				// An error message replaces the title; an error broadcast without a message leaves
				// the title unchanged.
				String text = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
		
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app1008759.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles results from Audio568792_PlaylistManager. LOADED and EXPANDED adopt the manager's
	 * current playlist. NOT_LOADED falls back to expanding from the resource arrays. EXPANDED and
	 * an expansion error end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// samePlaylist is measured against the old playlist before it is replaced. It is
				// also true when the service has no playlist yet.
				boolean samePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap, so the new list takes the saved or current
				// shuffle and repeat choices in place of its own.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio568792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					// A loaded list is sent back for saving, so the stored file carries the modes
					// that were just applied.
					savePlaylist();
					// When the service was on the old list or had none, it is pointed at the new
					// one here as well and restarted from index 0.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					
					// A paused service on this list restarts the blink on the current-time text
					// after the UI refresh above.
					if (audioService != null && isCurrentlyPlaying()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored list to load, the list is built by expanding the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Audio568792_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh progress is hidden even when the manager handed back no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the STATUS extra names no PlaylistStatus. Only
					// ERROR_EXPANDING clears the refresh progress; other errors leave it shown.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Bundle keys for onSaveInstanceState. onCreate reads back through the same constants, so both
	 * sides must keep using them.
	 */
	private static final String EXTRA_PENDING_ITEM = "GettingTrackInfo";
	
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills before each
     * show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;
    /**
     * Keys inside the PREFS_AUDIO file. Each holds an enum name() that is read back with valueOf.
     */
    private static final String PREFS_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT = "REPEAT_MODE";
	private static final String PREFS_AUDIO = "com.mivorio.dev614087.app1008759.AudioActivity";
	private static boolean enabled = true;
	private static final String EXTRA_LIST_INDEX = "listIndex";
	private static final String EXTRA_PLAYER_STATE = "playerState";
	private static final String EXTRA_TRACK_INDEX = "currentTrack";

	/**
	 * File name the playlist manager loads, expands into and saves; every manager intent built
	 * here passes it.
	 */
	private static final String PLAYLIST_FILE = "Audio568792_playlist.json";
	/**
	 * Maximum age sent with LOAD, 86400000 ms or 24 hours; onCreate sends 0 instead when track
	 * info is being restored.
	 */
	private static final long PLAYLIST_POLL_MILLIS = 86400000L;
	
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService cacheService;

    /**
     * -1 means not yet resolved. onCreate fills it from AdTypeResolver, and sharing uses it for
     * the fallback title.
     */
    int titleResId = -1;
	
	private int toolbarColor;
	
	/**
	 * pendingRequestCode and pendingTrackIndex carry a sound request across the permission dialogs
	 * and the settings screen; -1 in either means nothing is pending. The dialog, settings and
	 * permission callbacks reset both.
	 */
	private int pendingRequestCode = -1;
	
	/**
	 * Copy of the title text set by setTrackTitle. It survives recreation through
	 * EXTRA_STATUS_TEXT and is compared with the no-track string before the title is overwritten.
	 */
	private String statusText;
	
	private boolean cacheServiceBound;
	
	private LocalBroadcastManager broadcastManager;
	
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheSyncTask cacheSyncTask;
	
	private int pendingTrackIndex = -1;

    /**
     * Uri of the last live stream whose info fetch came back empty; a later info request for that
     * same uri skips the network.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, kept so that onPrepareDialog and onSaveInstanceState
     * can reach its fields and its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved from the live view and reapplied by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the waiting dialog is shown and saved
     * across recreation; a restored one makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the waiting dialog is cancelled or the activity
     * is destroyed, and the callbacks null it when they finish.
     */
    LoadTask metadataTask;
    /**
     * True while the track-info dialog should show its data; onPrepareDialog fills the fields only
     * when it is set.
     */
    boolean showingTrackInfo;
	/**
	 * Whether the track list goes through the manager. It decides between loading and a fixed list
	 * in onCreate, saving in onStop and re-syncing in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item that carries the progress view during expansion; it is null until the menu is
	 * built, or when no refresh action is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when expansion starts before the menu exists; onCreateOptionsMenu then applies the
	 * progress view.
	 */
	private boolean startProgressPending;
	private boolean needRefreshAction;
	/**
	 * The list this screen shows. isSamePlaylist, not object identity, decides whether the service
	 * is playing this list.
	 */
	private Playlist playlist;
    private PendingServiceTask pendingServiceTask;
	
	/**
	 * Set by serviceConnection and nulled in onDestroy; the methods that use it check it before
	 * use.
	 */
	private AudioService audioService;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioStreamType playerType = AudioStreamType.STREAM;
	private Toast toast = null;
	
	/**
	 * Starting tints until applyToolbarTheme runs at the end of onCreate; the indicators and
	 * controls are tinted with these.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart
	 * doesn't bind twice and onStop still unbinds a bind that hasn't connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	
	/**
	 * Feature switches, checked both when the context menu is built and again when one of its
	 * items is chosen.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blinker applies on its next tick; it flips on each tick.
	 */
	private boolean blinkVisible = false;
    /**
     * Handler on the thread that creates the activity; fetch results are posted through it before
     * they touch dialogs.
     */
    private final Handler handler = new Handler();

	private int lastRotation = -1;
	
    // Auto play at specified track if 0 or greater
	private int autoPlayTrack = -1;

	/**
	 * On connect, reconciles the service's list with this screen's. A service with no tracks takes
	 * this list, a matching list replaces the local object so both share one instance, and a
	 * different list is left alone. A pending auto-play request is then carried out once.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The service comes from the binder's reference, and the result is null-checked below
			// before it is used.
			audioService = (AudioService) binder.serviceReference.get();
			Playlist activeList = null;

            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentlyPlaying()) {
            	if (audioService.getState() == AudioService.PlayerState.Paused) {
            		if (blinker != null) {
            			blinker.start();
            		}
            	}
            }
            
			if (playlist != null && audioService != null) {
				activeList = audioService.getPlaylist();
				// A service with no list or an empty list takes this one, starting from index 0
				// with resume-on-prepare off.
				if (activeList == null || activeList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumeOnPrepare(false);
				}
				else if (playlist.isSamePlaylist(activeList)) {
					// The local field switches to the service's object, so index and mode changes
					// made by either side are seen by both; the adapter is rebound to it.
					playlist = activeList;
					audioService.startIndex = 0;
					audioService.setResumeOnPrepare(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(activeList);
					}
				}

				// autoPlayTrack comes from the AutoPlayTrack intent extra. It is consumed here and
				// reset to -1, so a later reconnect doesn't play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
		}
	};
	
	/**
	 * Points the cache service at this screen's cache file after a requestMerge of
	 * audio_cache.dat, then starts a CacheSyncTask to reconcile the cache with the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestMerge("audio_cache.dat");
            cacheService.useCacheFile("Audio568792_cache.dat");
            // A new task is started on each connection; any earlier one was cancelled in onStop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio568792.this;
            cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingServiceTask = null;
		}
	};

    /**
     * Each tick of the Blinker runnable toggles the current-time text between visible and
     * invisible. stopBlinking leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
    			int visible = blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE;
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so the loop ends on its own after a pause or a stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) return;
			
			if (Audio568792.this.seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the text then falls back to 0:00.
				if (position != -1) {
		        	Audio568792.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatMillis(position));
				}else {
		        	Audio568792.this.seekBar.setProgress(position);
	    			setCurrentTimeText("0:00");
	            }
				
				// After onStop nulls seekBar, a pending tick finds it null and stops reposting.
				if (audioService.isPlaying()) {
		        	Audio568792.this.seekBar.postDelayed(Audio568792.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text. Title "Song", artist "Band", year "1999" and no album give "Song (Band,
	 * 1999)", then a space and the uri when it is shareable. With no title only the uri is
	 * used; with neither, the result is empty. Otherwise it is wrapped in listening_to.
	 */
	private String listeningText(AudioItem item) {
		String itemText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				itemText = item.title;
				
				// Artist, album and year are joined with commas in that order and the missing ones
				// are skipped; for example, album "A" and year "2001" alone give " (A, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					itemText += " (";
					if (hasArtist)
					{
						itemText += artist;
						
						if (hasAlbum)
						{
							itemText += ", " + album;
						}
						
						if (hasYear)
						{
							itemText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						itemText += album;
						
						if (hasYear)
						{
							itemText += ", " + year;
						}
					}
					else if (hasYear)
					{
						itemText += year;
					}

					itemText += ")";
				}
				
				// hasShareableUri decides whether the address is appended here. Without a title,
				// the uri is used even when it isn't shareable.
				if (item.hasShareableUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				itemText = item.uri;
			}
		}
		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}

	/**
	 * Records the request, then either asks for storage write permission, with an explanation
	 * dialog first when Android suggests one, or sets the sound at once if permission is already
	 * granted. A grant comes back through onRequestPermissionsResult, which reads the recorded
	 * track index.
	 */
	private void requestStorageAction(final int requestCode, final int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio568792.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Codes 1 to 3 map to the three RingtoneManager types; any other code only clears the
			// pending state.
			switch(requestCode) {
				case RC_RINGTONE_STORAGE_PERMISSION:
					setRingtoneForItem(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case RC_NOTIFICATION_STORAGE_PERMISSION:
					setRingtoneForItem(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case RC_ALARM_STORAGE_PERMISSION:
					setRingtoneForItem(pos, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to LOAD PLAYLIST_FILE, with maxAgeMillis sent as MAX_AGE_MILLISECS.
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.action.LOAD", null,
				this, Audio568792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a live-stream fetch result into the track-info fields and shows the dialog. The work
	 * is posted to handler, so the dialog calls run on the activity's thread even when this is
	 * called from a fetch callback.
	 */
	private void showTrackInfo(AudioItem trackItem, MediaResult info) {
		this.metadataTask = null;
		this.pendingItem = null;
	    if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAITING_FOR_INFO);

					String nl = System.getProperty("line.separator");
					// The empty result is compared by reference, so only null or
					// MediaResult.empty() itself counts as having no data.
					if (info == null || info == MediaResult.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					else 
					{
						// With now-playing text, the title becomes the track title, two line
						// separators, then that text; "Radio" and "Song" show as Radio, a blank
						// line, then Song.
						trackInfoTitle = info.getNowPlaying().length() > 0 
								? trackItem.title + nl + nl + info.getNowPlaying()
								: trackItem.title;
						// An online value of 0 reads as offline and any other value as online; the
						// remaining lines fill the listener and bitrate templates.
						trackInfoShoutcast =
								getString(info.online != 0 ? R.string.metadata_status_online
														: R.string.metadata_status_offline) + nl + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + nl + 
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Stream results carry no tag data, so artist, album and year are cleared, and
					// onPrepareDialog then hides their rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
	
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(trackItem.uri);
				}
	    	});
	    }
	}

	/**
	 * SHUFFLE tints the icon with the accent colour; SEQUENTIAL and any other mode reset the icon
	 * and use iconColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			Resources resources = getResources();
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling each one in SHUFFLE.
	 * The service list is not shuffled when sharesTracksWith reports the local list, which was
	 * just shuffled. The choice is committed to preferences, where currentShuffleMode reads it
	 * first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && 
					(playlist == null || !serviceList.sharesTracksWith(playlist)))
			{
				serviceList.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_SHUFFLE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted with the
	 * accent colour; OFF and any other mode use iconColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			Resources resources = getResources();
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Unlike shuffle, the service takes the mode through setRepeatMode instead of a write to its
	 * playlist field. The local list gets the mode too, and the choice is committed to
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; the back key
	 * and touches outside the dialog go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * The pause button shows only when the caller says playing and the service is on this list;
	 * otherwise the play button shows. When both buttons exist, exactly one is visible after the
	 * call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isCurrentlyPlaying()) {
			isPlaying = true;
		}
		else {
			isPlaying = false;
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
		}
	}

	// True if the cached file at the given path exists
	private boolean cachedFileExists(String path) {
		// The name is resolved through cacheService.getCachePath. A missing service or a null or
		// empty name gives false without touching the file system.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Gives false for a null uri or for the uri recorded in lastBadHtml; while lastBadHtml is
	 * null, any non-null uri counts as different.
	 */
	private boolean isDifferentFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Called when canWriteSettings is false. After the user confirms, it opens the system screen
	 * for granting write-settings to this package, and onActivityResult continues with
	 * requestStorageAction.
	 */
	private void requestSettingsAction(final int requestCode, final int pos) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								{
									Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
									intent.setData(Uri.parse("package:com.mivorio.dev614087.app1008759"));
									startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
								}
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
					}
				});
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service already holds this exact list object, no index is remapped.
				// Otherwise a list that doesn't match is left alone, and a matching one has its
				// playing position carried over to the new list.
				if (!serviceList.isSameAs(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is kept only if it still points at the service's
					// current item. Otherwise that item is looked up in the new list, first as an
					// item and then by uri; an item that moved from 4 to 2 maps to 2.
					int serviceTrackIndex = serviceList.getCurrentIndex();
					if (serviceTrackIndex == -1 || 
							!AudioItem.areSame( serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem() )) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceTrackIndex = newPlaylist.indexOf(currentItem);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							serviceTrackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.hasIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// The new list also takes on the service's player state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no list, held this one, or held a matching one; the
			// early return above skips it for a list that doesn't match.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is created on first use and reused; each call swaps its text and shows it again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * -1 means no swatch colour: the accent then comes from the primary text colour of the
     * toolbar_theme style, or stays as it is when that attribute is missing. iconColor is derived
     * from the accent through the style's secondary text colour. Transport buttons, title and
     * times take the accent; shuffle and repeat take iconColor.
     */
    private void applyToolbarTheme(int swatchColor) {
    	if (swatchColor == -1) {
			// Derive accent from theme attribute
			int toolbarThemeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				Context styleContext = ThemeAttrs.themedContext(this, toolbarThemeAttr);
				this.accentColor = ThemeAttrs.getPrimaryTextColor(styleContext);
			}
		}
		else {
			this.accentColor = swatchColor;
		}
		
		// Derive secondary color from theme attribute
		this.iconColor = this.accentColor;
		int themeAttr = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context styleContext = ThemeAttrs.themedContext(this, themeAttr);
			this.iconColor = ThemeAttrs.getSecondaryTextColor(styleContext, this.accentColor);
		}
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
        	playImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playImg = (ImageView) findViewById(R.id.pause);
        if (playImg != null) {
        	playImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		
		ImageView navImg = (ImageView) findViewById(R.id.prev);
        if (navImg != null) {
        	navImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        navImg = (ImageView) findViewById(R.id.next);
        if (navImg != null) {
        	navImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        
		ImageView img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
    }

	/**
	 * Checks run in order, and each failure ends with a toast: storage mounted, playlist present,
	 * valid position, not a live stream, and a phone radio when the type is a ringtone. The work
	 * itself is handed to SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneForItem(int pos, int type) {
		if (isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.hasIndex(pos) ? playlist.getItem(pos) : null;
				if( selectedItem != null )
				{
					if( selectedItem.type.isLiveStream() )
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if( ! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE )
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage
					, getRingtoneTypeName( type )), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the local current index. If the adapter has an item at that position and the service
	 * reference exists, it hands the list to the service and sends a PLAY intent carrying the
	 * index. When the binding flag is down it also rebinds and returns before the UI refresh.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumeOnPrepare(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
			
			if (!serviceBound) 
			{
	            serviceBindPending = true;
	            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	            return;
			}
			updatePlayerUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventAction() {
    	return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Any type other than the three RingtoneManager constants throws IllegalArgumentException, so
	 * callers must pass one of them.
	 */
	private String getRingtoneTypeName(int type) {
		int descriptionResId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			descriptionResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			descriptionResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			descriptionResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(descriptionResId);
	}

	/**
	 * The text is recorded in statusText even when the view isn't found, so the stored copy still
	 * reflects the intended title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Registers a builder-made playlist with the current modes as the manager's current list, then
	 * starts EXPAND from the resource arrays. The id must match the one used in onCreate. The
	 * manager saves after expanding, and the refresh progress starts now or once the menu exists.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.action.EXPAND", null, context,
				Audio568792_PlaylistManager.class);

        // The registered list carries only id, source, modes and activity name; the tracks come
        // from the resource arrays passed with the EXPAND intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio568792/playlist_1";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = currentShuffleMode();
		playlistBuilder.repeatMode = currentRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
        Audio568792_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568792_track_files);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568792_track_titles);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568792_track_descriptions);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568792_track_types);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The progress appears as soon as the request is sent; PLAYLIST_EXPANDED or
		// ERROR_EXPANDING hides it.
		showRefreshAction();
	}

	/**
	 * The adapter is created once and only rebound later. Auto-play starts only when the service
	 * is stopped or is paused on another list, so returning to a screen already playing this
	 * list doesn't restart it.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568792));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// The saved scroll position is reapplied after every rebind.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean startPlaying = 
						audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (startPlaying) {
					playTrack(autoPlayTrack);
				}
				// The request is consumed even when it didn't start playback, so it isn't retried
				// later.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean startPlaying = 
						audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist);
				if (startPlaying) {
					playTrack(0);
				}
			}
			else {
				// Without an auto-play request the method returns here and leaves autoPlayPending
				// as it is.
				return;
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getPlayerPrefs() {
		// This file holds the shuffle and repeat choices, separate from the per-activity file used
		// for the list position.
		SharedPreferences prefs = getSharedPreferences(PREFS_AUDIO, Context.MODE_PRIVATE);
		return prefs;
	}
	
	/**
	 * Preference first, then the local list, then the service, then OFF. loadSavedRepeatMode
	 * yields a value whenever getPlayerPrefs returns preferences, so the later fallbacks apply
	 * only when that is null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			mode = playlist != null 
				? playlist.repeatMode 
				: (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}
	
	/**
	 * Same order as currentRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			mode = playlist != null 
				? playlist.shuffleMode 
				: (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}
	
	/**
	 * A missing key reads as OFF; a stored string that names no mode makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.RepeatMode mode = prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT, Playlist.RepeatMode.OFF.name()))
			: null;
		return mode;
	}
	
	/**
	 * A missing key reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPlayerPrefs();
		Playlist.ShuffleMode mode = prefs != null
			? Playlist.ShuffleMode.valueOf( prefs.getString(PREFS_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
		return mode;
	}

	/**
	 * Reads the per-activity getPreferences file, not PREFS_AUDIO; a missing index scrolls to the
	 * top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(EXTRA_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, so rows 3 to 9 fully shown store 3.
	 * It also writes the list's player state and current index; restoreListPosition reads back
	 * only the row index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(EXTRA_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(EXTRA_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a list matching this one by isSamePlaylist,
	 * whatever its play state; much of the UI updating is gated on it.
	 */
	private boolean isCurrentlyPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check, so writing settings counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager =
                ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
    
	/**
	 * Only MEDIA_MOUNTED counts, so a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		
		if( Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Puts the progress layout on the refresh item. Before the menu exists, the request is
	 * recorded in startProgressPending for onCreateOptionsMenu instead.
	 */
	private void showRefreshAction() {
		boolean delayStartProgress;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
			delayStartProgress = false;
		}
		else {
			delayStartProgress = true;
		}
		
		startProgressPending = delayStartProgress;
	}
	
	/**
	 * Clears both the progress view and any pending request, so a menu built later won't show the
	 * progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		
		startProgressPending = false;
	}

	// Real track info display
	private void updatePlayerUi() {
		// The seek bar is looked up every time because onStop nulls it; with no seek bar in the
		// layout, nothing else is updated.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null) return;
		
		if (audioService != null && isCurrentlyPlaying()) {
			this.seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				this.seekBar.setMax(audioService.getDuration());
				// The title is replaced with the service text only if the view was never looked
				// up, the title is unset, or it still shows no-track, so a text already shown
				// stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
	        	if (position != -1) {
    				this.seekBar.setProgress(position);
    				setCurrentTimeText(TimeFormat.formatMillis(position));
	        	}
	        	else {
    				this.seekBar.setProgress(0);
    				setCurrentTimeText("0:00");
				}
				
	            int duration = audioService.getDuration();
	            // A duration of -1 shows 0:00 as the total time.
	            String totalTimeText = duration != -1 ? TimeFormat.formatMillis(duration) : "0:00";
	    	    setTotalTimeText(totalTimeText);
	        	
	        	// Starts the once-a-second progress loop only while playing; progressUpdater keeps
	        	// it going from there.
	        	if (audioService.isPlaying()) {
	        		this.seekBar.postDelayed(progressUpdater, 1000);
	        	}
			} else {
				this.seekBar.setProgress(0);
			}
			
			// A user drag seeks the service only while it plays this list, but the time text
			// follows the drag either way.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekbar, int position, boolean fromUser) {
					if (fromUser && Audio568792.this.audioService != null) {
						if (Audio568792.this.isCurrentlyPlaying()) {
							Audio568792.this.audioService.seekTo(position);
						}
						setCurrentTimeText(TimeFormat.formatMillis(position));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekbar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekbar) {
				}
				
			});
			// audioService is non-null here because of the check at the top of this branch.
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
		else {
			// Not bound, or bound to another list: the controls reset to an idle state showing
			// no-track, and the rows are redrawn.
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registers this playlist as the manager's current one and sends SAVE for PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Context context = this;
		Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.action.SAVE", null, context,
				Audio568792_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio568792_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until currentTimeView has been looked up; the view is made visible at once,
	 * since the blink may have stopped while it was hidden. Only a pause starts the blink.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each action goes into its own group (1 to 4, and 6 for track info), with the track position
	 * as the item id; onContextItemSelected dispatches on the group and reads the position back
	 * from the id.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.hasIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
		        menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			// The ringtone entry also needs a phone radio, matching the check in
			// setRingtoneForItem.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}		
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio568792_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
    
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] activityClasses = resources.getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.canReachParent( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
	/**
	 * Only the write-settings result is acted on here. If writing is now allowed and a request is
	 * still pending, the storage step runs; if not, the pending request is dropped. Every result
	 * code then also reaches super.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if (requestCode == RC_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestStorageAction(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
	    super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
  	}

	/**
	 * Transport controls send intents to the service, so the service runs them as start commands.
	 * prev and next move only the local index when the service isn't on this list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		
		int id = v.getId();
		
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this list to the service first, so play on this screen replaces
				// whatever list the service held.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index is the local current index, or 0 when there is no list.
				intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (this.isCurrentlyPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (this.isCurrentlyPlaying()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved mode
			// rather than the list's own mode.
			Playlist.ShuffleMode mode = this.currentShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
			// toast for the new mode.
			final Playlist.RepeatMode repeatMode = this.currentRepeatMode();
			switch (repeatMode) {
			case OFF:
				{
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
				}
				break;
			case ONE_TRACK:
				{
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
				}
				break;
			case ALL_TRACKS:
				{
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
				}
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The item id is the track position set in onCreateTrackContextMenu; -1 goes to super.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 3 set a sound. When writing settings isn't allowed, they go through the
		// settings confirmation first and the storage permission after it.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAction(RC_RINGTONE_STORAGE_PERMISSION, pos);
				}
				else {
					requestSettingsAction(RC_RINGTONE_STORAGE_PERMISSION, pos);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageAction(RC_NOTIFICATION_STORAGE_PERMISSION, pos);
				}
				else {
					requestSettingsAction(RC_NOTIFICATION_STORAGE_PERMISSION, pos);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageAction(RC_ALARM_STORAGE_PERMISSION, pos);
				}
				else {
					requestSettingsAction(RC_ALARM_STORAGE_PERMISSION, pos);
				}
			}
			break;
		// Share uses the item's listening text, and falls back to the activity title when the item
		// yields none.
		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;
				
				if (this.playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						String text = listeningText(audioItem);
						if (text.length() == 0) {
							String activityTitle = AdTypeResolver.getTitle(this, titleResId);
							text = getString(R.string.listening_to, activityTitle);
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		// Track info only shows the waiting dialog; onPrepareDialog then starts the fetch for
		// pendingItem.
		case 6:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(DIALOG_WAITING_FOR_INFO);
				}
			}
			break;
		// Builds a PLAY intent for this track and list, wraps it in a PendingIntent, and passes it
		// to the cache service with the download request and AUTOPLAY set. Without a bound cache
		// service, the same request goes out as a DOWNLOAD intent.
		case 11:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					// Fresh request codes from IdGenerator keep the two PendingIntents apart; with
					// an equal code and an equal intent, Android hands back the existing
					// PendingIntent.
					int requestCode = IdGenerator.next();
					String title = audioItem.title;
					
					Intent intent = new Intent("com.mivorio.dev614087.app1008759.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra( "com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", pos );
					intent.putExtra( "com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0 );
					
					if (playlist != null) {
						intent.putExtra( "com.mivorio.dev614087.app1008759.extra.PLAYLIST_ID", playlist.id);
					}

					intent.putExtra( "com.mivorio.dev614087.app1008759.extra.PLAYLIST_MANAGER_PREFIX", Audio568792_PlaylistManager.getActionPrefix() );

					if (title != null && !title.isEmpty()) {
						intent.putExtra( "com.mivorio.dev614087.app1008759.extra.TITLE", title );
					}
					
					// The PLAYLIST_LOAD_INTENT extra carries a PendingIntent for the manager's
					// load of PLAYLIST_FILE.
					Intent loadIntent = Audio568792_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE);
					intent.putExtra( "com.mivorio.dev614087.app1008759.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0) );

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

					if( autoplayIntent != null )
					{
						if( cacheService != null )
						{
							cacheService.download(audioItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Context context = getApplicationContext();
							Intent downloadIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							downloadIntent.putExtra( "com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri );
							downloadIntent.putExtra( "com.mivorio.dev614087.app1008759.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT", autoplayIntent );
							startService(downloadIntent);
						}
						getEventAction();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download without auto-play, through the bound service or, when it isn't bound, through a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					if( cacheService == null ) {
						Context context = getApplicationContext();
						Intent intent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
						intent.putExtra( "com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri );
						intent.putExtra( "com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false );
						startService(intent);
					}
					else
					{
						cacheService.startDownload(audioItem.uri);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it this choice does nothing.
		case 13:
			if (this.playlist != null) {
				if (cacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
		// Groups 14 and 15 both play the track.
		case 14:
		case 15:
			playTrack(pos);
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		case 16:
			if (this.audioService != null && this.playlist != null) {
				// Pause, stop and restart act only when this list is the service's and the
				// position is the one it plays.
				boolean playing = playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
				if (playing) {
					this.audioService.startIndex = 0;
					this.audioService.setResumeOnPrepare(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		// Stop uses the same guard as pause.
		case 17:
			if (this.audioService != null && this.playlist != null) {
				boolean playing = playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
				if (playing) {
					this.audioService.startIndex = 0;
					this.audioService.setResumeOnPrepare(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean playing = playlist.isSamePlaylist(this.audioService
						.getPlaylist()) && playlist.isCurrentIndex(pos);
				boolean viewChanged = false;
				if (playing) {
					this.audioService.startIndex = 0;
					this.audioService.setResumeOnPrepare(false);
					// Restart seeks to 0 and clears the cached position; without playback only the
					// cached position is cleared.
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(playlist.getUri(pos),
								0);
					}
					viewChanged = true;
				} else if (this.cacheService != null) {
					this.cacheService.setProgress(playlist.getUri(pos), 0);
					viewChanged = true;
				}
				// Either branch redraws the rows to show the cleared progress.
				if (viewChanged) {
					RecyclerView.Adapter adapter = this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete goes through the bound service, or through a DELETE intent when it isn't bound.
		case 19:
			if (this.playlist != null) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					if (cacheService == null) {
						Context context = getApplicationContext();
						Intent intent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DELETE", null, context, AudioCacheService.class);
						intent.putExtra( "com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri );
						startService(intent);
					}
					else
					{
						cacheService.deleteDownload(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a guard skipped the action.
		return true;
	}

	/**
	 * Sets up the views and click targets, restores dialog and refresh state from the bundle, then
	 * gets the playlist one of three ways. It waits for a manager load already under way, asks the
	 * manager to load an expandable list, or builds a fixed list straight from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio568792_activity_title);
        
        // The controls stub is inflated with NO_ID so its root keeps the id from the
        // music_controls layout, which onToolbarSwatchReady looks up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	View controls = viewStub.inflate();
        	if (controls == null) {
        		viewStub.setVisibility(ViewStub.GONE);
        	}
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
    	}
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view must exist in audio_main; it is used without a null check here and in
		// many handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
        if (titleResId == -1) {
        	this.titleResId = AdTypeResolver.getTitleResId(this);
        }
        
        // Bundle state is restored before the playlist is requested, because showingTrackInfo and
        // pendingItem choose the load's max age.
        boolean savedStateAvailable = savedInstanceState != null;
        boolean showingTrackInfoFromSavedState = false;
        if (savedStateAvailable) {
        	showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
        	lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
    		pendingItem = savedInstanceState.getParcelable(EXTRA_PENDING_ITEM);
			if (pendingItem != null) {
				showingTrackInfoFromSavedState = true;
			}
    		
        	this.trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
        	this.trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
        	this.trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
        	this.trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
        	this.trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) {
				// The earlier title shows right away on recreation, before the service reconnects.
				setTrackTitle(statusText);
			}
        	this.startProgressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
        	this.needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
        	this.playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
		
        Intent intent = getIntent();
        if (intent != null) {
        	// AutoPlayTrack from the launching intent names a track to play once the list and the
        	// service are ready; -1 means none.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        this.autoPlayPending = false;
		
		Playlist.PlaylistExpander playlistBuilder;
		
		// A load already under way is left to deliver the list by broadcast. The expandable check
		// is redone only on a fresh start; after recreation the restored flags stand.
		if( Audio568792_PlaylistManager.isLoading(this) ) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio568792_track_types, R.array.Audio568792_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio568792_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio568792_track_types, R.array.Audio568792_track_files);
			
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
	        	// Restoring track info sends a max age of 0 instead of PLAYLIST_POLL_MILLIS.
	        	long pollTime = showingTrackInfoFromSavedState || this.showingTrackInfo ? 0 : PLAYLIST_POLL_MILLIS;
	        	requestPlaylistLoad(pollTime);
	    	}
	    	else
	    	{
	        	// A fixed list is built synchronously with the same id that expandPlaylist uses,
	        	// so it is shown at once.
	        	playlistBuilder = new Playlist.PlaylistExpander(this);
	        	playlistBuilder.id = "Audio568792/playlist_1";
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio568792_track_files, R.array.Audio568792_track_titles,
						R.array.Audio568792_track_descriptions,
						R.array.Audio568792_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = currentShuffleMode();
				playlistBuilder.repeatMode = currentRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				this.playlist = playlistBuilder.build();
				
	        	refreshPlaylistView();
			}
		}
		
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout, AdPlacement.Area.CONTENT);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	this.lastRotation = display.getRotation();
        }
        
        // -1 takes the colours from the theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are built once per id and refilled by onPrepareDialog before each show; the
	 * fetch paths call removeDialog on the waiting dialog after use.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		
		switch(dialogId) {
		case DIALOG_TRACK_INFO:
			{
		        // The inflated view is kept in trackInfoView for onPrepareDialog and
		        // onSaveInstanceState.
		        trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
		case DIALOG_WAITING_FOR_INFO:
			{
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the wait stops a running fetch and clears pendingItem; with
						// no fetch running, the cancel only dismisses the dialog.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAITING_FOR_INFO);
						}
					}
				});
				
				return dialog;
			}
		default:
			break;
		}
		
		return super.onCreateDialog(dialogId);
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a progress request made
	 * before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			int shareId = R.id.share;
			MenuItem shareItem = menu.findItem(shareId);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int iconId = R.drawable.ic_share_black_24dp;
					shareItem.setIcon(iconId);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Loads the content banner again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdLoader.loadBanner(this, contentAdLayout, AdPlacement.Area.CONTENT);
	}

	/**
	 * Cancels any running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * Items that change state return true. Shuffle items, repeat items without a list, and unknown
	 * ids also reach super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean processed = true;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventAction();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
    	case R.id.share:
    		{
				String listeningText = "";
    			// Sharing prefers the service's now-playing text and its current item's uri, then
    			// the local current item, and last the activity title.
    			if (this.audioService != null && this.audioService.hasTrack()) {
    				String title = this.audioService.getNowPlayingText();

    				// The no-track placeholder is never shared as a title.
    				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    					listeningText = getString(R.string.listening_to, title);
    				}

    				AudioItem currentItem = audioService.getCurrentItem();

    				if (currentItem != null && currentItem.hasShareableUri()) {
    					if (listeningText.length() > 0) {
    						listeningText += " ";
    					}
    					listeningText += currentItem.uri;
    				}
    			} 
    			else if (playlist != null && playlist.getCurrentIndex() != -1) {
					listeningText = listeningText(playlist.getCurrentItem());
    			}
				if (listeningText.length() == 0) {
					String activityTitle = AdTypeResolver.getTitle(this, titleResId);
					listeningText = getString(R.string.listening_to, activityTitle);
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
				this.startActivity(shareIntent);
    		}
    		break;
    	case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	processed = false;
        	break;
    	case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	processed = false;
        	break;
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		}
    		else {
    			processed = false;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		}
    		else {
    			processed = false;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		}
    		else {
    			processed = false;
    		}
    		break;

    	default:
    		processed = false;
    		break;
    	}
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	/**
	 * The list position is saved on every pause, so the next refreshPlaylistView restores it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of artist, album, year, stream data and description shows its
	 * heading, rule and text only when its value is non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
	    switch(dialogId) {
	    case DIALOG_TRACK_INFO:
	        if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if (titleView != null) {
					// An empty or missing title shows track_has_no_title.
					titleView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
	        	}
				View heading;
				View line;
				TextView textView;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	        	
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	        	
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY); 
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	        }
	        break;
	    case DIALOG_WAITING_FOR_INFO:
	    	// Preparing the waiting dialog starts the fetch. Live streams use HtmlFetchTask
	    	// unless the same uri came back empty last time. An empty result records the uri so
	    	// the next request skips the network.
	    	final AudioItem item = pendingItem;
	    	// Three paths: live streams go to HtmlFetchTask or straight to an empty result, assets
	    	// go to AssetInfoTask on an opened descriptor, and everything else goes to
	    	// TrackInfoFetchTask on the uri.
	    	if (item != null) {
		    	if (item.type.isLiveStream()) {
	    			if (isDifferentFromLastBad(item.uri)) {
		    			pendingItem = item;
		    			TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void postComplete(MediaResult info) {
								if (info == null || info == MediaResult.empty()) {
									// Both an empty result and a failed fetch, routed through
									// postNotComplete, record the uri as bad.
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}

							@Override
							public void postNotComplete() {
								postComplete(MediaResult.empty());
							}
			    		};
			    		HtmlFetchTask task = new HtmlFetchTask( callback );
			    		metadataTask = task;
			    		task.execute(item.uri);
		    			return;
		    		}
	    			// A uri that came back empty before shows the dialog at once, without
	    			// fetching.
	    			showTrackInfo(item, MediaResult.empty());
	    			return;
	    		}
	    		pendingItem = item;
	    		TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public void postComplete(final MediaResult tags) {
					    // The callback clears the task and the pending item first, then posts the
					    // dialog work to handler; artist, album and year come from tags.
					    metadataTask = null;
					    pendingItem = null;
					    if (handler != null) {
					    	handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAITING_FOR_INFO);
									trackInfoTitle = item.title;
									trackInfoAlbum = tags.album;
									trackInfoArtist = tags.artist;
									trackInfoYear = tags.year;
									// Stream data doesn't apply to tagged files, so that row is
									// hidden.
									trackInfoShoutcast = null;
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
					    	});
					    }
					}

					@Override
					public void postNotComplete() {
						postComplete(MediaResult.empty());
					}
	    		};
	    		
	    		if (item.isAsset()) {
		    		AssetInfoTask tagTask = new AssetInfoTask( callback );
		    		metadataTask = tagTask;
		    		try {
		    			String filename = item.uri;
		    			String folder = playlist != null ? playlist.folder : null;
		    			// Asset paths are folder/uri when the list has a non-empty folder and the
		    			// bare uri otherwise; folder "music" and uri "a.mp3" give "music/a.mp3".
		    			String filePath = folder != null && !"".equals(folder)
		    					? (folder + "/" + filename) : filename;
		    			AssetFileDescriptor afd = getAssets().openFd(filePath);
		    			tagTask.execute(afd);
		    		} catch (IOException e) {
						// A missing asset still shows the dialog, with only the title and the
						// description.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
					    if (handler != null) {
					    	handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_WAITING_FOR_INFO);
									
									trackInfoTitle = item.title;
									trackInfoAlbum = null;
									trackInfoArtist = null;
									trackInfoYear = null;
									trackInfoShoutcast = null;
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
					    	});
					    }
		    		}
		    		return;
	    		}
	    		TrackInfoFetchTask task = new TrackInfoFetchTask( callback );
	    		metadataTask = task;
	    		task.execute(item.uri);
	    		return;
	    	}
    		// With no pending item, the waiting dialog is swapped for the info dialog with
    		// showingTrackInfo false, so its fields are left as they were.
    		if (handler != null) {
    			handler.post( new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(DIALOG_WAITING_FOR_INFO);
    					
						showingTrackInfo = false;
    					showDialog(DIALOG_TRACK_INFO);
    				}
    			});
    		}
	        break;
	    default:
	    	break;
        }
	}
	
	/**
	 * Each time the menu opens, checks the shuffle and repeat submenu items that match the current
	 * modes; any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				MenuItem item = subMenu.findItem(
					mode == Playlist.ShuffleMode.SEQUENTIAL 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu2 = repeatItem.getSubMenu();
			if (subMenu2 != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu2.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant for codes 1 to 3 sets the sound for the recorded track; a denial or an empty result
	 * does nothing. The pending state is cleared in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case RC_RINGTONE_STORAGE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case RC_NOTIFICATION_STORAGE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case RC_ALARM_STORAGE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For expandable lists, coming back re-syncs with the manager: a list left EXPANDED is
	 * expanded again and a SAVED one is reloaded with the normal max age; other states are left
	 * alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
	    	AdLoader.reset();
			PlaylistStatus managerStatus = Audio568792_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (managerStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(PLAYLIST_POLL_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the values onCreate reads back. The pending item is written only when one exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable(EXTRA_PENDING_ITEM, pendingItem);
		}
		outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured from the live dialog view only while track info is
        // showing; otherwise no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
            	trackInfoScrollY = scrollView.getScrollY();
	            outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
	}
	
    /**
     * Binds the audio service with a START action, binds the cache service, and registers the
     * three local receivers. The audio bind is guarded by both flags and each receiver by a null
     * check, so a second onStart without onStop doesn't repeat them.
     */
    @Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getStreamType(this);
		
		if (!serviceBound && !serviceBindPending) 
		{
            serviceBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev614087.app1008759.audio.action.START", null, this, AudioService.class);
			intent.putExtra( "com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0 );
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// cacheServiceBound turns true only on connect, so only the connected state prevents
		// another bind here.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
	
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app1008759.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app1008759.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The UI is refreshed now and again when the service connects.
		updatePlayerUi();
	}

	/**
	 * Undoes onStart: saves, cancels the sync task, unbinds both services, unregisters the
	 * receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable &&
				!Audio568792_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
		}
    	
		if( cacheSyncTask != null ){
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        
		// unbindService is also called for a bind that is still pending.
		if( serviceBound || serviceBindPending ) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
        
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes updatePlayerUi and setTrackTitle look them up again, and
		// a pending progress tick finds seekBar null and stops.
		trackTitleView = null;
		seekBar = null;
		
		// Clears the refresh progress and any pending request for it.
		hideRefreshAction();
	}
	
    /**
     * mainColor -1 leaves the controls background unchanged. The accent is applied either way, and
     * -1 there means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor) {
		if (mainColor != -1) {
			this.toolbarColor = mainColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

    	applyToolbarTheme(accentColor);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main, the layout whose views onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Codes 1 to 3 stand for the three sound types; they serve as permission request codes and as
	 * the cases in requestStorageAction. RC_WRITE_SETTINGS_PERMISSION is used only with
	 * startActivityForResult and onActivityResult.
	 */
	private static final int RC_RINGTONE_STORAGE_PERMISSION = 1;
	private static final int RC_NOTIFICATION_STORAGE_PERMISSION = 2;
	private static final int RC_ALARM_STORAGE_PERMISSION = 3;
	private static final int RC_WRITE_SETTINGS_PERMISSION = 50;
	
}
