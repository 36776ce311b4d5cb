/*
 * Shows a playlist of audio tracks in a scrolling list under a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and drives playback by binding to AudioService and
 * sending it action intents. The playlist is built straight from resource arrays, or, when it is
 * expandable, comes from Audio568773_PlaylistManager through load, expand and save intents whose
 * results return as local broadcasts. A second binding to AudioCacheService backs the per-track
 * download, cancel, delete and progress-reset actions, and a CacheSyncTask reconciles cache
 * records with files on disk after each connect. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local playlist and the service's copy. Bindings and
 * receivers are set up in onStart and torn down in onStop. Track info, ringtone setting and
 * permission prompts run through dialogs and request codes, with pending state kept in fields
 * between callbacks.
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

/**
 * Activity that hosts the playlist screen; it is its own click listener for the transport buttons
 * and receives row clicks and row context-menu creation from PlaylistAdapter.
 */
public class Audio568773 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Holds the playlist rows. The adapter is created lazily by refreshAdapter once a playlist
     * exists, so getAdapter() may return null before then and callers check for that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track types require the playlist to be built through the playlist
     * manager. It is saved in instance state and decides whether onStop saves the playlist and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The playlist shown in the list. onServiceConnected swaps in the service's instance when both
     * describe the same playlist, and the manager receiver swaps in the loaded one, so other code
     * must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item; set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; the refresh animation methods
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start the animation once the item is created.
     */
    private boolean progressWhenReady;
    private PendingServiceTask pendingServiceTask;
    /**
     * Together with pendingItemId, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist position to use while a permission prompt or the write-settings
     * screen is open; -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound is set only by the connection callback; serviceBinding marks a bindService call
     * made from onStart or playTrackAt, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra (-1 for none). It is
     * consumed either when the service connects or in refreshAdapter, whichever first has both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. On connect it refreshes the controls, reconciles this
     * screen's playlist with the one the service already holds, and then runs any auto-play
     * request left from onCreate.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() may return null,
            // which is why the rest of this callback checks audioService before using it.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before any playlist swap below, using whatever playlist
            // the activity holds at this point.
            refreshPlayerUi();
            if (audioService != null) {
                // A service already paused on this playlist starts the current-time blink at once,
                // matching what the Paused broadcast does later.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Sync up the playlist and any pending auto-play with the audio service
            if (playlist != null && audioService != null) {
                // A null or empty service playlist counts as "nothing loaded", so the else branch
                // hands ours over; a non-empty one is adopted only when isSamePlaylist matches.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The audio service already holds a playlist
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // We're looking at the playlist that is already loaded
                        playlist = currentPlaylist;
                        // Every playlist hand-off in this class also resets startIndex to 0 and,
                        // where shown, sets resume-on-prepare from shouldResumeOnPrepare, which is
                        // false.
                        audioService.startIndex = 0;
                        audioService.setResumeOnPrepare(shouldResumeOnPrepare());
                        // Rebinding the adapter to the service's instance makes the rows show the
                        // index and state the service is actually using.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }

                } else {
                    // Hand our playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumeOnPrepare(shouldResumeOnPrepare());
                }

                // An explicit track wins over a generic auto-play request; both flags are cleared
                // so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed after binding because currentShuffleMode and
            // currentRepeatMode can fall back to the service when no saved mode is available.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Only clears the flag; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. On connect it asks the service to merge the shared
     * cache file, switches it to this screen's own cache file, and starts a fresh CacheSyncTask
     * that onStop later cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestMerge("audio_cache.dat");
            audioCacheService.useCacheFile("Audio568773_cache.dat");
            // A new task is needed on each connect because an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio568773.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingServiceTask = null;
        }
    };

    private CacheSyncTask cacheSyncTask;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable for the
     * "material" style.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    private static boolean defaultFlag = true;
    private View trackInfoView;
    private String statusText;
    /**
     * Toggles the current-time label between visible and invisible on each run, giving a blink
     * while playback is paused. stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after each run, so successive runs alternate visible, invisible,
                // visible and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * -1 means not yet resolved. onCreate resolves it once, and the share fallback passes it to
     * AdTypeResolver.getTitle.
     */
    int titleResId = -1;
    /**
     * Saved scroll offset of the description area in the track-info dialog, restored with a posted
     * scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and
     * saved in instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be visible; both closing paths of dialog 2
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    LoadTask metadataTask;
    /**
     * Track whose info is being fetched; set before showDialog(3) and saved in instance state,
     * where its presence makes onCreate skip the cached playlist.
     */
    AudioItem gettingTrackItem;
    /**
     * URI of the last live stream whose metadata fetch gave no data; isNewHtml compares against it
     * so that stream is not fetched again. It is written from fetch callbacks, hence volatile.
     */
    volatile String lastFailedHtml;
    private int toolbarColor;
    /**
     * Refreshed from preferences on every onStart.
     */
    private AudioStreamType audioStreamType = AudioStreamType.STREAM;
    /**
     * A single toast reused by showToast so each new message replaces the shown text.
     */
    private Toast toast = null;
    /**
     * activeTintColor colours the transport controls and time labels; inactiveTintColor colours
     * shuffle and repeat when off. applyToolbarTint recomputes both from the toolbar theme.
     */
    private int activeTintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * All menu switches start true; they gate the context-menu entries for ringtone, notification,
     * alarm and share, and whether the share action is shown in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread constructing the activity, and used to post dialog and toast work from
     * metadata callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configurationChanging;
    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the activity title string.
        return getString(R.string.Audio568773_activity_title);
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
        // Parent class names are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on themeChecker's answer for the "material" style.
        return themeChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * setWriteSettingsWithPermission. If write access is now granted and a sound request is
     * pending, the flow resumes with the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the local playlist to the service first and starts at the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as service intents built from the service's own
                    // action strings and class, and do nothing while the service is unbound.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves the track; otherwise only the
                // local index changes, and the list is redrawn so the highlighted row follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Next on an idle playlist advances with AdvanceReason.MANUAL, the same reason
                    // the playlist would see for a user skip.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode newMode = currentShuffleMode();
                if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode = currentRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (newMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups 1 to 3 use the group number as the request code. With write-settings
            // access the storage-permission step runs directly; otherwise the write-settings
            // prompt runs first and onActivityResult resumes the flow.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        setWriteSettingsWithPermission(1, position);
                    }
                }

                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        setWriteSettingsWithPermission(2, position);
                    }
                }

                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        setWriteSettingsWithPermission(3, position);
                    }
                }

                break;
            case 4:
                // Share builds text from the chosen row; when buildNowPlayingText returns empty,
                // the text falls back to the listening_to string with the app title.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            String shareText = buildNowPlayingText(selectedTrack);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AdTypeResolver.getTitle(this, titleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Track info stores the item and shows progress dialog 3, whose onPrepareDialog starts
            // the matching metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        gettingTrackItem = selectedTrack;
                        showDialog(3);
                    }
                }

                break;
            // Cache and play: only cacheable tracks that are not live streams qualify. A play
            // intent is wrapped in a PendingIntent so the cache service can start playback itself
            // once the download allows it.
            case 11:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
                        // A fresh request code from IdGenerator.next() keeps this PendingIntent
                        // distinct; with flags 0 an equal intent and request code would return the
                        // earlier PendingIntent with its old extras.
                        int itemId = IdGenerator.next();
                        // Local copy of the field; the null check below is on this copy.
                        Playlist playlist = this.playlist;
                        String title = selectedTrack.title;
                        Intent playTrackIntent = new Intent("com.mivorio.dev614087.app1008759.audio.action.PLAY",
                                null, this, AudioService.class);

                        playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The play intent carries the playlist manager's action prefix and, below,
                        // a second PendingIntent that loads this screen's playlist file through
                        // the manager.
                        playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio568773_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio568773_PlaylistManager.createLoadIntent(Audio568773.this,
                                        "Audio568773_playlist.json");

                        playTrackIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio568773.this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingAutoPlayIntent =
                                PendingIntent.getService(Audio568773.this, itemId,
                                        playTrackIntent, 0);

                        if (pendingAutoPlayIntent != null) {
                            // When bound, the cache service is called directly with the auto-play
                            // intent; otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the cache service.
                            if (audioCacheService != null) {

                                // Cache this track and then ask the service to auto-play it
                                audioCacheService.download(selectedTrack.uri, false, true,
                                        pendingAutoPlayIntent);
                            } else {

                                // Kick off caching and let the cache service start playing
                                Intent cacheIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", selectedTrack.uri);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(cacheIntent);
                            }

                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
                        // Group 12 queues a download without playing it: AUTOPLAY is false, or
                        // startDownload is used when the service is bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", selectedTrack.uri);
                            cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(selectedTrack.uri);
                        }
                    }
                }

                break;
            case 13:
                // Cancel needs a bound cache service; nothing happens otherwise.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }

                break;
            case 14:
            // Groups 14 and 15 both simply play the row.
            case 15:
                playTrackAt(position);
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop from a row apply only when the service holds this playlist and
                // the row is the current track; resume-on-prepare is turned off first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                      audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            case 18:
                // Restart from the beginning: on the current track of the service's playlist it
                // seeks to 0 and zeroes stored progress when the cache service is bound; on any
                // other row it only zeroes stored progress, and only when bound. The list is
                // redrawn when either happened.
                boolean actionTaken = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        actionTaken = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        actionTaken = true;
                    }

                    if (actionTaken) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19:
                // Delete goes through a DELETE intent when unbound, or straight to deleteDownload
                // when bound, so it works in both states.
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(position);
                    if (selectedTrack != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", selectedTrack.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(selectedTrack.uri);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio568773_activity_title);
        // The transport bar lives in a ViewStub; NO_ID leaves the inflated root's own id in place,
        // and a null inflate result hides the stub.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The title resource is resolved once and reused by the share fallbacks.
        if (titleResId == -1) {
            titleResId = AdTypeResolver.getTitleResId(this);
        }

        // Restore the track info state
        boolean disallowCachedJson = false;
        // Restores everything onSaveInstanceState wrote. A saved gettingTrackItem means a metadata
        // fetch was cut off, which makes the playlist load below ignore the cached copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                disallowCachedJson = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts the last title or error back on the bar before the
            // service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track should start automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Clear any outstanding auto-play request that's pending
        autoPlayPending = false;
        // When the manager is idle, the playlist is either requested from it or, for
        // non-expandable playlists, built here from the four resource arrays with the same id,
        // modes and class name that expandPlaylist uses.
        if (!Audio568773_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio568773_track_types,
                    R.array.Audio568773_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Ignore the cached playlist while track info is being restored
                loadPlaylist(showingTrackInfo || disallowCachedJson ? 0 : TWENTY_FOUR_HOURS_MILLIS);
            } else {
                // No need to ever get it from the playlist manager, this dataset is always used
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio568773/playlist_0";
                Playlist.PlaylistExpander expander = builder.withResources(this,
                        R.array.Audio568773_track_files,
                        R.array.Audio568773_track_titles,
                        R.array.Audio568773_track_descriptions,
                        R.array.Audio568773_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy loading, a fresh start works out the expandable flag
            // itself, and a recreation keeps the saved values. An ongoing expand shows the refresh
            // animation, which is deferred through progressWhenReady until the menu exists.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio568773_track_types,
                        R.array.Audio568773_track_files);
            }

            if (Audio568773_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Area.CONTENT);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyToolbarTint derive the tint from the toolbar theme rather than from a
        // swatch.
        applyToolbarTint(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops onSaveInstanceState
                                // from reopening the sheet after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next showDialog(3) builds a new one; with no task running nothing
                        // is removed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.hasIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // hasTelephony() is true when no TelephonyManager is available or the phone type is
            // not NONE. The ringtone entry is added only then.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content banner once the delayed ad load fires.
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Area.CONTENT);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Scrolls to the current track, or shows a toast when there is no playlist or no
                // current index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this,
                              audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, then appends the current item's shareable URI after a space.
                // Without a service track it uses the local current item, and empty text falls
                // back to the listening_to string with the app title.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(trackItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdTypeResolver.getTitle(this, titleResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The sheet is filled only while showingTrackInfo is true and the view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        // Display title
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Display artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section follows one rule: non-empty text shows its heading,
                    // divider line and text; empty or null text hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Display album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Display year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Display SHOUTcast description
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Display description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView description =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (description != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                description.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        description.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case 3: {
                // Picks the metadata source: live streams use HtmlFetchTask unless the URI is the
                // last failed one, bundled assets use AssetInfoTask on a file descriptor, and
                // other tracks use TrackInfoFetchTask on the URI. Each path ends in showTrackInfo.
                AudioItem trackItem = gettingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {

                        // Use SHOUTcast metadata, if available
                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackItem = trackItem;
                            TrackInfoTask.Callback listener =
                                    new TrackInfoTask.Callback() {
                                        @Override
                                        public void postComplete(MediaResult tagData) {
                                            // A null result or the MediaResult.empty() instance
                                            // (compared by reference) records the stream as
                                            // failed, so the next request for it skips the fetch
                                            // and shows item data only.
                                            if (tagData == null || tagData == MediaResult.empty()) {
                                                // Remember the stream so its metadata isn't requested again
                                                lastFailedHtml = trackItem.uri;
                                            }

                                            showTrackInfo(trackItem, tagData);
                                        }

                                        @Override
                                        public void postNotComplete() {
                                            // A fetch that did not complete goes through
                                            // postComplete with the empty result, so it is
                                            // recorded as a failure too.
                                            postComplete(MediaResult.empty());
                                        }
                                    };

                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            metadataTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            // A stream that failed before is shown at once with item data only.
                            showTrackInfo(trackItem, MediaResult.empty());
                        }
                    } else {

                        // Get local metadata, if available
                        gettingTrackItem = trackItem;
                        final TrackInfoTask.Callback listener =
                                new TrackInfoTask.Callback() {
                                    @Override
                                    public void postComplete(MediaResult tagData) {
                                        showTrackInfo(trackItem, tagData);
                                    }

                                    @Override
                                    public void postNotComplete() {
                                        // For non-live tracks a failed fetch shows item data but
                                        // is not remembered, so the next request tries again.
                                        showTrackInfo(trackItem, MediaResult.empty());
                                    }
                                };

                        if (trackItem.isAsset()) {

                            // Use the asset metadata task to pull out metadata
                            AssetInfoTask aTask = new AssetInfoTask(listener);
                            metadataTask = aTask;
                            try {
                                String trackUrl = trackItem.uri;
                                // Asset tracks are resolved relative to the playlist folder. For
                                // example, folder "audio" and URI "a.mp3" give "audio/a.mp3". A
                                // null or empty folder, or no playlist yet, leaves the URI
                                // unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                // Add the relative path to the URL if not found
                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }

                                // Try to find the track
                                aTask.execute(getAssets().openFd(trackUrl));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is removed on the handler's thread, followed
                                // by an error toast.
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio568773.this,
                                                    getString(R.string.error_could_not_get_selected_item),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {

                            // Use the Internet metadata task to pull out metadata
                            TrackInfoFetchTask fTask = new TrackInfoFetchTask(listener);
                            metadataTask = fTask;
                            fTask.execute(trackItem.uri);
                        }
                    }
                } else {

                    // Show error
                    if (handler != null) {
                        // With no track to fetch, only a toast is posted.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio568773.this,
                                        getString(R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem chosenMode = shuffleMenu.findItem(id);
                if (chosenMode != null) {
                    chosenMode.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem chosenMode = repeatMenu.findItem(id);
                if (chosenMode != null) {
                    chosenMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus stat = Audio568773_PlaylistManager.readStatus(this);
            if (stat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stat == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS_MILLIS);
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
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem trackItem = gettingTrackItem;
        if (trackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        audioStreamType = PodcastPreferences.getStreamType(this);
        // serviceBinding stops a second bindService while the first connection callback is still
        // outstanding. onStop unbinds and clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type so the service receives
            // them with the bind.
            Intent startAudio =
                    new Intent("com.mivorio.dev614087.app1008759.audio.action.START", null, this, AudioService.class);
            startAudio.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
            bindService(startAudio, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1008759.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1008759.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed with whatever service is connected at this point;
        // onServiceConnected refreshes again when binding completes.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio568773_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way, or whose service has disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping titleView makes the next refreshPlayerUi reapply the now-playing title; seekBar
        // is looked up again on refresh.
        titleView = null;
        seekBar = null;
        // Removes the progress action view so a later onCreateOptionsMenu starts clean.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicToolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicToolbar != null) {
                musicToolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTint(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        eventKey();
        getActivityTitleForAnalytics();
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or absent storage blocks setting a sound.
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    private static String eventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean shouldResumeOnPrepare() {
        // Fixed to false, so every hand-off in this class asks the service not to resume on
        // prepare.
        return false;
    }

    private String ringtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, and every caller here passes one of the three.
        int typeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    private boolean canWriteSettings() {
        // Write-settings access needs an explicit grant from API 23 (M); earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void setSoundWithPermission(final int requestCode, final int itemId) {
        // Second step of the sound flow. Without storage permission it either shows a rationale
        // first or requests the permission directly, with the sound type as request code, and
        // onRequestPermissionsResult picks up from there. With permission it sets the sound at
        // once and clears the pending state.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // The rationale path requests with the pending field,
                                        // which holds the same sound type as requestCode.
                                        ActivityCompat.requestPermissions(Audio568773.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 become ringtone, notification and alarm; any other code
            // sets nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void setRingtoneFromItem(int itemId, int type) {
        // Checks, in order, mounted storage, a playlist, a valid index, a non-live track and, for
        // ringtones only, telephony; each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and its outcome
        // arrives at SetRingtoneReceiver.
        if (isExternalStorageMounted()) {

            // Launch intent to set ringtone
            Playlist playlist = this.playlist;
            if (playlist != null) {
                boolean validItem = playlist.hasIndex(itemId);
                final AudioItem selectedTrack = validItem ? playlist.getItem(itemId) : null;
                if (selectedTrack != null) {
                    if (!selectedTrack.type.isLiveStream()) {
                        // Live streams can never be used. Ringtones additionally need
                        // hasTelephony(). Notification and alarm sounds skip that check.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                            ringtoneIntent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        // Track is streaming only
                        Toast.makeText(Audio568773.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio568773.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio568773.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio568773.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        // Builds share text from the item. Title "Song" with artist "A" and year "1999" gives
        // "Song (A, 1999)"; album "B" alone gives "Song (B)"; no extras gives "Song". A shareable
        // URI is appended after a space. Without a title the raw URI is used, and with neither the
        // result is "" rather than a wrapped empty string.
        String trackTitle = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean havePerformer = performer != null && performer.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (havePerformer || haveAlbum || haveYear) {
                    trackTitle = name + " (";
                    if (havePerformer) {
                        trackTitle += performer;
                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            trackTitle += year;
                        }
                    }

                    trackTitle += ")";
                } else {
                    trackTitle = name;
                }

                if (item.hasShareableUri()) {
                    String uriText = "";
                    if (trackTitle.length() > 0) {
                        uriText = " ";
                    }

                    uriText += item.uri;
                    trackTitle += uriText;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        String nowPlaying = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return nowPlaying;
    }

    /**
     * A non-empty result puts the song title two line breaks below the item title and, for a live
     * stream, fills the stream block: status, current and unique listeners, peak, maximum and
     * bitrate. A non-zero status counts as online. Artist, album and year are always blanked, so
     * those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, MediaResult result) {
        String shoutcastText;
        if (result != null && result != MediaResult.empty()) {
            // The platform line separator joins the lines, and two of them leave a blank line
            // between the item title and the now-playing song.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getNowPlaying().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getNowPlaying() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // The stream block is kept only for live streams, so it stays hidden for files even when a
        // result came back.
        trackInfoShoutcast = item.type.isLiveStream() ? shoutcastText : "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final MediaResult result) {
        // Fetch state is cleared straight away on the calling thread; the dialog swap is posted to
        // the handler's thread because callbacks may run elsewhere.
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info is filled in and dialog 2 is
                    // shown, starting at the top of the description.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only when the cache service is bound, the file name is non-empty and the file
        // exists at the service's cache path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Keeps the current track and player state when the service already plays a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service and a new playlist, it hands the new playlist to the service and copies
        // the player state when the service already held one. A service playlist that differs from
        // playlist and is not the same playlist as the new one stops the hand-off entirely.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers assign the new playlist to the field before calling, so this check runs
                // against the new playlist itself.
                if (!servicePlaylist.isSameAs((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is trusted when it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI, and a missing current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.hasIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state keeps the rows showing playing or paused for the right
                // track.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getAudioPreferences() {
        // Mode preferences live in a private file separate from the per-activity preferences used
        // for the scroll position.
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev614087.app1008759.AudioActivity",
                        MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        // getString falls back to SEQUENTIAL, so the result is null only when prefs itself is
        // null; valueOf throws if an unknown name was stored.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String lastShuffle = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(lastShuffle);
        }

        return result;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Resolution order: saved preference, then the local playlist, then the service, then
        // SEQUENTIAL. Because the saved value is normally present, the later fallbacks apply only
        // without preferences.
        Playlist.ShuffleMode savedShuffle = savedShuffleMode();
        if (savedShuffle == null) {
            if (playlist != null) {
                savedShuffle = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    savedShuffle = audioService.getShuffleMode();
                } else {
                    savedShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return savedShuffle;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        // Same scheme as savedShuffleMode, defaulting to OFF.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String lastRepeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(lastRepeat);
        }

        return result;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // Resolution order: saved preference, local playlist, service, then OFF.
        Playlist.RepeatMode savedRepeat = savedRepeatMode();
        if (savedRepeat == null) {
            if (playlist != null) {
                savedRepeat = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    savedRepeat = audioService.getRepeatMode();
                } else {
                    savedRepeat = Playlist.RepeatMode.OFF;
                }
            }
        }

        return savedRepeat;
    }

    /**
     * Background pass that brings cache records for every track in line with files on disk and
     * with what the service is playing, then redraws the list if anything changed. It reads
     * activity fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio568773 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // The playlist is captured once for the null check, but the loops below read
            // activity.playlist again.
            Playlist playlist = activity.playlist;
            boolean modified = false;
            // Nothing happens without a playlist or a bound cache service, and the task then
            // reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback-related fixes apply only when the service holds this playlist;
                    // otherwise the empty item stands in as the active track.
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem activeTrackItem =
                            samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between tracks.
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem trackItem = activity.playlist.getItem(track);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean activeTrack = trackItem.isSameAs(activeTrackItem);
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(trackUrl);

                                // A record marked cached whose file is gone, or whose caching is
                                // disabled, is unmarked. A DOWNLOADED record that is not marked
                                // cached is marked when its file exists and caching is enabled,
                                // and reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        // Nothing cached here
                                        activity.audioCacheService
                                                .setDownloaded(trackUrl, false);

                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        // Mark as cached
                                        activity.audioCacheService
                                                .setDownloaded(trackUrl, true);
                                    } else {

                                        // Nothing cached here
                                        activity.audioCacheService
                                                .setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading; otherwise a record left as PLAYING or STREAMING for
                                // a track the service is not on becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(trackItem.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {

                                        // See if this track needs to be status changed
                                        if (!samePlaylist || !activeTrack) {

                                            // Track that was requested has changed
                                            activity.audioCacheService
                                                    .setStatus(trackUrl, CacheItem.CacheState.STOPPED);

                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // Fix up the playing status of currently playing tracks
                            if (samePlaylist && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setStatus(trackUrl, CacheItem.CacheState.PAUSED);

                                    modified = true;
                                }
                            }

                        }
                    }

                } else {
                    // Without the audio service only the file-consistency checks run; no playback
                    // states are touched.
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); ++track) {
                        AudioItem trackItem = activity.playlist.getItem(track);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(trackUrl);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        // Nothing cached here
                                        activity.audioCacheService
                                                .setDownloaded(trackUrl, false);

                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        // Mark as cached
                                        activity.audioCacheService
                                                .setDownloaded(trackUrl, true);
                                    } else {

                                        // Nothing cached here
                                        activity.audioCacheService
                                                .setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }

                        }
                    }
                }

            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            if (!isCancelled() && modified &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one and
     * is synced to the service, a missing saved playlist triggers an expand, and expand errors
     * stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is overwritten: the service takes the new playlist
                // when it holds none or holds the same playlist as the one being replaced; a
                // foreign playlist in the service is left alone.
                boolean replacingPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacingPlaylist = false;
                }

                // Since these can be modified while we're not listening for
                // changes, now's the best time to update them...
                Playlist.RepeatMode repeatMode = Audio568773.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568773.this.currentShuffleMode();
                Playlist loadedPlaylist = Audio568773_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current index and state onto the new
                    // playlist before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    if (replacingPlaylist) {
                        // Hand the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are refreshed after the swap, and a paused service on this playlist
                    // restarts the blink.
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState()
                                == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Can't load tracks, since there's no playlist present - go expand it
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, without the save or the control refresh; the expand
                // intent already asked for SAVE_AFTER_EXPANDING.
                boolean replacingPlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    replacingPlaylist = false;
                }

                // Since these can be modified while we're not listening for
                // changes, now's the best time to update them...
                Playlist.RepeatMode repeatMode = Audio568773.this.currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio568773.this.currentShuffleMode();
                Playlist loadedPlaylist = Audio568773_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (replacingPlaylist) {
                        // Hand the new playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, since valueOf throws otherwise;
                // only ERROR_EXPANDING changes anything here.
                String statusStr = intent.getStringExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service outcomes and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.mivorio.dev614087.app1008759.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    private void applyToolbarTint(int tintColor) {
        // A tint of -1 is replaced by the toolbar theme's primary text colour when the
        // toolbar_theme attribute resolves; without it, the previous activeTintColor stays.
        if (tintColor == -1) {
            int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                tintColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this, toolbarStyle));
                activeTintColor = tintColor;
            }
        } else {
            activeTintColor = tintColor;
        }

        // Inactive starts equal to active, then becomes the theme's secondary text colour, with
        // active passed as the fallback.
        inactiveTintColor = activeTintColor;

        // Derive the color of the inactive indicators from the toolbar style
        int toolbarStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            inactiveTintColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, toolbarStyle), activeTintColor);
        }

        // Transport buttons, title and time labels take the active tint; shuffle and repeat start
        // inactive until the indicator methods recolour them for the current mode.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTintColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTintColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTintColor);
        }

    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long TWENTY_FOUR_HOURS_MILLIS = 1000 * 60 * 60 * 24;

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to load the saved playlist file if it is no older than maxAge;
        // the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent =
                new Intent("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.action.LOAD", null, this,
                        Audio568773_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568773_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Publishes a fresh playlist shell with this screen's id, modes and class name to the
        // manager before the expand starts, then sends the four resource-array ids and the file
        // name, and asks the manager to save once expanding finishes.
        Intent expandIntent = new Intent("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio568773_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio568773/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();

        Playlist thisPlaylist = expander.build();
        Audio568773_PlaylistManager.setLoadedPlaylist(thisPlaylist);
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio568773_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio568773_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio568773_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio568773_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568773_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With no refresh item yet, progressWhenReady stays true so onCreateOptionsMenu starts the
        // animation later; once the action view is set, the flag is cleared.
        boolean progressReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_progress);
            progressReady = false;
        }

        progressWhenReady = progressReady;
    }

    private void stopRefreshAnimation() {
        // Clearing the action view restores the refresh icon; the flag is cleared either way so a
        // later menu build does not restart it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    private void refreshAdapter() {
        // Creates the adapter on first use, otherwise points it at the current playlist, then
        // restores the scroll position. Auto-play runs only when both playlist and service exist,
        // and starts only if the service is stopped, or paused on a different playlist.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio568773));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is consumed even when the service state prevented
                // playing it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Clearing the flag here leaves any auto-play to onServiceConnected when the service
            // was not yet bound.
            autoPlayPending = false;
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, which is saved as 0. commit() writes
            // synchronously, before the activity can be stopped.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Activity-private preferences also store the playback state name and the current
            // index alongside the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        // Scrolls to the saved first visible row, or to 0 when none was saved.
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void playTrackAt(int position) {
        // Sets the current index locally, then plays only if the adapter has an item at that
        // position and the service is bound; otherwise only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedTrack = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (selectedTrack != null && audioService != null) {
            // Hand the playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnPrepare(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes refreshPlayerUi reapply the now-playing title.
            titleView = null;
            // If the connection flag is not set, the same play intent is used to bind; otherwise
            // the controls refresh immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up; afterwards it always leaves the
        // label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlayerUi() {
        // Two modes: when the service plays this playlist, the seek bar and labels follow the
        // service; otherwise everything resets to 0:00, the no_track title and the play button,
        // and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration in the same units as getPosition,
                    // so progress maps directly to seek positions.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is set, or the
                    // placeholder is showing, so an error message stays until the next change.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    String currentTimeStr = "0:00";
                    int initialSeekPosition =
                            audioService.getPosition();
                    // A position or duration of -1 means it is unknown and is shown as 0:00.
                    if (initialSeekPosition != -1) {
                        seekBar.setProgress(initialSeekPosition);
                        currentTimeStr = TimeFormat.formatMillis(initialSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTimeStr);

                    String totalTimeStr = "0:00";
                    int duration =
                            audioService.getDuration();
                    if (duration != -1) {
                        totalTimeStr = TimeFormat.formatMillis(duration);
                    }

                    setTotalTimeText(totalTimeStr);

                    // Kick off the progress updates after a slight delay
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {}

                    @Override
                    public void onProgressChanged(SeekBar s, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormat.formatMillis(position));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing from this playlist is playing: reset the controls and refresh the list
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon in
        // the active tint; ALL_TRACKS shows the repeat icon and ends with the active tint from the
        // final SRC_IN filter.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tintColor = 0;
            switch (newMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeTintColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(tintColor);
                    tintColor = activeTintColor;
                    break;
                default:
                    // Any other mode falls back to the plain icon in the inactive tint and returns
                    // early.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current
        // drawable and only switches to the active tint.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tintColor = 0;
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveTintColor;
                    break;
                case SHUFFLE:
                    tintColor = activeTintColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        // If there is a playlist loaded here already, advise it of the change first
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist != null ? !servicePlaylist.sharesTracksWith(this.playlist) : true)) {
                // The playlists are different - re-shuffle it
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        // Repeat goes to the service through its setter and to the local playlist field, is
        // persisted under REPEAT_MODE, and toasts only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setTitleText(String title) {
        // statusText is updated even when the view is missing, because it is saved across
        // recreation and drives refreshPlayerUi's title logic.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // Both time labels are looked up once and cached in fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist itself is published through
        // setLoadedPlaylist just before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1008759.Audio568773.PlaylistManager.action.SAVE", null,
                                               this, Audio568773_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568773_playlist.json");
        Audio568773_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isNewHtml(String htmlUrl) {
        // Null gives false; otherwise true unless the URL equals the last failed one. With
        // lastFailedHtml "u1", "u2" gives true and "u1" gives false.
        boolean result = false;
        if (htmlUrl != null) {
            result = !htmlUrl.equals(lastFailedHtml);
        }

        return result;
    }

    private void showConfirmDialog(String confirmInfo, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setMessage(confirmInfo)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    private void setWriteSettingsWithPermission(final int requestCode, final int itemId) {
        // Records the pending sound request, then offers the system write-settings screen for this
        // package; its result returns as request code 50 in onActivityResult. Cancel or dismiss
        // clears the pending request.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                Intent writeSettings =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev614087.app1008759"));
                                startActivityForResult(writeSettings, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored; the single Toast is created on first use and then
        // only has its text replaced.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service and playlist exist and the service holds the same playlist,
        // whatever its play state.
        return
                audioService != null &&
                        playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Update the play and pause buttons based on whether the player is playing or not
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and time label each second; it reschedules itself only while the
     * service is playing, so a pause or stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Only enqueue the next update if the player is still running
                if (audioService.isPlaying()) {
                    // Trigger the next update after a slight delay
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the controls, ignoring all of them unless the service is
         * on this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts for other playlists are ignored
                return;
            }

            if ("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED".equals(action)) {
                // Get the new state of the player and update the iconography and title/seekbar
                String newState =
                        intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState name, since valueOf fails otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(newState);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position and buttons and blanks any real title, while the
                    // no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;

                    case Playing:
                        // Playing rebuilds the whole bar, which also restarts progress updates.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        // Blink the current time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new seek position defaults to 0 when the extra is missing.
                    int newPos =
                            intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormat.formatMillis(newPos));
                }
            } else if ("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle =
                        intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.NOW_PLAYING_TEXT");
                // An empty title shows the placeholder; a title arriving while stopped blanks the
                // bar unless the placeholder is already showing.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }

                setTitleText(newTitle);
            } else if ("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev614087.app1008759.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays until the next title change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
