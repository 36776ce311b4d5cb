/*
 * Drives each of the six playlist manager IntentServices through load, expand and cancel intents,
 * calling onHandleIntent by reflection on the test thread. A local broadcast receiver records
 * every manager broadcast. assertResult checks both the STATUS the manager stores in its shared
 * preferences and the action of the last broadcast. Each Manager entry pairs a class with its
 * static playlist setter and getter and derives its action prefix from the class name, while all
 * managers share one extra-key prefix.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The six playlist managers, each driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this single prefix for every manager, unlike actions and broadcasts, which
     * use Manager.prefix.
     */
    private static final String EXTRA = "com.mivorio.dev614087.app1008759.PlaylistManager.";
    private static final String FILE = "Test_playlist.json";
    /**
     * Prefix for the extras of AudioService play intents.
     */
    private static final String PLAY = "com.mivorio.dev614087.app1008759.extra.";

    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            this.type = type;
            // Underscores become dots, so Audio568773_PlaylistManager gives the prefix ending
            // "app1008759.Audio568773.PlaylistManager.".
            this.prefix = "com.mivorio.dev614087.app1008759." + type.getSimpleName().replace("_", ".") + ".";
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }
    }

    /**
     * The setter and getter reach the playlist each manager keeps statically between intents, so
     * tests can seed it and read the result.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio568773_PlaylistManager.class, Audio568773_PlaylistManager::setLoadedPlaylist, Audio568773_PlaylistManager::getLoadedPlaylist),
            new Manager(Audio568792_PlaylistManager.class, Audio568792_PlaylistManager::setCurrentPlaylist, Audio568792_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio568796_PlaylistManager.class, Audio568796_PlaylistManager::setCurrentPlaylist, Audio568796_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio568799_PlaylistManager.class, Audio568799_PlaylistManager::setCurrentPlaylist, Audio568799_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio568810_PlaylistManager.class, Audio568810_PlaylistManager::setCurrentPlaylist, Audio568810_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio568819_PlaylistManager.class, Audio568819_PlaylistManager::setCurrentPlaylist, Audio568819_PlaylistManager::getCurrentPlaylist));

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            // Actions of all six managers go into one filter, so a single receiver collects every
            // result.
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsASavedPlaylistFreshStaleOrNotFound() throws Exception {
        for (Manager manager : MANAGERS) {
            // Removing the file first makes each manager's first load report NOT_FOUND.
            app.deleteFile(FILE);
            run(manager, load(manager, -1));
            assertResult(manager, PlaylistStatus.NOT_FOUND, "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals(PlaylistStatus.NOT_FOUND.name(), last().getStringExtra(EXTRA + "extra.STATUS"));

            // A freshly saved file loaded with no age limit comes back FRESH and sets the static
            // playlist to its 4 tracks.
            new Playlist.PlaylistFile(PlaylistTest.playlist("Test/playlist_0", 4)).save(app, FILE);
            run(manager, load(manager, -1));
            assertResult(manager, PlaylistStatus.FRESH, "broadcast.PLAYLIST_LOADED");
            assertEquals("Test/playlist_0", last().getStringExtra(EXTRA + "extra.PLAYLIST_ID"));
            assertEquals(4, manager.getPlaylist.get().size());

            // Sleeping 5 ms makes the file older than the 1 ms limit passed next, so it is
            // reported STALE and not loaded.
            Thread.sleep(5);
            run(manager, load(manager, 1));
            assertResult(manager, PlaylistStatus.STALE, "broadcast.PLAYLIST_NOT_LOADED");

            // Overwrites the file with truncated JSON, so the next load fails with ERROR_LOADING.
            try (OutputStream out = app.openFileOutput(FILE, 0)) {
                out.write("{\"timestamp\":1".getBytes(StandardCharsets.UTF_8));
            }
            run(manager, load(manager, -1));
            assertResult(manager, PlaylistStatus.ERROR_LOADING, "broadcast.PLAYLIST_NOT_LOADED");
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), last().getStringExtra(EXTRA + "extra.STATUS"));
        }
    }

    /** The expanded playlist also reaches a play that waits for it in the audio service. */
    @Test
    public void expandsFetchingTheFeedAndSavesAfterwards() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try (LocalServer server = new LocalServer()) {
            server.serve("/podcast.xml", "application/rss+xml",
                    AudioScreenTest.feed("http://media.example.org/e1.mp3", "http://media.example.org/e2.mp3"));
            // Core playlist with no tracks; the expansion adds the tracks from the resource arrays
            // and the feed, giving 5 items with the feed's second episode at index 4.
            Playlist.PlaylistExpander core = new Playlist.PlaylistExpander("Test/playlist_0", "Test");
            core.activityClassName = Audio568773.class.getName();
            for (Manager manager : MANAGERS) {
                app.deleteFile(FILE);
                // Resets the static playlist to the unexpanded core on each pass, so every manager
                // expands from the same start.
                manager.setPlaylist.accept(core.build());
                Host host = new Host();
                // The core has no track at index 4 when this play arrives. The assertion after the
                // expansion shows the service then plays that item.
                host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                        .putExtra(PLAY + "PLAYLIST_ID", "Test/playlist_0").putExtra(PLAY + "TRACK_INDEX", 4), 0, 1);
                run(manager, expand(manager));
                assertEquals(manager.type.getSimpleName(), "Episode 2", host.audioService.getCurrentItem().title);
                host.close();
                assertResult(manager, PlaylistStatus.SAVED, "broadcast.PLAYLIST_SAVED");
                // With SAVE_AFTER_EXPANDING set, the EXPANDED broadcast comes right before SAVED.
                assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());

                Playlist expanded = manager.getPlaylist.get();
                assertEquals(5, expanded.size());
                assertEquals("http://media.example.org/e2.mp3", expanded.getUri(4));
                assertEquals("Episode 2", expanded.getItem(4).title);
                // Rereads the saved file to check that both the 5 items and the activity class
                // reached disk.
                Playlist.PlaylistFile file = new Playlist.PlaylistFile();
                file.load(app, FILE);
                assertEquals(5, file.toPlaylist(app).size());
                assertEquals(core.activityClassName, file.toPlaylist(app).activityClassName);
            }
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // requested signals that the server has sent a partial feed; release lets the handler
        // return once the test is done.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        try (LocalServer server = new LocalServer()) {
            // Sends status 200 with length 0 (an open-ended body) and an unclosed opening tag, so
            // the feed read blocks until the connection closes.
            server.handle("/podcast.xml", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                OutputStream out = exchange.getResponseBody();
                out.write("<rss><channel>".getBytes(StandardCharsets.UTF_8));
                out.flush();
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                exchange.close();
            });
            Manager manager = MANAGERS.get(0);
            manager.setPlaylist.accept(new Playlist.PlaylistExpander("Test/playlist_0", "Test").build());
            final IntentService service = Robolectric.buildService(manager.type).create().get();
            // The expansion runs on its own thread, so the test thread stays free to send CANCEL
            // while the read is blocked.
            Thread worker = new Thread(() -> handle(service, expand(manager)));
            worker.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            service.onStartCommand(new Intent(manager.prefix + "action.CANCEL"), 0, 1);
            worker.join(10000);
            // Released only after the join, so the server handler holds the connection open for
            // the whole expansion.
            release.countDown();
            // Delivers the broadcasts the worker thread posted before assertResult reads the last
            // one.
            shadowOf(Looper.getMainLooper()).idle();
            assertResult(manager, PlaylistStatus.CANCELLED_EXPANDING, "broadcast.ERROR");
        }

        // A cancel that comes before the expansion starts is reported once, as a cancel.
        for (Manager manager : MANAGERS) {
            manager.setPlaylist.accept(new Playlist.PlaylistExpander("Test/playlist_0", "Test").build());
            IntentService service = Robolectric.buildService(manager.type).create().get();
            service.onStartCommand(new Intent(manager.prefix + "action.CANCEL"), 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Counted after the early cancel's own broadcasts are delivered, so the expansion must
            // add exactly one broadcast.
            int before = broadcasts.size();
            run(service, expand(manager));
            assertResult(manager, PlaylistStatus.CANCELLED_EXPANDING, "broadcast.ERROR");
            assertEquals(manager.type.getSimpleName(), before + 1, broadcasts.size());
        }
    }

    private Intent load(Manager manager, long maxAge) {
        Intent intent = new Intent(manager.prefix + "action.LOAD").putExtra(EXTRA + "extra.FILENAME", FILE);
        // A negative maxAge leaves the MAX_AGE extra out.
        return maxAge < 0 ? intent : intent.putExtra(EXTRA + "extra.MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(Manager manager) {
        // Every manager gets the resource arrays of Audio568773, so all expand the same tracks.
        return new Intent(manager.prefix + "action.EXPAND").putExtra(EXTRA + "extra.FILENAME", FILE)
                .putExtra(EXTRA + "extra.SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "extra.FILES_RES_ID", R.array.Audio568773_track_files)
                .putExtra(EXTRA + "extra.TITLES_RES_ID", R.array.Audio568773_track_titles)
                .putExtra(EXTRA + "extra.DESCRIPTIONS_RES_ID", R.array.Audio568773_track_descriptions)
                .putExtra(EXTRA + "extra.TRACK_TYPES_RES_ID", R.array.Audio568773_track_types);
    }

    private void run(Manager manager, Intent intent) {
        // Builds a new service instance for each intent, so only the managers' static state
        // carries over between calls.
        run(Robolectric.buildService(manager.type).create().get(), intent);
    }

    private void run(IntentService service, Intent intent) {
        handle(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onHandleIntent is protected, so reflection reaches it; it runs on the caller's thread.
     * AudioServiceTest also uses this method. Failures inside arrive as InvocationTargetException,
     * a ReflectiveOperationException, and are rethrown as AssertionError.
     */
    static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertResult(Manager manager, PlaylistStatus status, String broadcast) {
        String name = manager.type.getSimpleName();
        // The preferences name is the prefix without its trailing dot.
        assertEquals(name, status.name(), app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1),
                Context.MODE_PRIVATE).getString("STATUS", null));
        assertEquals(name, manager.prefix + broadcast, last().getAction());
    }
}
