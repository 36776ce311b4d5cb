/*
 * Exercises AudioService under Robolectric by handing it the start intents the app sends, while a
 * local broadcast receiver records every state, position, text, track and error broadcast the
 * service posts. Setup builds a Host, which creates and binds the service, and teardown destroys
 * it. The helpers send and finishTrack drain or advance the main looper after each command. states
 * joins the recorded state extras into one space-separated string that the assertions compare.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix for the service's action, extra and broadcast names, completed with
     * "broadcast.NAME" or "extra.NAME".
     */
    private static final String P = "com.mivorio.dev614087.app1008759.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in the order the receiver gets them, so tests read positions: get(1) is the second
     * broadcast posted since setup.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private AudioService service;

    @Before
    public void startService() {
        // Every data source reports a 1000 ms duration and no preparation delay, which is why
        // getDuration is 1000 and finishTrack advances the clock by 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // A filter matches only when it lists every category the intent carries, so this lets
        // broadcasts with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Host creates and binds the app's services; the tests drive the AudioService instance
        // directly.
        host = new Host();
        service = host.audioService;
    }

    @After
    public void stopService() {
        // Destroys every service Host built, so each test starts from freshly created services.
        host.close();
    }

    @Test
    public void playsPausesStopsAndMovesThroughThePlaylist() {
        Playlist playlist = PlaylistTest.playlist("p", 3);
        service.setPlaylist(playlist);
        // Index 1 selects "t1". Later sends pass -1, and the unchanged index asserted below shows
        // the current track is kept.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("t1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // A play from stopped reports two states, Preparing and then Playing.
        assertEquals("Preparing Playing", states());
        assertEquals(P + "broadcast.TRACK_CHANGED", broadcasts.get(1).getAction());
        assertEquals("t1", broadcasts.get(2).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The foreground notification must open the playlist's activity class, which
        // PlaylistTest.playlist sets.
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(playlist.activityClassName, shadowOf(open).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getNextAction(), -1);
        assertEquals("t2", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("t1", service.getCurrentItem().title);
        service.seekTo(500);
        // Idling runs whatever the seek queued on the main looper before the position and the last
        // broadcast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // The tail traces pause, resume, next (Preparing Playing), previous (Preparing Playing)
        // and stop.
        assertTrue(states().endsWith("Paused Playing Preparing Playing Preparing Playing Stopped"));
    }

    @Test
    public void followsRepeatAndShuffleAtTheEndOfATrack() {
        Playlist playlist = PlaylistTest.playlist("p", 3);
        service.setPlaylist(playlist);
        // Index 2 is the last of three tracks, and with the default repeat mode nothing follows
        // it, so the service stops.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, index 2, to index 0.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        Playlist shuffled = PlaylistTest.playlist("s", 7);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(shuffled);
        // Each pass plays until the service stops. A false add would mean a track came back before
        // all 7 had played, so both start positions must cover every track exactly once.
        for (int start : new int[]{4, 1}) {
            send(service.getPlayAction(), start);
            Set<Integer> played = new HashSet<>();
            while (service.isPlaying()) {
                assertTrue(played.add(shuffled.getCurrentIndex()));
                finishTrack();
            }
            assertEquals(7, played.size());
        }
    }

    @Test
    public void playsAPlaylistItDoesNotHoldOnceItsManagerHasLoadedIt() throws Exception {
        new Playlist.PlaylistFile(PlaylistTest.playlist("Audio568773/playlist_0", 3)).save(app, "Audio568773_playlist.json");
        Intent load = Audio568773_PlaylistManager.createLoadIntent(app, "Audio568773_playlist.json");
        shadowOf(app).clearStartedServices();
        // The service does not hold a playlist with this id, so it stays stopped and starts the
        // load PendingIntent instead of playing.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio568773/playlist_0")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
        assertTrue(service.isStopped());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Runs the manager's load on the test thread. Idling then delivers the manager's result to
        // the waiting service, which plays index 2, "t2".
        PlaylistManagerTest.handle(Robolectric.buildService(Audio568773_PlaylistManager.class).create().get(), started);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("t2", service.getNowPlayingText());
        assertEquals("Audio568773/playlist_0", service.getPlaylist().id);
    }

    /**
     * Calls onStartCommand directly, as a started service would receive it, then drains the main
     * looper so posted callbacks run before the assertions.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Moving the clock past the 1000 ms track length lets the completion fire. The second idle
        // runs the work that completion queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            if (broadcast.hasExtra(P + "extra.STATE")) {
                // Puts a space only between entries, giving for example "Preparing Playing".
                states.append(states.length() > 0 ? " " : "").append(broadcast.getStringExtra(P + "extra.STATE"));
            }
        }
        return states.toString();
    }
}
