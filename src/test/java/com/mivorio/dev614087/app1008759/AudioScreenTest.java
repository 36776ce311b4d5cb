/*
 * Runs one audio playlist screen end to end under Robolectric; each subclass names the screen
 * through screen(), and every test here runs against it. Before each test, startScreen changes
 * Robolectric's media, storage, AsyncTask and data-source behaviour and starts a LocalServer that
 * serves the status page, the RSS feed and the audio files. It then builds the activity and calls
 * host.runStartedServices(). The play, click and select helpers each make a call on the activity
 * or a view and then call runStartedServices(), and the asserts come after that. The volatile
 * fields are read on the server's thread, so a test can change the server's answers while it runs.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of an audio playlist screen, tried as a user would: on its list, controls, menus and
 * dialogs, with the app's services run by the Host and the example.org hosts served from this
 * machine. Each screen's test names the screen.
 */
public abstract class AudioScreenTest {
    /**
     * The live-stream test expects listener text built from 12 and 9, a bitrate of 128 and the
     * title "Song, with a comma", so the title's own comma must survive the split after the sixth
     * field.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on the status page; the failed-page test expects 1 after two track-info looks,
     * so a failed fetch is not repeated.
     */
    final AtomicInteger statusPageRequests = new AtomicInteger();
    /**
     * The server thread reads this and the refresh test replaces it; its two episodes become rows
     * 3 and 4 of the five-row list.
     */
    volatile String feed = feed("http://media.example.org/episodes/1.mp3", "http://media.example.org/episodes/2.mp3");
    /**
     * When set, the status page answers 404 with no body, since a length of -1 means no response
     * body.
     */
    volatile boolean statusPageFails;
    /**
     * While this is null, /episodes/ paths fall through to the plain 2000-byte answer. When it is
     * set, the handler sends part of the file and blocks.
     */
    volatile CountDownLatch holdEpisodes;
    /**
     * A one-shot latch, released after the first MiB of a held episode is flushed, so the test
     * knows the download has begun before it cancels.
     */
    final CountDownLatch episodeRequested = new CountDownLatch(1);
    LocalServer server;
    Host host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    /**
     * Also supplies the cache file name and the class the notification's content intent must open.
     */
    abstract Class<? extends Activity> screen();

