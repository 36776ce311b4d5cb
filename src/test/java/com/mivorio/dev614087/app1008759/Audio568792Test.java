/*
 * Runs the shared AudioScreenTest suite against Audio568792 and adds checks of its own: track-info
 * rows, a time label that blinks only while paused, menu entries that outlive their row being
 * current, reloading a lost playlist by id, and autoplay from a start extra. Tests use the base
 * class's controller, activity and host. After any action that starts a service they call
 * host.runStartedServices, because Robolectric only records started services and does not run
 * them.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio568792Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio568792.class;
    }

    /**
     * This screen shows a file's artist, album and year in rows of their own, under the track's
     * own title; it shows no title tag.
     */
    @Override
    @Test
    public void showsTrackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        // The shadow retriever finds metadata by data source, so the key is built from the asset's
        // descriptor, offset and length.
        try (AssetFileDescriptor asset = app.getAssets().openFd(item(0).uri)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        // The remote track is keyed by its URL plus an empty header map, the same pair
        // TrackInfoFetchTask passes to setDataSource.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");

        TextView asset = trackInfo(0);
        assertEquals(item(0).title, asset.getText().toString());
        assertEquals("Bell Ringers", shown(asset, R.id.artist_text));
        assertEquals("Chimes", shown(asset, R.id.album_text));
        assertEquals("1999", shown(asset, R.id.year_text));
        TextView remote = trackInfo(1);
        assertEquals("Night Band", shown(remote, R.id.artist_text));
        // No album tag is registered for the remote file, so its album row is hidden.
        assertNull(shown(remote, R.id.album_text));
        TextView live = trackInfo(2);
        assertTrue(live.getText().toString().contains("Song, with a comma"));
        assertTrue(shown(live, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertNull(shown(live, R.id.artist_text));
    }

    @Test
    public void theTimeBlinksWhilePausedOnly() {
        play(1);
        // Samples are 500 ms apart: playing gives "VV", while paused the label is hidden at 500 ms
        // and shown again at 1000 ms, giving "-V".
        assertEquals("VV", timeOverABeat());
        click(R.id.pause);
        assertEquals("-V", timeOverABeat());
        click(R.id.play);
        assertEquals("VV", timeOverABeat());
    }

    /** Entries of a menu opened on the playing row, picked once the next row plays, leave that track be. */
    @Test
    public void pauseStopAndRestartActOnlyOnTheCurrentRow() {
        play(0);
        // The entries are built while row 0 is current, so their ids hold position 0 and their
        // groups are restart, pause and stop.
        MenuItem[] stale = {entry(0, 18), entry(0, 16), entry(0, 17)};
        click(R.id.next);
        // Moving to 30 s lets the check notice a restart, which would bring the position back to
        // 0.
        host.audioService.seekTo(30000);
        for (MenuItem item : stale) {
            pick(item);
            assertTrue(host.audioService.isPlaying());
            assertEquals(30, host.audioService.getPosition() / 1000);
        }
        // Entries built again on the now-current row 1 do act: restart goes back to 0 s, then
        // pause, then stop.
        pick(entry(1, 18));
        assertEquals(0, host.audioService.getPosition() / 1000);
        pick(entry(1, 16));
        assertTrue(host.audioService.isPaused());
        pick(entry(1, 17));
        assertTrue(host.audioService.isStopped());
    }

    /** The service has lost the list, as after a restart: it loads it by the id it is sent. */
    @Test
    public void downloadAndPlaySendsThePlaylistId() {
        // With no playlist in the service, the download-and-play request has to carry the playlist
        // id for the service to load it.
        host.audioService.setPlaylist(null);
        // Group 11 is the download-and-play entry of row 1.
        contextMenu(1, 11);
        host.runStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Audio568792/playlist_1", host.audioService.getPlaylist().id);
        assertEquals(item(1).uri, host.audioService.getCurrentItem().uri);
    }

    /** A stopped service plays the track the screen is started with. */
    @Test
    public void autoPlaysTheTrackItIsStartedWith() {
        // The first activity is destroyed, so only the new one, started with AutoPlayTrack set to
        // 1, talks to the service.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen(), new Intent(app, screen()).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.runStartedServices();
        assertTrue(host.audioService.isPlaying());
        assertEquals(item(1).uri, host.audioService.getCurrentItem().uri);
    }

    /** The time label over two beats of the blinker: V visible, - hidden. */
    private String timeOverABeat() {
        View time = activity.findViewById(R.id.time_current);
        String seen = "";
        for (int i = 0; i < 2; i++) {
            // Idling 500 ms runs the blinker's callbacks that fall due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen += time.getVisibility() == View.VISIBLE ? "V" : "-";
        }
        return seen;
    }

    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu as a long press would, through the adapter's onCreateContextMenu.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Throws instead of returning null, so a missing entry is reported with its group and row.
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    private void pick(MenuItem item) {
        activity.onContextItemSelected(item);
        // A pick may start the audio service; running started services applies the command before
        // the caller asserts.
        host.runStartedServices();
    }

    /** The text of a track-info row, or null when the row is hidden. */
    private static String shown(TextView title, int id) {
        // Searches from the root view, because the other track-info rows sit beside the title view
        // rather than inside it.
        TextView view = title.getRootView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
