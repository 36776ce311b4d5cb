/*
 * Checks Playlist on a test playlist built by playlist(). The tests cover how repeat and shuffle
 * choose the next index, that a PlaylistFile save and load keeps the id, folder, activity class,
 * source and tracks, and how missing and broken files fail. They also check that three screens'
 * resource playlists expand from the sample hosts. playlist() is shared with the audio service and
 * manager tests.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist of remote audio tracks t0 ... t(n-1). */
    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // Track i gets a remote media address ending "t" + i + ".mp3" and the title "t" + i.
            // The titles also serve as descriptions below.
            files[i] = "http://media.example.org/t" + i + ".mp3";
            titles[i] = "t" + i;
            types[i] = "audio";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        // AudioServiceTest expects the notification to open this class.
        expander.activityClassName = "com.mivorio.dev614087.app1008759.Audio568773";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void repeatDecidesWhatFollowsTheLastTrack() {
        Playlist playlist = playlist("p", 3);
        playlist.setCurrentIndex(2);
        // Under the default repeat mode, an end of track on the last index has nothing to advance
        // to.
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when a track ends, while a manual advance still wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, going back from index 0 wraps to 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheListAndPlaysEveryTrackOnce() {
        Playlist playlist = playlist("p", 20);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Twenty advances must visit all 20 indices, and a twenty-first returns false.
            assertTrue(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
            played.add(playlist.getCurrentIndex());
            order.append(playlist.getCurrentIndex()).append(' ');
        }
        assertEquals(20, played.size());
        assertNotEquals("0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 ", order.toString());
        assertFalse(playlist.advance(Playlist.AdvanceReason.END_OF_TRACK));
        // Shuffling changes only the play order; item 5 is still "t5".
        assertEquals("t5", playlist.getItem(5).title);
    }

    @Test
    public void aSavedPlaylistLoadsBackAsTheSamePlaylist() throws Exception {
        Playlist saved = playlist("Test/playlist_0", 2);
        saved.folder = "audio";
        new Playlist.PlaylistFile(saved).save(app, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "p.json");
        Playlist loaded = file.toPlaylist(app);

        // The timestamp is written at save time, so it lies within 10 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 10000);
        assertTrue(loaded.isSamePlaylist(saved));
        // isSamePlaylist holds for the reloaded copy while isSameAs does not, so the two checks
        // are not interchangeable.
        assertFalse(loaded.isSameAs(saved));
        assertEquals("audio", loaded.folder);
        assertEquals(saved.activityClassName, loaded.activityClassName);
        assertEquals(Playlist.PlaylistSource.AUTOMATIC, loaded.source);
        assertEquals(1, loaded.indexOfUri("http://media.example.org/t1.mp3"));
        assertTrue(loaded.getItem(1).isCacheable());
        // Both a different id and null give false.
        assertFalse(loaded.isSamePlaylist(playlist("other", 2)));
        assertFalse(loaded.isSamePlaylist(null));
    }

    @Test
    public void aMissingFileIsNotFoundAndABrokenOneFails() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.load(app, "absent.json");
            // Thrown outside the catch's type, so a load that succeeds fails the test.
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            // Truncated JSON makes load throw an IOException and leaves hasFailed set.
            out.write("{\"timestamp\":1".getBytes());
        }
        try {
            file.load(app, "broken.json");
            throw new AssertionError("loaded a broken file");
        } catch (IOException expected) {
        }
        assertTrue(file.hasFailed());
    }

    @Test
    public void aPlaylistWithAFeedIsExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio568773_track_types, R.array.Audio568773_track_files));
    }

    @Test
    public void theSampleHostsServeTheFeedOfEachScreen() throws Exception {
        try (LocalServer hosts = new LocalServer().serveFiles(LocalServer.SAMPLE_HOSTS)) {
            for (String screen : new String[]{"Audio568773", "Audio568792", "Audio568819"}) {
                // Reads a screen's four arrays by name. Expanding its feed from the served hosts
                // must yield at least 5 items, with a media host address at index 4.
                Playlist playlist = new Playlist.PlaylistExpander(screen, screen).withResources(app, array(screen + "_track_files"),
                        array(screen + "_track_titles"), array(screen + "_track_descriptions"), array(screen + "_track_types")).build();
                assertTrue(screen, playlist.size() >= 5);
                assertTrue(playlist.getUri(4).startsWith("http://media.example.org/"));
            }
        }
    }

    private int array(String name) {
        // getIdentifier returns 0 when no array has that name.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }
}
