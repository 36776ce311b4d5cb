/*
 * Runs the shared AudioScreenTest suite against Audio568819, whose playlist manager keeps its
 * playlist and status in preferences, and checks what reopening the screen does: a stored playlist
 * is reloaded, the refresh spinner follows the stored status, and a download whose file is gone is
 * forgotten.
 */
package com.mivorio.dev614087.app1008759;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio568819Test extends AudioScreenTest {

    @Override
    Class<? extends Activity> screen() {
        return Audio568819.class;
    }

    /**
     * Running services is optional, so a test can look at the new screen before the manager's
     * service changes the stored status.
     */
    private void reopen(boolean runServices) {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        if (runServices) {
            host.runStartedServices();
        }
    }

    @Test
    public void aStoredPlaylistIsLoadedRatherThanExpandedAgain() {
        feed = feed("http://media.example.org/episodes/1.mp3", "http://media.example.org/episodes/2.mp3",
                "http://media.example.org/episodes/3.mp3");
        // The list keeps 5 rows, not the 3 of the changed feed, because the stored playlist is
        // loaded instead of being expanded again.
        reopen(true);
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void theRefreshSpinnerShowsOnlyWhileTheManagerExpands() {
        for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING}) {
            // commit rather than apply, so the status is written before the new activity reads it.
            app.getSharedPreferences(Audio568819_PlaylistManager.STORE_NAME, Context.MODE_PRIVATE).edit()
                    .putString(Audio568819_PlaylistManager.STATUS_KEY, status.name()).commit();
            reopen(false);
            // The refresh item counts as spinning when it has an action view; without one it is a
            // plain item.
            boolean spinning = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() != null;
            assertEquals(status.name(), status == PlaylistStatus.EXPANDING, spinning);
        }
    }

    @Test
    public void aRestartForgetsADownloadWhoseFileIsGone() {
        contextMenu(1, 12);
        contextMenu(3, 12);
        host.runStartedServices();
        // Row 1's file is deleted behind the cache's back; row 3's file stays.
        assertTrue(new File(host.cacheService.getLocalPath(item(1).uri)).delete());
        // Only restarts the activity, without rebuilding it; that restart alone has to make the
        // cache drop the missing file.
        controller.pause().stop().restart().start().resume();
        host.runStartedServices();
        assertFalse(host.cacheService.isDownloaded(item(1).uri));
        assertTrue(host.cacheService.isDownloaded(item(3).uri));
    }
}
