/*
 * Each start action is dispatched in onStartCommand; PLAY either acts on the held playlist or
 * parks the request and fires the playlist's load intent, and playlist managers later hand the
 * result to the static onPlaylistLoaded or onPlaylistExpanded, which post it to the main thread
 * for playPending. playTrack builds a fresh MediaPlayer for every track, choosing an asset, a
 * cached file or the remote uri, and prepares it asynchronously. The MediaPlayer callbacks then
 * start playing and go foreground, move on to the next track, or stop. Every state change goes
 * through setState, which mirrors it into the playlist and broadcasts it.
 */
package com.mivorio.dev614087.app1008759;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over, one track at a time, from an asset, a file the download
 * cache holds or the network. It binds the cache service to find those files. It is bound by the
 * screens and started with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and
 * tells of every change in local broadcasts. While it plays, a notification opens the playing
 * screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is the initial state and the one
     * left after an error, a failed track or the end of the playlist.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Every action, broadcast and extra name below is built from this package prefix.
     */
    private static final String PREFIX = "com.mivorio.dev614087.app1008759.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * setState always puts 0 here.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * Created in onCreate on API 26 and later; notification() posts to it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, to which the playlist managers hand what they load. */
    private static volatile AudioService instance;

    /** Where in a track play starts when resumeOnPrepare is set, in milliseconds. */
    int startIndex;
    /**
     * Neither this flag nor startIndex is cleared in this class, so while both are set every
     * prepared track seeks to startIndex.
     */
    private boolean resumeOnPrepare;

    /**
     * Clients unwrap it through its serviceReference, the same way cacheConnection reaches the
     * cache service.
     */
    private final IBinder binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper: deliver posts through it, so playlists loaded on a manager's
     * worker thread are played on the main thread, where the start actions and the MediaPlayer
     * callbacks also run.
     */
    private Handler handler;
    /**
     * A new player for each track and null after stop; outside calls on it are guarded by state
     * checks such as hasTrack.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set in playTrack: true when the track is neither an asset nor a cached file that exists on
     * disk.
     */
    private boolean streaming;
    /** A PLAY for a playlist this service did not hold, waiting for its manager to load it. */
    private String pendingPlaylistId;
    /**
     * -1 when PLAY had no index; playPending then starts at the first track.
     */
    private int pendingTrackIndex;
    /**
     * Null until the bind completes and after a disconnect; playTrack then has no cached path to
     * try and plays the remote uri.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because the cache service lives in this process and hands back a
            // LocalBinder.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** Called by a playlist manager on its worker thread once it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Loading and expansion feed the same path, so an expanded playlist with the parked id
        // also starts a waiting PLAY.
        deliver(playlist);
    }

    /** Called by a playlist manager on its worker thread with the playlist it has expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist) {
        // The volatile instance is read once, so the runnable targets the service alive at call
        // time; with no service or a null playlist the result is dropped.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // playPending ignores playlists that do not match the parked request.
                    service.playPending(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes the service for deliver; onDestroy clears it only when it still points at this
        // instance.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; the connection arrives later, so a
        // track started before it has no cache lookup.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Channels exist from API 26 on; NotificationCompat ignores the channel id on earlier
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT plays only when advance reports a track to move to; otherwise the current
            // playback is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            // PREVIOUS needs a non-empty playlist and always plays whatever index previous()
            // leaves current, even when it is the same track.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
        // After the system kills the service it is not restarted, so playback is not restored.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first so nothing keeps playing once the service is gone.
        releasePlayer();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * These getters hand out the action constants so a caller holding the service can build the
     * start intents.
     */
    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** The track playing goes on until the next PLAY. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    PlayerState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A track is prepared: playing or paused. */
    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** Playing from the network rather than from a file on this device. */
    boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds; -1 when unknown. */
    int getDuration() {
        // Preparing counts as no track, since the player's duration and position mean nothing
        // before onPrepared.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when there is no track. */
    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        // stop clears currentItem, so a stopped service reports the no_track text.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the one the player lands on once
            // the seek finishes.
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist these report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks only for a positive start: with resumeOnPrepare set and startIndex 90000 the track
        // starts 90 seconds in, while 0 plays from the beginning with no seek.
        if (resumeOnPrepare && startIndex > 0) {
            mediaPlayer.seekTo(startIndex);
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
        // The service goes foreground only once sound actually plays; pause leaves foreground but
        // keeps the notification, stop removes both.
        startForeground(R.id.audio_playback_notification, notification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When advance finds no next track the service stops, which clears the current item and
        // the notification.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion; stop has already released the player.
        stop();
        broadcastError(getString(R.string.error_playing_track, what));
        return true;
    }

    /**
     * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID. One this service does not hold is
     * loaded through PLAYLIST_LOAD_INTENT first. Without an index, a paused track resumes, else
     * the current track plays.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a playlist other than the held one cannot play yet: the id and index are
        // parked, and playback starts in playPending once a manager delivers that playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request stays parked until some manager delivers a
            // playlist with that id.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent will never load anything, so the parked request is
                    // dropped.
                    pendingPlaylistId = null;
                }
            }
        } else if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
        } else if (state == PlayerState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlayerState.Playing);
            startForeground(R.id.audio_playback_notification, notification());
        } else {
            // With no index the current track plays again, and a negative current index becomes 0.
            playlist.startAt(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void playPending(Playlist loaded) {
        // Playlists with another id, or empty ones, are ignored and the request stays parked.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            playlist = loaded;
            // A parked index of -1, meaning PLAY gave none, starts at the first track.
            playlist.startAt(Math.max(pendingTrackIndex, 0));
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        // An index for which getItem returns null stops playback instead of playing.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is built, so two tracks never play at once
        // and the old player's callbacks cannot fire.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached file is used only when the cache marks the uri downloaded and the file
            // still exists; otherwise the remote uri is played.
            String cachedFile = cacheService != null && cacheService.isDownloaded(item.uri) ? cacheService.getLocalPath(item.uri) : "";
            streaming = !item.isAsset() && !new File(cachedFile).exists();
            if (item.isAsset()) {
                // The descriptor is closed right after setDataSource returns, which MediaPlayer
                // allows.
                AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (!streaming) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing and the track change are broadcast before prepareAsync, so listeners see
            // them before onPrepared sends Playing.
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
            // Returns at once; onPrepared or onError follows on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // Failures of openFd or setDataSource stop playback and broadcast the exception's
            // message.
            stop();
            broadcastError(e.getMessage());
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // false keeps the notification shown while letting the paused service leave
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state; one replaced through setPlaylist keeps
            // the last state it saw.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Opens the screen of the playing playlist. */
    private Notification notification() {
        Intent open = new Intent().putExtra("fromNotification", true);
        // Without an activity class name the intent has no component.
        if (playlist.activityClassName != null) {
            open.setComponent(new ComponentName(this, playlist.activityClassName));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, reopening the same screen reuses one
        // PendingIntent and refreshes its extras.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }
}