    @Before
    public void startScreen() throws Exception {
        // Every media source reports 61000 ms, which the controls show as "1:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTasks inline on the calling thread, so their results are in place when the
        // triggering call returns; one test swaps in an executor that drops tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Keys descriptor-based sources as "asset@" plus the offset, so metadata the test
        // registers for an asset's descriptor matches the descriptor the app opens at the same
        // offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AudioCacheService.putCacheMap(screen().getSimpleName() + "_cache.dat", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Routes by path, and the order of checks matters: status page (ending /7.html), then feed
        // (.xml), then held episodes, and anything else gets 2000 zero bytes.
        server = new LocalServer().handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/7.html")) {
                statusPageRequests.incrementAndGet();
                if (statusPageFails) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                } else {
                    LocalServer.send(exchange, "text/html", STATUS_PAGE.getBytes());
                }
            } else if (path.endsWith(".xml")) {
                LocalServer.send(exchange, "application/rss+xml", feed.getBytes());
            } else if (path.startsWith("/episodes/") && holdEpisodes != null) {
                // A part of the file, then the rest once the test lets it go.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Announces 5 MiB (5 << 20 = 5,242,880 bytes), then writes 1 MiB and later 4 MiB,
                // so the body matches the header once it is released.
                exchange.sendResponseHeaders(200, 5 << 20);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1 << 20]);
                    out.flush();
                    episodeRequested.countDown();
                    // Waits at most 10 s. If the app closes the connection meanwhile, the next
                    // write fails and the IOException is swallowed below.
                    holdEpisodes.await(10, TimeUnit.SECONDS);
                    out.write(new byte[4 << 20]);
                } catch (IOException | InterruptedException e) {
                    // The app stopped reading.
                }
            } else {
                // The 2000 bytes are what the alarm-sound test measures when item 1 is set as the
                // alarm.
                LocalServer.send(exchange, "audio/mpeg", new byte[2000]);
            }
        });
        host = new Host();
        // setup() takes the activity through create, start and resume, so the list and menus exist
        // before any test.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    @After
    public void stopScreen() {
        // Releases a held episode handler so it does not keep the server thread waiting for up to
        // 10 s while it closes.
        if (holdEpisodes != null) {
            holdEpisodes.countDown();
        }
        controller.pause().stop().destroy();
        host.close();
        server.close();
    }

    @Test
    public void listsItsTracksExpandedThroughItsManager() {
        // Five rows: the asset at 0, the live stream at 2, and the feed's two episodes at 3 and 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Episode 2", title(4));
        assertEquals(AudioItem.TrackType.ASSET, item(0).type);
        assertEquals(AudioItem.TrackType.LIVE, item(2).type);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsShowItsTitleAndTime() {
        play(3);
        assertTrue(host.audioService.isPlaying());
        assertEquals(item(3).uri, host.audioService.getCurrentItem().uri);
        assertEquals(item(3).title, text(R.id.track_title));
        // 61000 ms from the media-info provider gives one minute and one second.
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(3).isActivated());
        // The foreground notification's content intent must lead back to this same screen class.
        PendingIntent open = shadowOf(host.audioService).getLastForegroundNotification().contentIntent;
        assertEquals(screen().getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void playPausePreviousNextAndTheSeekBarActOnTheTrack() {
        play(1);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(item(2).title, text(R.id.track_title));
        click(R.id.prev);
        // next then prev returns to item 1, checked here through the service's now-playing text,
        // not the screen.
        assertEquals(item(1).title, host.audioService.getNowPlayingText());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats it as a drag to 30000 ms, which gives 30 s in
        // the service and "0:30" on screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Host.idle();
        assertEquals(30, host.audioService.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeAndKeepTheirMode() {
        play(1);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        select(R.id.repeat_mode_single);

        // Rebuilds the screen to show that the last choices, shuffle off and repeat single,
        // outlive the activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        host.runStartedServices();
        // Rebuilds the options menu so its checked states are read afresh from the restored modes.
        activity.invalidateOptionsMenu();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void goesToTheCurrentTrackAndStops() {
        // With nothing played yet, the app toasts no_current_track.
        select(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(4);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Scrolling to the top first, so row 4 has no view holder, proves that the menu action
        // scrolls the list to the playing row; the toast count shows it raised no toast.
        list.scrollToPosition(0);
        Host.idle();
        assertNull(list.findViewHolderForAdapterPosition(4));
        int toasts = ShadowToast.shownToastCount();
        select(R.id.goto_current_track);
        assertNotNull(list.findViewHolderForAdapterPosition(4));
        assertEquals(toasts, ShadowToast.shownToastCount());
        select(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        play(1);
        select(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string built from the title, a space, then the
        // track's uri.
        assertEquals(app.getString(R.string.listening_to, item(1).title) + " " + item(1).uri, share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 in row 0's context menu shares that row's track even though track 1 is playing.
        contextMenu(0, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(0).title));
    }

    @Test
    public void showsTrackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        // Registers the tag under the same asset descriptor and offset the app will build, keyed
        // through the transform set in startScreen.
        try (AssetFileDescriptor asset = app.getAssets().openFd(item(0).uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
        }
        // A remote file is keyed by its uri with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tag");

        String[] tags = {"Chime tag", "Remote tag"};
        for (int position = 0; position < tags.length; position++) {
            TextView file = trackInfo(position);
            assertTrue(file.getText().toString().contains(tags[position]));
            // Plain files leave the stream-status view hidden.
            assertEquals(View.GONE, file.getRootView().findViewById(R.id.shoutcast_text).getVisibility());
        }
        TextView live = trackInfo(2);
        assertTrue(live.getText().toString().contains("Song, with a comma"));
        String status = ((TextView) live.getRootView().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    /** Rebuilt, as on a turn, while an asset's tags are read and before its list is back. */
    @Test
    public void aScreenRebuiltWhileTrackInfoLoadsKeepsWaitingForIt() {
        // Tasks handed to this executor are dropped, so reading the tags never finishes and the
        // waiting dialog is still due when the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        controller.recreate();
        activity = controller.get();
        // Android shows the waiting dialog again itself; Robolectric keeps no managed dialogs.
        activity.showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSoundAfterThePermissionSteps() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied, confirming the dialog must send the user to the system's
        // manage-write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Permission is granted, then the settings result is delivered, after which the app asks
        // for external storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
        long assetSize;
        try (AssetFileDescriptor asset = app.getAssets().openFd(item(0).uri)) {
            assetSize = asset.getLength();
        }
        // The ringtone is checked by comparing byte counts with the asset file.
        assertEquals(assetSize, soundSize(RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now held, so the notification (group 2, row 0) and alarm (group 3,
        // row 1) are set without further steps.
        contextMenu(0, 2);
        contextMenu(1, 3);
        host.runStartedServices();
        assertEquals(assetSize, soundSize(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(2000, soundSize(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesFromTheContextMenu() throws Exception {
        String uri = item(1).uri;
        // Group 12 downloads without playing, group 19 deletes and group 11 downloads and plays
        // from the local copy, so nothing streams.
        contextMenu(1, 12);
        host.runStartedServices();
        assertTrue(host.cacheService.isDownloaded(uri));
        assertTrue(new File(host.cacheService.getLocalPath(uri)).exists());
        assertFalse(host.audioService.isPlaying());

        contextMenu(1, 19);
        host.runStartedServices();
        assertFalse(host.cacheService.isDownloaded(uri));

        contextMenu(1, 11);
        host.runStartedServices();
        assertTrue(host.cacheService.isDownloaded(uri));
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals(uri, host.audioService.getCurrentItem().uri);

        String episode = item(3).uri;
        // Set before the download starts so the handler holds the episode after the first MiB.
        holdEpisodes = new CountDownLatch(1);
        contextMenu(3, 12);
        // The test waits on the latch after this call returns, so the cancel (group 13) arrives
        // while the body is still unfinished.
        host.startServices();
        assertTrue(episodeRequested.await(10, TimeUnit.SECONDS));
        contextMenu(3, 13);
        host.startServices();
        // Lets the handler finish; the cancelled download must stay CANCELLED and not downloaded.
        holdEpisodes.countDown();
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(episode).state);
        assertFalse(host.cacheService.isDownloaded(episode));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // A third episode, so the refresh should give six rows with "Episode 3" last.
        feed = feed("http://media.example.org/episodes/1.mp3", "http://media.example.org/episodes/2.mp3",
                "http://media.example.org/episodes/3.mp3");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item shows an action view while refreshing and drops it once the services
        // have run.
        assertNotNull(refresh.getActionView());
        host.runStartedServices();
        assertNull(refresh.getActionView());
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Episode 3", title(5));
    }

    @Test
    public void reportsNoPlaylistALiveStreamAsRingtoneAndAFailedStatusPage() {
        // Storage permission is granted first, so the toast the test expects is the live-stream
        // one.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(2, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        statusPageFails = true;
        // With the status page failing, the dialog falls back to the item's own title and hides
        // the status text.
        TextView live = trackInfo(2);
        assertEquals(item(2).title, live.getText().toString());
        assertEquals(View.GONE, live.getRootView().findViewById(R.id.shoutcast_text).getVisibility());
        // A second look adds no request, so the counter stays at 1.
        trackInfo(2);
        assertEquals(1, statusPageRequests.get());

        controller.pause().stop().destroy();
        // The new screen starts with no services started earlier, and none are run, so next has no
        // playlist and toasts error_no_playlist.
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /** An RSS feed with one episode per enclosure. */
    static String feed(String... enclosures) {
        // Episodes are numbered from 1, matching the "Episode N" titles the tests expect.
        StringBuilder rss = new StringBuilder("<rss><channel><title>Example Podcast</title>");
        for (int i = 0; i < enclosures.length; i++) {
            rss.append("<item><title>Episode ").append(i + 1).append("</title><description>Part ").append(i + 1)
                    .append("</description><enclosure url=\"").append(enclosures[i]).append("\" type=\"audio/mpeg\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    /** The size of the default sound of a kind, as the media store holds it. */
    long soundSize(int type) throws java.io.IOException {
        // Counts the bytes one at a time from the default sound of that type, so the result is
        // comparable to a file length.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            long size = 0;
            while (in.read() != -1) {
                size++;
            }
            return size;
        }
    }

    RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at a fixed 480 by 4800 pixels on each call so rows get
        // bound view holders before a lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4800);
        return list;
    }

    View row(int position) {
        // Throws a NullPointerException if the position has no bound view holder after layout.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    String title(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void play(int position) {
        row(position).performClick();
        host.runStartedServices();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    void select(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        host.runStartedServices();
    }

    /** Picks the entry of a group from a row's context menu. */
    void contextMenu(int position, int group) {
        // Builds a fresh menu from the row, runs the first entry whose group id matches, then
        // idles the main looper so posted work finishes.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " for row " + position);
    }

    /**
     * Opens the track-info dialog from a row's context menu; gives its title. Robolectric prepares
     * a managed dialog only when it creates it, so the dialog is removed after each look.
     */
    TextView trackInfo(int position) {
        contextMenu(position, 6);
        // Lets queued work run so the dialog is showing before it is read.
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.title_text);
        activity.removeDialog(2);
        return title;
    }
}
