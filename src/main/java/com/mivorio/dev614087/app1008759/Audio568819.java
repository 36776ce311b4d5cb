/*
 * Shows the track list for one playlist, plays it through a bound AudioService, and keeps each
 * track's download state in step with a bound AudioCacheService. Loading, expanding and saving the
 * list go to Audio568819_PlaylistManager as startService intents, with the list passed through its
 * static setCurrentPlaylist before the start. Results come back as local broadcasts to
 * PlaylistManagerReceiver, and player events reach AudioServiceReceiver, which redraws the seek
 * bar, times, title and play or pause button. The fields playlist, audioService and
 * audioCacheService are shared by every handler; onStart binds both services and registers the
 * receivers, and onStop releases them. Context menu actions cover ringtones, sharing, track info
 * and downloads, and shuffle and repeat modes are kept in SharedPreferences.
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

public class Audio568819 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

private static boolean enabledByDefault = true;
/**
 * Static, so every instance shares one helper; in this class it is only read by isParentReachable
 * to test whether the parent screen can be reached.
 */
private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

/**
 * Registered in onStart for the RINGTONE_SET and ERROR actions through the local broadcast
 * manager, and unregistered in onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver  {

  public SetRingtoneReceiver() {
    super();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_SET".equals(action)) {
    }
    else if ("com.mivorio.dev614087.app1008759.SetRingtoneService.ERROR".equals(action)) {
    }
  }

}

/**
 * Runs after the cache service binds. It walks the list on a background thread and reconciles each
 * track's cache entry with the files on disk and with the player's state. It returns Boolean true
 * when any entry changed, so that onPostExecute redraws the list only when needed.
 */
final class CacheSyncTask extends AsyncTask {

  /**
   * Set by cacheConnection before execute(); doInBackground reads it with no null check, so it
   * must be assigned before the task starts.
   */
  Audio568819 activity;

  @Override
  protected final Object doInBackground(final Object[] params) {
    boolean modified = false;
    // Either reference can be null, e.g. when the list has not loaded yet. Returning false leaves
    // the adapter untouched.
    if ((activity.playlist == null) || (activity.audioCacheService == null)) {
      // Nothing to do
      return Boolean.valueOf(modified);
    }
    // Both settings are read once per run, so a change made while the task is running applies from
    // the next sync.
    boolean cacheEnabled = CacheSettings.isCacheEnabled();
    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
    // With the player bound, the loop also fixes the PLAYING, STREAMING and PAUSED states. Without
    // it, the else branch only checks files.
    if (activity.audioService != null) {
      // Make sure item states are accurate
      boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
      // If the player is on another list, current becomes AudioItem.empty(), so this list's tracks
      // are compared with an empty item instead of a track from a different list.
      AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

      // Check the cache entries of every track in the playlist
      int count = activity.playlist.size();
      for (int i = 0; i < count; i++) {
        // Checked once per track so that cancel(true) from onStop ends the walk early. Changes
        // already made stay, and AsyncTask does not call onPostExecute for a cancelled task.
        if (isCancelled()) {
          return Boolean.valueOf(modified);
        }
        AudioItem item = activity.playlist.getItem(i);
        if (item == null) {
          continue;
        }
        // Cache entries are keyed by the track's uri.
        String key = item.uri;
        // Computed once per track; it is used both for the STOPPED demotion and for the final
        // play-state update below.
        boolean isCurrent = item.isSameAs(current);

        if (activity.audioCacheService.hasItem(key)) {
          // Drop cache entries whose files are gone
          CacheItem cacheItem = activity.audioCacheService.getItem(key);
          // A persistent entry stays cached only if cacheEnabled is on and its file still
          // exists. With cacheEnabled off, every persistent entry is uncached here.
          if (cacheItem.cached) {
            // ok becomes true only when caching is on, the entry has a non-empty file name, and
            // that file exists at getCachePath.
            boolean ok = false;
            if (cacheEnabled && (activity.audioCacheService != null)) {
              String filename = cacheItem.fileName;
              if ((filename != null) && (filename.length() > 0)) {
                File file = new File(activity.audioCacheService.getCachePath(filename));
                if (file.exists()) {
                  ok = true;
                }
              }
            }
            if (!ok) {
              // Marks the entry as not downloaded, e.g. when its file was deleted outside the app
              // or caching was turned off.
              activity.audioCacheService.setDownloaded(key, false);
              modified = true;
            }
          } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            boolean ok = false;
            if (cacheEnabled && (activity.audioCacheService != null)) {
              String filename = cacheItem.fileName;
              if ((filename != null) && (filename.length() > 0)) {
                File file = new File(activity.audioCacheService.getCachePath(filename));
                if (file.exists()) {
                  ok = true;
                }
              }
            }
            if (ok) {
              // At this point ok is always true, so this confirms the entry as downloaded.
              activity.audioCacheService.setDownloaded(key, ok);
            } else {
              // Without its file, a DOWNLOADED entry drops back to NONE. In both branches the list
              // counts as modified.
              activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
            }
            modified = true;
          }
          CacheItem.CacheState state = cacheItem.state;
          // With auto-download on, downloads left QUEUED are restarted. Live streams and
          // items that are not cacheable are skipped.
          if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
            // Ensure we continue with the downloads we queued
            if (item.isCacheable() && !item.type.isLiveStream()) {
              activity.audioCacheService.startDownload(item.uri);
            }
          } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
            // If it's playing mark it stopped if it's no longer the current track
            if (!samePlaylist || !isCurrent) {
              // Example: track 2 was PLAYING and the player moved on to track 3. Track 2 becomes
              // STOPPED here, and track 3 gets its state in the block below.
              activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
              modified = true;
            }
          }
        }
        // Runs for the current track whether or not it has a cache entry, and overwrites any state
        // set above. A player that is neither playing nor paused changes nothing.
        if (samePlaylist && isCurrent) {
          if (activity.audioService.isPlaying()) {
            // isStreaming decides between STREAMING and PLAYING for a track that is playing.
            if (activity.audioService.isStreaming()) {
              activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
            } else {
              activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
            }
            modified = true;
          } else if (activity.audioService.isPaused()) {
            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
            modified = true;
          }
        }
      }
    } else {
      // Check the cache entries of every track in the playlist
      int count = activity.playlist.size();
      // Unbound player: the file checks are the same, but play states are not touched. A cancel
      // breaks out and returns the flag, which gives the same result as returning at once.
      for (int i = 0; i < count; i++) {
        if (isCancelled()) {
          break;
        }
        AudioItem item = activity.playlist.getItem(i);
        if (item == null) {
          continue;
        }
        String key = item.uri;

        if (activity.audioCacheService.hasItem(key)) {
          // Drop cache entries whose files are gone
          CacheItem cacheItem = activity.audioCacheService.getItem(key);
          if (cacheItem.cached) {
            boolean ok = false;
            if (cacheEnabled && (activity.audioCacheService != null)) {
              String filename = cacheItem.fileName;
              if ((filename != null) && (filename.length() > 0)) {
                File file = new File(activity.audioCacheService.getCachePath(filename));
                if (file.exists()) {
                  ok = true;
                }
              }
            }
            if (!ok) {
              activity.audioCacheService.setDownloaded(key, false);
              modified = true;
            }
          } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
            boolean ok = false;
            if (cacheEnabled && (activity.audioCacheService != null)) {
              String filename = cacheItem.fileName;
              if ((filename != null) && (filename.length() > 0)) {
                File file = new File(activity.audioCacheService.getCachePath(filename));
                if (file.exists()) {
                  ok = true;
                }
              }
            }
            if (ok) {
              // Same as setDownloaded(key, ok) in the bound branch, where ok is true at that point.
              activity.audioCacheService.setDownloaded(key, true);
            } else {
              activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
            }
            modified = true;
          }
        }
      }
    }
    // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it back.
    return Boolean.valueOf(modified);
  }

  @Override
  protected final void onPostExecute(final Object result) {
    // A task cancelled after doInBackground finished still skips the redraw.
    if (isCancelled()) {
      // Nothing to do
      return;
    }
    Boolean modified = (Boolean)result;
    // A run that changed nothing leaves the adapter alone and avoids a full redraw.
    if (modified.booleanValue() && (activity.recyclerView != null)) {
      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected final void onCancelled() {
  }

}

/**
 * Handles the player's local broadcasts (state, position, now-playing text, track change and
 * error) registered in onStart. Every one is ignored unless the player holds this screen's list,
 * so another screen's playback never changes these controls.
 */
public class AudioServiceReceiver extends BroadcastReceiver  {

  public AudioServiceReceiver() {
    super();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Whatever it is, if we're not playing the current playlist we
    // don't care what it is
    String action = intent.getAction();
    if (!isPlayingCurrentPlaylist()) {
      return;
    }
    if ("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED".equals(action)) {
      String value = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.STATE");
      intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
      // The extra must be a PlayerState constant name. A missing extra makes valueOf throw
      // NullPointerException, and an unknown name makes it throw IllegalArgumentException.
      AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
      switch (state) {
        // A new track is loading: the title shows the player's text, progress goes back to 0:00,
        // pause is shown, and the time view is made visible again in case a pause left it
        // blinking.
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayControls(true);
          stopBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // refreshPlaybackUi reloads the duration and position and starts the one-second progress
        // poller while the player plays.
        case Playing:
          refreshPlaybackUi();
          updatePlayControls(true);
          stopBlinking();
          break;
        // Paused shows the play button and makes the current time blink until playback resumes or
        // stops.
        case Paused:
          updatePlayControls(false);
          startBlinking();
          break;
        case Stopped:
          resetProgressDisplay();
          updatePlayControls(false);
          stopBlinking();
          // The title is cleared only when it shows something other than the no-track text. The
          // no-track text itself stays in place.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        default:
          break;
      }
      // Every state, including ones that reach default, redraws the whole list so each row
      // reflects the new state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
      return;
    }
    if ("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED".equals(action)) {
      if (seekBar != null) {
        int value = intent.getIntExtra("com.mivorio.dev614087.app1008759.extra.SEEK_POSITION", 0); // Millisecs
        // The bar's maximum was set to getDuration in refreshPlaybackUi, and formatMillis reads
        // the same value, so position and bar range are both in milliseconds.
        seekBar.setProgress(value);
        setCurrentTimeText(TimeFormat.formatMillis(value));
      }
      return;
    }
    if ("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      String value = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.NOW_PLAYING_TEXT");
      // Empty or missing text falls back to the no-track string. Non-empty text is replaced with
      // an empty title while the player is Stopped, unless the title currently shows no-track,
      // e.g. text "Song" arriving after Stop blanks a title that read "Song".
      if ((value == null) || (value.length() == 0)) {
        value = getString(R.string.no_track);
      } else {
        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            value = "";
          }
        }
      }
      setTrackTitle(value);
      return;
    }
    if ("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED".equals(action)) {
      return;
    }
    // The error text replaces the title. With no message extra the title is left as it was.
    if ("com.mivorio.dev614087.app1008759.broadcast.ERROR".equals(action)) {
      String value = intent.getStringExtra("com.mivorio.dev614087.app1008759.extra.ERROR_MESSAGE");
      if (value != null) {
        setTrackTitle(value);
      }
    }
  }

}

public class AudioCacheServiceReceiver extends BroadcastReceiver  {

  public AudioCacheServiceReceiver() {
    super();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
  }

}

/**
 * Handles results from Audio568819_PlaylistManager. A loaded or expanded list replaces the field
 * playlist and goes to the player, a load that found nothing starts an expansion, and an expansion
 * error stops the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver  {

  public PlaylistManagerReceiver() {
    super();
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    String action = intent.getAction();
    if ("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Hand the new playlist to the service if it has none or the same tracks
      boolean replacingPlaylist = true;
      // Decided against the old `playlist`, before it is replaced below. It is also false whenever
      // the service is unbound, so `replacingPlaylist` being true means audioService is non-null at the
      // setPlaylist call.
      if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
        replacingPlaylist = false;
      }
      // Both modes come from preferences first, so the user's current choice overrides whatever
      // was stored with the loaded list.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      // A null result leaves the current list and the screen unchanged.
      Playlist loaded = Audio568819_PlaylistManager.getCurrentPlaylist();
      if (loaded != null) {
        playlist = loaded;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        // Runs after playlist has been set to loaded, so syncServicePlaylist compares the player's
        // list with the new object, and before refreshAdapter, so any auto-play there sees the
        // list already in the player.
        syncServicePlaylist(playlist);
        refreshAdapter();
        updateModeIndicators();
        // Saves the list again so the file holds the modes just applied.
        savePlaylist();
        if (replacingPlaylist) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
        // Redraws the controls after the hand-over so the title, times and buttons match the
        // player's list.
        refreshPlaybackUi();
        // Update the UI when we're waiting for the service to start playing this one
        if ((audioService != null) && isPlayingCurrentPlaylist()
            && (audioService.getState() == AudioService.PlayerState.Paused)) {
          startBlinking();
        }
      }
    }
    else if ("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // The manager reported no list loaded, so the list is rebuilt from the resource arrays. The
      // answer then arrives as PLAYLIST_EXPANDED.
      expandPlaylist();
    }
    else if ("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      // Hand the new playlist to the service if it has none or the same tracks
      boolean replacingPlaylist = true;
      // Same hand-over as PLAYLIST_LOADED, but without saving, because expandPlaylist asks the
      // manager to save after expanding, and without redrawing the controls.
      if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
        replacingPlaylist = false;
      }
      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      Playlist loaded = Audio568819_PlaylistManager.getCurrentPlaylist();
      if (loaded != null) {
        playlist = loaded;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;
        syncServicePlaylist(playlist);
        refreshAdapter();
        updateModeIndicators();
        if (replacingPlaylist) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
        }
      }
      // Hidden even when no list came back, so the spinner never stays on after an expansion ends.
      hideRefreshAction();
    }
    else if ("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    }
    else if ("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS");
      if (status != null) {
        // valueOf throws for a status name that is not a PlaylistStatus constant.
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus) {
          // Only an expansion error needs handling here: it stops the spinner that expandPlaylist
          // started.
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
 * Gives a newly loaded list to the player while keeping the track it is on. If the player's list
 * is the same object as the field playlist, which callers have already set to loaded, loaded goes
 * over as it is. If the player holds a different list with other tracks, nothing is handed over.
 * Otherwise loaded's current index is moved to the player's track. A player with no list simply
 * receives loaded.
 */
private void syncServicePlaylist(final Playlist loaded) {
  if ((audioService == null) || (loaded == null)) {
    return;
  }
  Playlist servicePlaylist = audioService.getPlaylist();
  if (servicePlaylist != null) {
    Playlist.checkState();
    // Re-indexing is needed only when the service's list is not the activity's current one.
    if (!servicePlaylist.isSameAs(playlist)) {
      // A list with other tracks belongs to some other source; the player keeps it and nothing is
      // handed over.
      if (!servicePlaylist.isSamePlaylist(loaded)) {
        return;
      }
      // Keep the track the service is on as the current one
      int index = servicePlaylist.getCurrentIndex();
      // The service's index is trusted only while its item there equals the service's current
      // item. Otherwise the current item is looked up in `loaded`, first by item and then by uri,
      // e.g. a track at index 3 that moved to index 5 after a reload.
      if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
        // The current item is looked up by item first and by uri second. If neither matches, index
        // stays -1.
        AudioItem current = audioService.getCurrentItem();
        if (current != null) {
          index = loaded.indexOf(current);
          if (index == -1) {
            index = loaded.indexOfUri(current.uri);
          }
        } else {
          index = -1;
        }
      }
      // hasIndex rejects -1 and out-of-range values, so an unknown track leaves loaded's own
      // current index in place.
      if (loaded.hasIndex(index)) {
        loaded.setCurrentIndex(index);
      }
    }
    // Copies the player's state into the list, so saveScrollPosition stores the real state.
    loaded.playerState = audioService.getState();
  }
  // Reached when the player has no list, when the player's list is the same object as playlist, or
  // after re-indexing.
  audioService.setPlaylist(loaded);
  audioService.startIndex = 0;
}

/**
 * Activity type reported to the base class for analytics.
 */
@Override
protected String getActivityTypeForAnalytics() {
  return "Audio";
}

/**
 * Analytics title, read from the localised activity title string.
 */
@Override
protected String getActivityTitleForAnalytics() {
  return getString(R.string.Audio568819_activity_title);
}

// Event name for analytics, "audio_event"
private static String getAnalyticsEvent() {
  return "Audio".toLowerCase() + "_event";
}

/**
 * Obtained in onCreate; every receiver here is registered with this local manager, not with the
 * system.
 */
private LocalBroadcastManager broadcastManager;
/**
 * Each receiver field is non-null only while registered: it is created and registered in onStart
 * and unregistered and cleared in onStop.
 */
private AudioServiceReceiver serviceReceiver;
private PlaylistManagerReceiver playlistReceiver;
private SetRingtoneReceiver ringtoneReceiver;

/**
 * Set when the player connects and cleared only in onDestroy. onServiceDisconnected and onStop
 * leave the reference in place.
 */
private AudioService audioService;
/**
 * Bound in onStart with a START intent, or in playTrack with the play intent when not yet bound.
 */
private ServiceConnection playerConnection = new ServiceConnection() {

  @Override
  public final void onServiceConnected(final ComponentName name, final IBinder service) {
    // The binder holds the service through serviceReference; get() can yield null, which is why
    // audioService is checked below.
    LocalBinder binder = (LocalBinder)service;
    audioService = (AudioService)binder.serviceReference.get();
    serviceBound = true;
    // The controls are redrawn first, so they show the player's state before the lists are
    // compared.
    refreshPlaybackUi();
    // Blink while the service waits with this playlist paused
    if ((audioService != null) && isPlayingCurrentPlaylist()
        && (audioService.getState() == AudioService.PlayerState.Paused)) {
      startBlinking();
    }
    // Check if the playlist has changed
    if ((playlist != null) && (audioService != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // An empty player takes this screen's list without resuming playback on prepare.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setResumeOnPrepare(false);
      } else if (playlist.isSamePlaylist(servicePlaylist)) {
        playlist = servicePlaylist;
        // Same tracks, take over the service's order
        audioService.startIndex = 0;
        audioService.setResumeOnPrepare(false);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // A pending auto-play track from the launching intent wins over a refresh request. Both are
      // cleared once used, so a later reconnect does not start playback again.
      if (autoPlayTrack >= 0) {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        refreshPending = false;
      } else if (refreshPending) {
        playTrack(0);
        refreshPending = false;
      }
    }
    // Redrawn after connecting because getShuffleMode and getRepeatMode can fall back to the
    // player's modes.
    updateModeIndicators();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName name) {
    // Only the flag is cleared; audioService keeps its last reference.
    serviceBound = false;
  }

};

/**
 * Builds share text such as "Song (Artist, Album, Year)". Example: title "Song", no artist, album
 * "LP", year "2001" gives "Song (LP, 2001)". Details are added only when non-empty. Remote items
 * get a space and their path appended. Items with no title use the path alone. A name goes
 * through R.string.listening_to; with none, the result is empty.
 */
private String buildNowPlayingText(final AudioItem item) {
  String name = "";
  if (item != null) {
    String title = item.title;
    if ((title != null) && (title.length() > 0)) {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      if (hasArtist || hasAlbum || hasYear) {
        String details = title + " (";
        if (hasArtist) {
          details += artist;
          if (hasAlbum) {
            details += ", " + album;
          }
          if (hasYear) {
            details += ", " + year;
          }
        } else if (hasAlbum) {
          details += album;
          if (hasYear) {
            details += ", " + year;
          }
        } else if (hasYear) {
          details += year;
        }
        title = details + ")";
      }
      // title is never empty in this branch, so the ternary always puts a space before the uri.
      if (item.hasShareableUri()) {
        name = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        name = title;
      }
    } else {
      String filename = item.uri;
      if ((filename != null) && (filename.length() > 0)) {
        name = item.uri;
      }
    }
  }

  // An item with neither title nor uri gives an empty string. Both share handlers then fall back
  // to the app title.
  return name.length() > 0 ? getString(R.string.listening_to, name) : "";
}

/**
 * Uri of the last live stream whose status page fetch failed. Only this one uri is remembered, and
 * it is kept in the instance state across recreation.
 */
volatile String lastBadHtml;

/**
 * Returns false for null or for the remembered uri. Example: stream A fails, then stream B fails;
 * lastBadHtml is now B, so A is fetched again next time.
 */
private boolean isNewBadHtml(final String uri) {
  if (uri == null || uri.equals(lastBadHtml)) {
    return false;
  }
  return true;
}

/**
 * Menu item that holds the progress action view. It is null until onCreateOptionsMenu runs, and
 * whenever refresh is not offered.
 */
private MenuItem refreshItem;
/**
 * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
 * refreshItem is found.
 */
private boolean startProgressWhenReady;
/**
 * Keeps the refresh item in the menu; it is set when the list comes from an expandable source, and
 * saved in instance state.
 */
private boolean needRefreshAction;
/**
 * Result of Playlist.isExpandable for the track arrays. It controls saving in onStop and reloading
 * in onRestart.
 */
private boolean playlistExpandable;
/**
 * When set, track 0 is played once the player and list are both ready; each use clears it.
 */
private boolean refreshPending;

private void showRefreshAction() {
  // With no menu item yet, the flag defers the spinner, and onCreateOptionsMenu calls back here
  // once the item exists.
  startProgressWhenReady = refreshItem == null;
  if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.action_progress);
  }
}

private void hideRefreshAction() {
  if (refreshItem != null) {
    MenuItemCompat.setActionView(refreshItem, (View) null);
  }
  // Cleared so that a menu built later does not show a spinner for a finished expansion.
  startProgressWhenReady = false;
}

/**
 * Asks the playlist manager to rebuild the list from the track resource arrays and save the
 * result. The expander goes in through setCurrentPlaylist before startService, so it is in place when the
 * intent is handled.
 */
private void expandPlaylist() {
  Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio568819_PlaylistManager.class);
  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  // Must stay identical to the id used in onCreate when building the list directly.
  expander.id = "Audio568819/playlist_" + 5;
  expander.source = Playlist.PlaylistSource.AUTOMATIC;
  expander.shuffleMode = getShuffleMode();
  expander.repeatMode = getRepeatMode();
  expander.activityClassName = getClass().getName();
  Audio568819_PlaylistManager.setCurrentPlaylist(expander.build());
  // The four parallel arrays of files, titles, descriptions and types are passed by resource id.
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568819_track_files);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568819_track_titles);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568819_track_descriptions);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568819_track_types);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568819_playlist.json");
  // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save again.
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
  startService(intent);
  // Shows the spinner now, or defers it until the menu exists.
  showRefreshAction();
}

/**
 * Writes the field playlist to the same file name that loadPlaylist and expandPlaylist use.
 */
private void savePlaylist() {
  Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.action.SAVE", null, this, Audio568819_PlaylistManager.class);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568819_playlist.json");
  // Like expandPlaylist, the list goes in through setCurrentPlaylist before the service is started.
  Audio568819_PlaylistManager.setCurrentPlaylist(playlist);
  startService(intent);
}

// Blinks the current time while playback is paused
private Blinker blinker = new Blinker(new Runnable() {

  @Override
  public final void run() {
    // Each tick flips visibility. With blinkVisible starting false, the first tick hides the time,
    // the next shows it, and so on.
    if (timeCurrentView != null) {
      timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
      blinkVisible = !blinkVisible;
    }
  }

});

/**
 * The Blinker is created with the field, so the null check only guards use before initialisation.
 */
private void startBlinking() {
  if (blinker != null) {
    blinker.start();
  }
}

private void stopBlinking() {
  if (blinker != null) {
    if (timeCurrentView != null) {
      // After stopping, the time view is forced visible, since the last tick may have left it
      // hidden.
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }
}

/**
 * Created when the activity is constructed, on the main thread, so runnables posted to it can
 * touch dialogs and views.
 */
private final Handler handler = new Handler();
/**
 * Polls the player once a second while it plays. It reposts itself on the seek bar and stops on
 * its own when playback stops, the bar is gone, or the player reference is null.
 */
private Runnable progressUpdater = new Runnable() {

  @Override
  public final void run() {
    if (audioService == null) {
      return;
    }
    if (seekBar != null) {
      int position = audioService.getPosition();
      String time = "";
      // -1 means no position; the bar still receives -1, while the text reads 0:00.
      if (position != -1) {
        seekBar.setProgress(position);
        time = TimeFormat.formatMillis(position);
      } else {
        seekBar.setProgress(position);
        time = "0:00";
      }
      setCurrentTimeText(time);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(this, 1000L);
      }
    }
  }

};

private boolean blinkVisible = false;

/**
 * The list shown in the RecyclerView. After onServiceConnected or a reload it may be the very
 * object the player holds, so index changes made here are seen by the player.
 */
private Playlist playlist;
/**
 * Feature switches, all on here. The first four gate the ringtone, notification, alarm and share
 * context items, and shareMenuEnabled gates the toolbar share action.
 */
private boolean alarmEnabled = true;
private boolean notificationEnabled = true;
private boolean ringtoneEnabled = true;
private boolean shareEnabled = true;
private boolean shareMenuEnabled = true;

@Override
public final void onTrackClick(final int position) {
  // Negative positions are ignored, so a click with no adapter position plays nothing.
  if (position < 0) {
    return;
  }
  playTrack(position);
  getAnalyticsEvent();
  getActivityTitleForAnalytics();
}

/**
 * Moves the list's current index, hands the whole list to the player and sends a play intent for
 * position. If the player is not bound yet, the same intent also binds it.
 */
private void playTrack(final int position) {
  if (playlist != null) {
    playlist.setCurrentIndex(position);
  }
  PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
  AudioItem item = null;
  if (playlistAdapter != null) {
    // The item comes from the adapter. If it is null the method stops here, after the list's index
    // has already moved.
    item = (AudioItem)playlistAdapter.getItem(position);
  }
  if (item == null) {
    return;
  }
  // Without a bound player nothing is sent, since the play intent's action and class come from the
  // player object.
  if (audioService == null) {
    return;
  }
  audioService.setPlaylist(playlist);
  audioService.startIndex = 0;
  audioService.setResumeOnPrepare(false);
  Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", position);
  startService(intent);
  // Clearing the cached title view makes the next setTrackTitle look it up again.
  trackTitleView = null;
  // When not bound, onServiceConnected redraws the UI once the bind completes; when bound, it is
  // redrawn now.
  if (!serviceBound) {
    serviceBinding = true;
    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
  } else {
    refreshPlaybackUi();
  }
}

/**
 * A named preferences file for the shuffle and repeat modes, separate from getPreferences, which
 * stores the scroll position and track.
 */
private SharedPreferences getPrefs() {
  return getSharedPreferences("com.mivorio.dev614087.app1008759.AudioActivity", MODE_PRIVATE);
}

/**
 * Defaults to OFF when nothing is stored. A stored name that is not a RepeatMode makes valueOf
 * throw.
 */
private Playlist.RepeatMode loadRepeatMode() {
  SharedPreferences prefs = getPrefs();
  Playlist.RepeatMode repeatMode = null;
  if (prefs != null) {
    repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }
  return repeatMode;
}

private Playlist.ShuffleMode loadShuffleMode() {
  SharedPreferences prefs = getPrefs();
  Playlist.ShuffleMode shuffleMode = null;
  if (prefs != null) {
    shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
  }
  return shuffleMode;
}

/**
 * Preferences always decide while getPrefs returns a file, because loadRepeatMode then never
 * returns null. The list, player and OFF fallbacks apply only when there are no preferences.
 */
private Playlist.RepeatMode getRepeatMode() {
  Playlist.RepeatMode repeatMode = loadRepeatMode();
  if (repeatMode == null) {
    if (playlist != null) {
      repeatMode = playlist.repeatMode;
    } else if (audioService != null) {
      repeatMode = audioService.getRepeatMode();
    } else {
      repeatMode = Playlist.RepeatMode.OFF;
    }
  }
  return repeatMode;
}

/**
 * Same order as getRepeatMode: stored preference, then the list, then the player, then SEQUENTIAL.
 */
private Playlist.ShuffleMode getShuffleMode() {
  Playlist.ShuffleMode shuffleMode = loadShuffleMode();
  if (shuffleMode == null) {
    if (playlist != null) {
      shuffleMode = playlist.shuffleMode;
    } else if (audioService != null) {
      shuffleMode = audioService.getShuffleMode();
    } else {
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
  }
  return shuffleMode;
}

/**
 * Scrolls to the first fully visible row saved by saveScrollPosition, or to the top if nothing was
 * saved.
 */
private void restoreScrollPosition() {
  SharedPreferences prefs = getPreferences(MODE_PRIVATE);
  if (prefs != null) {
    int firstVisiblePosition = prefs.getInt("listIndex", 0); // Default is top
    if (layoutManager != null) {
      layoutManager.scrollToPosition(firstVisiblePosition);
    }
  }
}

/**
 * Called from onPause and before a refresh. It stores the first fully visible row, the list's
 * player state and its current index in the activity's own preferences.
 */
private void saveScrollPosition() {
  if (layoutManager != null) {
    int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
    // NO_POSITION, e.g. when no row is fully visible, is stored as 0, the top.
    if (firstVisiblePosition == RecyclerView.NO_POSITION) {
      // Not found
      firstVisiblePosition = 0; // Default is top
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values are on disk before the activity goes on
        // pausing.
        editor.commit();
      }
    }
  }
}

/**
 * Last text given to setTrackTitle. Comparing it with the no-track string decides when the title
 * may be replaced, and it is saved in the instance state.
 */
private String statusText;

private boolean isPlayingCurrentPlaylist() {
  if (audioService == null) {
    return false;
  }
  if (playlist == null) {
    return false;
  }
  // Compares ids rather than objects, so a reloaded copy, even with its tracks moved, still counts
  // as current.
  return playlist.isSamePlaylist(audioService.getPlaylist());
}

/**
 * SEQUENTIAL draws the shuffle icon in the accent color and SHUFFLE tints the current icon with
 * the primary color. Any other value gets the icon in accent and returns early.
 */
private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
  ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
  if (indicator != null) {
    int tintColor;
    switch (shuffleMode) {
      case SEQUENTIAL:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tintColor = accentColor;
        break;
      case SHUFFLE:
        tintColor = primaryColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }
}

/**
 * OFF uses the repeat icon in accent, ONE_TRACK the repeat-one icon in primary, and ALL_TRACKS the
 * repeat icon in primary. A set mode is thus shown by the primary tint.
 */
private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
  ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
  if (indicator != null) {
    int tintColor;
    switch (repeatMode) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tintColor = accentColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tintColor = primaryColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
        tintColor = primaryColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
  }
}

/**
 * Reads both modes through the getters, so the indicators show the preference values whenever a
 * preferences file exists.
 */
private void updateModeIndicators() {
  updateShuffleIndicator(getShuffleMode());
  updateRepeatIndicator(getRepeatMode());
}

/**
 * Applies the mode to this list and to the player's list, stores it under PLAYLIST_MODE and shows
 * message if it is non-empty. Turning shuffle off only changes the mode; the shuffled order is not
 * undone here.
 */
private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
  if (playlist != null) {
    playlist.shuffleMode = shuffleMode;
    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
      playlist.shuffle();
    }
  }
  Playlist servicePlaylist = null;
  if (audioService != null) {
    servicePlaylist = audioService.getPlaylist();
  }
  if (servicePlaylist != null) {
    servicePlaylist.shuffleMode = shuffleMode;
    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
      if (playlist != null) {
        // A player list that shares tracks with this one is not shuffled a second time, e.g. when
        // both fields hold the same object that was just shuffled above.
        if (!servicePlaylist.sharesTracksWith(playlist)) {
          servicePlaylist.shuffle();
        }
      } else {
        servicePlaylist.shuffle();
      }
    }
  }
  updateShuffleIndicator(shuffleMode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      // PLAYLIST_MODE is the key loadShuffleMode reads.
      editor.putString("PLAYLIST_MODE", shuffleMode.name());
      editor.commit();
    }
  }
  if ((message != null) && (message.length() > 0)) {
    showToast(message);
  }
}

/**
 * Unlike shuffle, the player is told through its own setRepeatMode rather than through its list.
 * The mode is then copied to this list, drawn and stored under REPEAT_MODE.
 */
private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
  if (audioService != null) {
    audioService.setRepeatMode(repeatMode);
  }
  if (playlist != null) {
    playlist.repeatMode = repeatMode;
  }
  updateRepeatIndicator(repeatMode);
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString("REPEAT_MODE", repeatMode.name());
      editor.commit();
    }
  }
  if ((message != null) && (message.length() > 0)) {
    showToast(message);
  }
}

/**
 * Started on each cache service connect; cancelled and cleared in onStop.
 */
private CacheSyncTask cacheTask;

/**
 * Both are created in onCreate and used directly by many handlers without null checks.
 */
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

@Override
public void onSaveInstanceState(final Bundle outState) {
  super.onSaveInstanceState(outState);
  // A track info request in progress is parcelled. In onCreate its presence forces a fresh
  // playlist load with maximum age 0.
  if (pendingItem != null) {
    outState.putParcelable("GettingTrackInfo", pendingItem);
  }
  outState.putString("LastBad7Html", lastBadHtml); // Might be null - benign
  outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
  if (showingTrackInfo && (trackInfoView != null)) {
    View scrollView = trackInfoView.findViewById(R.id.scrollview);
    if (scrollView != null) {
      // The scroll offset is read now so onPrepareDialog can restore it after the dialog is laid
      // out again.
      trackInfoScrollY = scrollView.getScrollY();
      outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    }
  }
  outState.putString("TrackInfoTitle", trackInfoTitle);
  outState.putString("TrackInfoAlbum", trackInfoAlbum);
  outState.putString("TrackInfoArtist", trackInfoArtist);
  outState.putString("TrackInfoYear", trackInfoYear);
  outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
  outState.putString("TrackInfoDescription", trackInfoDescription);
  outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
  outState.putBoolean("NeedRefreshAction", needRefreshAction);
  outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
  outState.putString("StatusText", statusText);
}

/**
 * {@inheritDoc}
 */
@Override
protected void onRestoreInstanceState(final Bundle savedInstanceState) {
  super.onRestoreInstanceState(savedInstanceState);
}

/**
 * The seek bar is looked up only if the field was cleared, e.g. by onStop.
 */
private void resetProgressDisplay() {
  if (seekBar == null) {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
  }
  if (seekBar != null) {
    seekBar.setProgress(0);
  }
  setCurrentTimeText("0:00");
}

/**
 * Views looked up lazily and cached; onStop and playTrack clear some of them to force a fresh
 * lookup.
 */
private TextView trackTitleView;
private TextView timeCurrentView;
private TextView timeTotalView;

/**
 * statusText is updated even when no title view exists yet, so the text survives until it can be
 * shown or saved.
 */
private void setTrackTitle(final String title) {
  statusText = title;
  if (trackTitleView == null) {
    trackTitleView = (TextView)findViewById(R.id.track_title);
  }
  if (trackTitleView != null) {
    trackTitleView.setText(title);
  }
}

private void setCurrentTimeText(final String time) {
  if (timeCurrentView == null) {
    timeCurrentView = (TextView)findViewById(R.id.time_current);
  }
  if (timeCurrentView != null) {
    timeCurrentView.setText(time);
  }
}

private void setTotalTimeText(final String time) {
  if (timeTotalView == null) {
    timeTotalView = (TextView)findViewById(R.id.time_total);
  }
  if (timeTotalView != null) {
    timeTotalView.setText(time);
  }
}

/**
 * Shows exactly one of the play and pause buttons.
 */
private void updatePlayControls(final boolean playing) {
  // Pause is only shown while this playlist is playing
  boolean showPause = playing && isPlayingCurrentPlaylist();
  if (playButton == null) {
    playButton = (ImageButton)findViewById(R.id.play);
  }
  if (playButton != null) {
    playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
  }
  if (pauseButton == null) {
    pauseButton = (ImageButton)findViewById(R.id.pause);
  }
  if (pauseButton != null) {
    pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }
}

/**
 * Redraws the control bar from the player. Without a player on this list, it disables the bar,
 * zeroes the times, shows no-track and redraws the rows. Otherwise it sets the bar's range and
 * position, both times and, if needed, the title, starts the progress poller while playing and
 * attaches the seek listener.
 */
private void refreshPlaybackUi() {
  // Looked up every time, since onStop clears the field.
  seekBar = (SeekBar)findViewById(R.id.seekbar);
  if (seekBar != null) {
    if ((audioService == null) || !isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayControls(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when there is no title view yet or it shows nothing or
        // no-track, so an error message or other text stays.
        if (((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String time = "";
        if (position != -1) {
          seekBar.setProgress(position);
          time = TimeFormat.formatMillis(position);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTimeText(time);
        int duration = audioService.getDuration();
        time = "";
        // A duration of -1 means unknown and shows 0:00, e.g. for a live stream.
        if (duration != -1) {
          time = TimeFormat.formatMillis(duration);
        } else {
          time = "0:00";
        }
        setTotalTimeText(time);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener on each redraw. Drags seek the player only while it plays this list, but
      // the time text follows the thumb either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormat.formatMillis(progress));
          }
        }

      });
      // The buttons follow the player's own playing flag, limited by updatePlayControls to this
      // list.
      updatePlayControls(audioService.isPlaying());
    }
  }
}

/**
 * Checks, in order, the external storage, the selected item, the stream type and telephony, and
 * each failure shows its own toast. It then starts SetRingtoneService with the item, the list's
 * folder and the RingtoneManager type.
 */
private void setAsRingtone(final int position, final int type) {
  if (!isExternalStorageMounted()) {
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    return;
  }
  AudioItem item = null;
  if (playlist != null) {
    if (playlist.hasIndex(position)) {
      item = playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
  } else {
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    return;
  }
  if (item.type.isLiveStream()) {
    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    return;
  }
  // Only the ringtone type needs a phone; notification and alarm sounds are allowed without one.
  if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    return;
  }
  Intent intent = new Intent(this, SetRingtoneService.class);
  intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_ITEM", item);
  intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  intent.putExtra("com.mivorio.dev614087.app1008759.SetRingtoneService.RINGTONE_TYPE", type);
  startService(intent);
}

/**
 * The pending ringtone request, kept across the permission dialogs and the settings screen; -1
 * means none. requestType uses the context group codes 1, 2 and 3, which also serve as permission
 * request codes.
 */
private int requestType = -1;
private int requestTrack = -1;

/**
 * Records the request first. Without WRITE_EXTERNAL_STORAGE it asks for it, showing an explanation
 * first if the system suggests one, and returns, leaving the rest to onRequestPermissionsResult.
 * With the permission held, 1, 2 and 3 map to ringtone, notification and alarm, and the request is
 * cleared.
 */
private void requestStoragePermission(final int type, final int position) {
  requestType = type;
  requestTrack = position;
  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      String message = getString(R.string.file_save_permission_request);
      showPermissionDialog(message, new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              // The request code is the type, so onRequestPermissionsResult knows which sound to
              // set.
              ActivityCompat.requestPermissions(Audio568819.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default: {
              requestType = -1;
              requestTrack = -1;
              break;
            }
          }
        }
        
      }, new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(final DialogInterface dialog) {
          requestType = -1;
          requestTrack = -1;
        }
        
      });
    } else {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
    }
    return;
  }
  // Other type values do nothing but still clear the pending request.
  switch (type) {
    case 1: setAsRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
    case 2: setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
    case 3: setAsRingtone(position, RingtoneManager.TYPE_ALARM); break;
    default: break;
  }
  requestType = -1;
  requestTrack = -1;
}

@Override
public boolean onContextItemSelected(final MenuItem item) {
  // The item id is the track position and the group id is the action, as set by menu.add in
  // onCreateTrackContextMenu; -1 belongs to some other menu.
  int position = item.getItemId();
  if (position == -1) {
    return super.onContextItemSelected(item);
  }
  switch (item.getGroupId()) {
    case 1: {
      if (ringtoneEnabled) {
        // Write-settings permission is handled first. Once it is granted, onActivityResult
        // continues with the storage permission for the same type and position.
        if (canWriteSettings()) {
          requestStoragePermission(1, position);
        } else {
          requestWriteSettingsPermission(1, position);
        }
      }
      break;
    }
    case 2: {
      if (notificationEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(2, position);
        } else {
          requestWriteSettingsPermission(2, position);
        }
      }
      break;
    }
    case 3: {
      if (alarmEnabled) {
        if (canWriteSettings()) {
          requestStoragePermission(3, position);
        } else {
          requestWriteSettingsPermission(3, position);
        }
      }
      break;
    }
    case 4: {
      if (shareEnabled) {
        AudioItem audioItem = null;
        Intent intent = null;
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // An empty text, from an item with neither title nor uri, falls back to the app title
            // below.
            String shareText = buildNowPlayingText(audioItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, AdTypeResolver.getTitle(this, titleResId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
          startActivity(intent);
        }
      }
      break;
    }
    case 6: {
      // Show track info
      AudioItem audioItem = null;
      if (playlist != null) {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          // pendingItem is read by onPrepareDialog, which starts the fetch for this track while
          // the progress dialog is shown.
          pendingItem = audioItem;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
      break;
    }
    case 11: {
      // Download and play
      AudioItem audioItem = null;
      if (playlist != null) {
        audioItem = playlist.getItem(position);
        // Only items that are cacheable and not live streams can be downloaded.
        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          // Fresh request codes keep each PendingIntent distinct. With flags 0, an equal intent
          // with the same code would return the earlier PendingIntent with its old extras.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev614087.app1008759.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_MANAGER_PREFIX", Audio568819_PlaylistManager.getNamePrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.TITLE", title);
          }
          Intent loadIntent = Audio568819_PlaylistManager.createLoadIntent(this, "Audio568819_playlist.json");
          playIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          // The play intent for this position and list is wrapped as the download's autoplay
          // intent.
          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (autoPlayIntent != null) {
            // A bound cache service is called directly; otherwise the same request goes as a
            // DOWNLOAD intent to AudioCacheService.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
            } else {
              Intent cacheIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(cacheIntent);
            }
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
          } else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    }
    case 12: {
      // Download only
      AudioItem audioItem = null;
      if (playlist != null) {
        audioItem = playlist.getItem(position);
        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri);
          } else {
            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
      }
      break;
    }
    case 13: {
      // Stop download
      AudioItem audioItem = null;
      if (playlist != null) {
        // Stopping a download needs the bound cache service; when unbound nothing happens.
        if (audioCacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
      }
      break;
    }
    case 14:
    case 15: {
      // Play
      playTrack(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;
    }
    case 16: {
      // Pause
      if ((audioService != null) && (playlist != null)
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        // Pause and stop act only when the player holds this list and this row is its current
        // track.
        audioService.startIndex = 0;
        audioService.setResumeOnPrepare(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case 17: {
      // Stop
      if ((audioService != null) && (playlist != null)
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.startIndex = 0;
        audioService.setResumeOnPrepare(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    case 18: {
      // Restart
      boolean reset = false;
      if ((audioService != null) && (playlist != null)) {
        // For the row being played, the player also seeks to 0. For any other row only the stored
        // progress is reset, which needs the cache service.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startIndex = 0;
          audioService.setResumeOnPrepare(false);
          audioService.seekTo(0);
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
          }
          reset = true;
        } else {
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            reset = true;
          }
        }
        if (reset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    }
    case 19: {
      // Delete
      AudioItem audioItem = null;
      if ((playlist != null)) {
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
          // Deleting works bound or unbound, through a direct call or a DELETE intent.
          if (audioCacheService == null) {
            Intent cacheIntent = new Intent("com.mivorio.dev614087.app1008759.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev614087.app1008759.extra.FROM_URI", audioItem.uri);
            startService(cacheIntent);
          } else {
            audioCacheService.deleteDownload(audioItem.uri);
          }
        }
      }
      break;
    }
    default: {
      return super.onContextItemSelected(item);
    }
  }
  return true;
}

/**
 * Adds items with the row position as item id and the action code as group id, which
 * onContextItemSelected decodes. Positions outside the list add nothing.
 */
@Override
public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
  if ((playlist == null) || !playlist.hasIndex(position)) {
    return;
  }
  AudioItem item = playlist.getItem(position);
  if (item != null) {
    menu.setHeaderTitle(item.title);
    // Track info is offered only when the row has an item. Without one, the header falls back to a
    // generic title.
    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
  } else {
    menu.setHeaderTitle(R.string.audio_context_menu_title);
  }
  // The ringtone item is hidden on devices without telephony, matching the check in setAsRingtone.
  if (ringtoneEnabled && hasTelephony()) {
    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
  }
  if (notificationEnabled) {
    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
  }
  if (alarmEnabled) {
    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
  }
  if (shareEnabled) {
    menu.add(4, position, 0, R.string.audio_context_menu_share);
  }
}

/**
 * Maps a RingtoneManager type to its display name, used in the storage and live-stream toasts.
 */
private String getRingtoneTypeName(final int type) {
  int resId = 0;
  switch (type) {
    case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
    case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
    case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
    // Any value other than the three RingtoneManager types throws.
    default: throw new IllegalArgumentException("Invalid type: " + type);
  }
  return getString(resId);
}

/**
 * Records the request and always shows the explanation. OK opens the system write-settings screen
 * for this package, and the answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS.
 * Cancel or dismiss clears the request.
 */
private void requestWriteSettingsPermission(final int type, final int position) {
  requestType = type;
  requestTrack = position;
  showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev614087.app1008759"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
          break;
        }
        case DialogInterface.BUTTON_NEGATIVE:
        default: {
          requestType = -1;
          requestTrack = -1;
          break;
        }
      }
    }
    
  }, new DialogInterface.OnCancelListener() {

    @Override
    public final void onCancel(final DialogInterface dialog) {
      requestType = -1;
      requestTrack = -1;
    }
    
  });
}

private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setMessage(message);
  builder.setPositiveButton(android.R.string.ok, listener);
  // Both buttons share one listener, which tells them apart by the which argument.
  builder.setNegativeButton(android.R.string.cancel, listener);
  builder.setOnCancelListener(cancelListener);
  builder.create().show();
}

/**
 * Codes 1 to 3 are the types sent by requestStoragePermission. An empty result array counts as
 * denied. The pending request is cleared afterwards in every case, including codes passed on to
 * super.
 */
@Override
public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
  switch (requestCode) {
    case 1: {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(requestTrack, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    }
    case 2: {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    }
    case 3: {
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(requestTrack, RingtoneManager.TYPE_ALARM);
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
  requestType = -1;
  requestTrack = -1;
}

/**
 * Settings.System.canWrite exists from API 23; before that, the permission is granted at install,
 * so true is returned.
 */
private boolean canWriteSettings() {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    return Settings.System.canWrite(this);
  }
  return true;
}

private boolean hasTelephony() {
  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
  // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
  return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

private static boolean isExternalStorageMounted() {
  return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
}

/**
 * Back from the write-settings screen: with the permission now granted and a request pending, the
 * storage step runs next. Without it, the request is dropped.
 */
@Override
public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
  if (requestCode == REQUEST_WRITE_SETTINGS) {
    if (canWriteSettings()) {
      if ((requestType != -1) && (requestTrack != -1)) {
        // Re-attempt now we have permission
        requestStoragePermission(requestType, requestTrack);
      }
    } else {
      requestType = -1;
      requestTrack = -1;
    }
  }
  super.onActivityResult(requestCode, resultCode, data);
}

/**
 * Track to play once both the list and the player are ready, taken from the AutoPlayTrack extra of
 * the launching intent; -1 means none.
 */
private int autoPlayTrack = -1;

/**
 * Binds the player with a START intent and the cache service, registers the three receivers, and
 * redraws the controls. serviceBinding stops a second bind while the first is still pending.
 */
@Override
public void onStart() {
  super.onStart();
  playerType = PodcastPreferences.getStreamType(this);
  if (!serviceBound && !serviceBinding) {
    serviceBinding = true;
    Intent startIntent = new Intent("com.mivorio.dev614087.app1008759.audio.action.START", null, this, AudioService.class);
    startIntent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
  }
  if (!cacheBound) {
    // Bound on each start while unbound; its connection starts a CacheSyncTask.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }
  // Each receiver is registered at most once, since onStop clears the field on unregistering.
  if (serviceReceiver == null) {
    IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.broadcast.STATE_CHANGED");
    filter.addAction("com.mivorio.dev614087.app1008759.broadcast.NOW_PLAYING_TEXT_CHANGED");
    filter.addAction("com.mivorio.dev614087.app1008759.broadcast.POSITION_CHANGED");
    filter.addAction("com.mivorio.dev614087.app1008759.broadcast.TRACK_CHANGED");
    filter.addAction("com.mivorio.dev614087.app1008759.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    serviceReceiver = new AudioServiceReceiver();
    if (serviceReceiver != null) {
      broadcastManager.registerReceiver(serviceReceiver, filter);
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
  if (playlistReceiver == null) {
    IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_LOADED");
    filter.addAction("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_SAVED");
    filter.addAction("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    filter.addAction("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.broadcast.ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    playlistReceiver = new PlaylistManagerReceiver();
    if (playlistReceiver != null) {
      broadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }
  refreshPlaybackUi();
}

/**
 * Reverses onStart. It saves an expandable list unless the manager is already saving or expanding,
 * cancels the cache sync, unbinds both services, unregisters the receivers and drops the cached
 * title and seek bar views.
 */
@Override
public void onStop() {
  super.onStop();
  if (playlistExpandable && !Audio568819_PlaylistManager.isSavingOrExpanding(this)) {
    savePlaylist();
  }
  if (cacheTask != null) {
    cacheTask.cancel(true);
    cacheTask = null;
  }
  // Unbinds even while the bind is still pending, since bindService was already called for it.
  if (serviceBound || serviceBinding) {
    unbindService(playerConnection);
    serviceBound = false;
    serviceBinding = false;
  }
  if (cacheBound) {
    unbindService(cacheConnection);
    cacheBound = false;
  }
  if (serviceReceiver != null) {
    broadcastManager.unregisterReceiver(serviceReceiver);
    serviceReceiver = null;
  }
  if (ringtoneReceiver != null) {
    broadcastManager.unregisterReceiver(ringtoneReceiver);
    ringtoneReceiver = null;
  }
  if (playlistReceiver != null) {
    broadcastManager.unregisterReceiver(playlistReceiver);
    playlistReceiver = null;
  }
  trackTitleView = null;
  seekBar = null;
  hideRefreshAction();
}

/**
 * Returning to an expandable list: EXPANDED status starts a fresh expansion, and SAVED loads the
 * file if it is at most 86400000 ms old, 24 × 60 × 60 × 1000, one day.
 */
@Override
protected void onRestart() {
  super.onRestart();
  if (playlistExpandable) {
    AdLoader.reset();
    PlaylistStatus status = Audio568819_PlaylistManager.getPlaylistStatus(this);
    if (status == PlaylistStatus.EXPANDED) {
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED) {
      loadPlaylist(86400000L);
    }
  }
}

private SeekBar seekBar;
private ImageButton playButton;
private ImageButton pauseButton;
/**
 * Resource id of the app title used as the share fallback; -1 until onCreate resolves it.
 */
int titleResId = -1;
private AudioStreamType playerType = AudioStreamType.STREAM;

@Override
public void onClick(final View v) {
  if (v == null) {
    return;
  }
  int id = v.getId();
  if (id == R.id.play) {
    if (audioService == null) {
      return;
    }
    // The play button hands over the whole list and plays its current index, or 0 when there is no
    // list.
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev614087.app1008759.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    intent.putExtra("com.mivorio.dev614087.app1008759.extra.PLAYER_TYPE", 0);
    startService(intent);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    return;
  } else if (id == R.id.pause) {
    if (audioService == null) {
      return;
    }
    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    startService(intent);
    return;
  } else if (id == R.id.stop) {
    if (audioService == null) {
      return;
    }
    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    startService(intent);
    return;
  } else if (id == R.id.prev) {
    // Previous and next go to the player only while it plays this list; otherwise they just move
    // this list's index and redraw the rows.
    if (isPlayingCurrentPlaylist()) {
      Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
      startService(intent);
    } else {
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  } else if (id == R.id.next) {
    if (isPlayingCurrentPlaylist()) {
      Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
      startService(intent);
    } else {
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  } else if (id == R.id.indicator_shuffle) {
    // Toggles between the two shuffle modes, and the toast tells which one is now on.
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    } else {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
  } else if (id == R.id.indicator_repeat) {
    // Cycle through no, current, all
    Playlist.RepeatMode repeatMode = getRepeatMode();
    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
    switch (repeatMode) {
      case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
      case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
      case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
      default: break;
    }
  }
}

/**
 * serviceBound runs from connect until disconnect or onStop. serviceBinding runs from bindService
 * until onStop and is not cleared on connect.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
private PendingServiceTask cacheDownloader;
private AudioCacheService audioCacheService;
private boolean cacheBound;
private int rotation = -1;
private int toolbarColor;

/**
 * Bound in onStart whenever cacheBound is false.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {

  @Override
  public final void onServiceConnected(final ComponentName name, final IBinder service) {
    LocalBinder binder = (LocalBinder)service;
    audioCacheService = (AudioCacheService)binder.serviceReference.get();
    cacheBound = true;
    // The shared index file is merged before this screen's own cache file is set.
    audioCacheService.requestMerge("audio_cache.dat");
    audioCacheService.useCacheFile("Audio568819_cache.dat");
    // Each connect starts a new sync, with the activity set before execute since doInBackground
    // reads it right away.
    cacheTask = new CacheSyncTask();
    cacheTask.activity = Audio568819.this;
    cacheTask.execute();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName name) {
    cacheBound = false;
    cacheDownloader = null;
  }
  
};

@Override
public void onResume() {
  super.onResume();
}

@Override
public void onPause() {
  super.onPause();
  // Saved on every pause, so the row and track survive rotation and process death.
  saveScrollPosition();
  retainingInstance = false;
}

private boolean retainingInstance;

@Override
public Object onRetainCustomNonConfigurationInstance() {
  retainingInstance = true;
  return super.onRetainCustomNonConfigurationInstance();
}

/**
 * Cancels any track info fetch and drops the player reference. Bindings and receivers were already
 * released in onStop.
 */
@Override
public void onDestroy() {
  if (loadTask != null) {
    loadTask.cancel(true);
    loadTask = null;
  }
  pendingItem = null;
  audioService = null;
  super.onDestroy();
}

@Override
protected void setContentView() {
  setContentView(R.layout.audio_main);
}

/**
 * Sets up the local broadcast manager, inflates the control bar into its stub, wires the buttons
 * and the list, restores saved state, then loads, expands or builds the playlist depending on the
 * manager's state and the track arrays. Ads, display rotation and theme colors come last.
 */
@Override
public void onCreate(final Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  broadcastManager = LocalBroadcastManager.getInstance(this);
  setToolbarTitle(R.string.Audio568819_activity_title);
  // Inflates the control layout into the stub. setInflatedId(NO_ID) keeps the inflated layout's
  // own id.
  ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
  if (controlsStub != null) {
    controlsStub.setLayoutResource(R.layout.music_controls);
    controlsStub.setInflatedId(View.NO_ID);
    View view = controlsStub.inflate();
    if (view == null) {
      controlsStub.setVisibility(View.GONE);
    }
  }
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
  ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
  if (imageButton != null) {
    imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton)findViewById(R.id.next);
  if (imageButton != null) {
    imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
  if (imageButton != null) {
    imageButton.setOnClickListener(this);
  }
  imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
  if (imageButton != null) {
    imageButton.setOnClickListener(this);
  }
  recyclerView = (RecyclerView)findViewById(R.id.recycler);
  recyclerView.setHasFixedSize(true);
  layoutManager = new LinearLayoutManager(this);
  recyclerView.setLayoutManager(layoutManager);
  if (titleResId == -1) {
    titleResId = AdTypeResolver.getTitleResId(this);
  }
  // Set when a track info request is restored, so the list is reloaded from its source instead of
  // a cached file.
  boolean disallowCachedJson = false;
  if (savedInstanceState != null) {
    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    lastBadHtml = savedInstanceState.getString("LastBad7Html");
    pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    if (pendingItem != null) {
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
    if (statusText != null) {
      setTrackTitle(statusText);
    }
    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
  }
  Intent intent = getIntent();
  if (intent != null) {
    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    intent.getBooleanExtra("fromNotification", false);
  }
  refreshPending = false;
  // When the manager is idle, an expandable list is loaded from the saved file, and a plain list
  // is built straight from the resource arrays.
  if (!Audio568819_PlaylistManager.isLoadingOrExpanding(this)) {
    playlistExpandable = Playlist.isExpandable(this, R.array.Audio568819_track_types, R.array.Audio568819_track_files);
    if (playlistExpandable) {
      needRefreshAction = true;
      // A maximum age of 0 forces a reload when track info was showing or pending; otherwise a
      // file up to one day old is accepted, 86400000 ms.
      long maxAgeMillisecs = showingTrackInfo || disallowCachedJson ? 0L : 86400000L;
      loadPlaylist(maxAgeMillisecs);
    } else {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio568819/playlist_" + 5;
      expander = expander.withResources(this, R.array.Audio568819_track_files, R.array.Audio568819_track_titles, R.array.Audio568819_track_descriptions, R.array.Audio568819_track_types);
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.activityClassName = getClass().getName();
      playlist = expander.build();
      refreshAdapter();
    }
  } else {
    // While the manager is busy, the flags are computed only on a fresh start, since a restored
    // state already carries them.
    if (savedInstanceState == null) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio568819_track_types, R.array.Audio568819_track_files);
      needRefreshAction = playlistExpandable;
    }
    // An expansion already in progress shows the spinner now, or once the menu exists.
    if (Audio568819_PlaylistManager.isExpanding(this)) {
      showRefreshAction();
    }
  }
  setVolumeControlStream(AudioManager.STREAM_MUSIC);
  LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
  AdLoader.loadBanner(this, contentAdLayout, AdPlacement.Area.CONTENT);
  Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
  if (display != null) {
    rotation = display.getRotation();
  }
  // -1 tells applyThemeColors to take its colors from the toolbar theme.
  applyThemeColors(-1);
}

/**
 * Asks the manager to load the saved file if it is no older than maxAgeMillisecs. The answer
 * arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
 */
private void loadPlaylist(final long maxAgeMillisecs) {
  Intent intent = new Intent("com.mivorio.dev614087.app1008759.Audio568819.PlaylistManager.action.LOAD", null, this, Audio568819_PlaylistManager.class);
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME", "Audio568819_playlist.json");
  intent.putExtra("com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
  startService(intent);
}

/**
 * Creates or updates the adapter and restores the scroll position. With a bound player, it then
 * handles a pending auto-play or refresh request.
 */
private void refreshAdapter() {
  if (recyclerView == null) {
    return;
  }
  if (recyclerView.getAdapter() == null) {
    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568819));
  } else {
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setPlaylist(playlist);
    }
  }
  restoreScrollPosition();
  if (playlist != null) {
    if (audioService == null) {
      return;
    }
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      // Playback starts only if the player is stopped, or paused on another list, so current
      // playback is never interrupted. Example: paused on this same list keeps the pause, but the
      // request is still cleared.
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
      refreshPending = false;
    } else if (refreshPending) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
        playTrack(0);
      }
      refreshPending = false;
    }
  }
}

@Override
public String[] getParentClassNamesArray() {
  return getResources().getStringArray(R.array.activity_000_classes);
}

/**
 * Reachability is decided by the shared helper for the "material" style.
 */
@Override
protected boolean isParentReachable() {
  return themeHelper.canReachParent(this, "material");
}

@Override
protected boolean isDetailActivity() {
  return false;
}

@Override
protected boolean isToolbarEnabled() {
  return true;
}

@Override
protected boolean getHandleCustomWindowColor() {
  return false;
}

@Override
protected void onUserLeaveHint() {
}

@Override
public void onBackPressed() {
  super.onBackPressed();
  return;
}

@Override
public void onDelayedAdLoad() {
  super.onDelayedAdLoad();
  LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
  AdLoader.loadBanner(this, contentAdLayout, AdPlacement.Area.CONTENT);
}

/**
 * The share action is always shown in the toolbar when enabled. Refresh is kept only when
 * needRefreshAction is set, and a spinner request made before the menu existed is applied now.
 */
@Override
public boolean onCreateOptionsMenu(final Menu menu) {
  MenuInflater inflater = getMenuInflater();
  inflater.inflate(R.menu.audio_list_options_menu, menu);
  if (shareMenuEnabled) {
    MenuItem shareItem = menu.findItem(R.id.share);
    if (shareItem != null) {
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      int shareIconResId = R.drawable.ic_share_black_24dp;
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(shareIconResId);
      }
    }
  } else {
    menu.removeItem(R.id.share);
  }
  if (needRefreshAction) {
    refreshItem = menu.findItem(R.id.refresh);
    if (startProgressWhenReady) {
      showRefreshAction();
    }
  } else {
    refreshItem = null;
    menu.removeItem(R.id.refresh);
  }
  // Handed to the base class with the inflater, which completes the menu.
  return super.onCreateOptionsMenu(inflater, menu, false);
}

/**
 * Ids for the managed dialogs: GET shows progress while a fetch runs, and SHOW displays the
 * result.
 */
private static final int DIALOG_SHOW_TRACK_INFO = 2;
private static final int DIALOG_GET_TRACK_INFO = 3;

@Override
protected Dialog onCreateDialog(final int id) {
  switch (id) {
    case DIALOG_GET_TRACK_INFO: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(final DialogInterface dialog) {
          // Cancelling clears state only while a fetch task exists; the dialog itself closes
          // either way.
          if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GET_TRACK_INFO);
          }
        }

      });
      return progressDialog;
    }
    case DIALOG_SHOW_TRACK_INFO: {
      // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
      // can read its scroll position.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            showingTrackInfo = false;
          }
          
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(final DialogInterface dialog) {
            showingTrackInfo = false;
          }
          
        })
        .create();
    }
    default: {
      return super.onCreateDialog(id);
    }
  }
}

/**
 * Text of the info dialog, set by showTrackInfo and saved across recreation; an empty value hides
 * that row.
 */
private View trackInfoView;
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
boolean showingTrackInfo;
int trackInfoScrollY;

/**
 * For GET, starts the fetch for pendingItem: a status page for a live stream not known to fail, an
 * asset descriptor for a bundled file, or a fetch by uri otherwise. For SHOW, fills each row and
 * hides rows whose text is empty.
 */
@Override
protected void onPrepareDialog(final int id, final Dialog dialog) {
  super.onPrepareDialog(id, dialog);
  switch (id) {
    case DIALOG_GET_TRACK_INFO: {
      if (pendingItem != null) {
        final AudioItem pending = pendingItem;
        if (pending.type.isLiveStream()) {
          if (isNewBadHtml(pending.uri)) {
            this.pendingItem = pending;
            HtmlFetchCallback callback = new HtmlFetchCallback(pending);
            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
            loadTask = htmlFetchTask;
            htmlFetchTask.execute(new String[] { pending.uri });
          } else {
            // A stream whose status page failed last time goes straight to the info dialog with an
            // empty result.
            showTrackInfo(pending, MediaResult.empty());
          }
        } else {
          this.pendingItem = pending;
          TrackInfoCallback callback = new TrackInfoCallback(pending);
          if (pending.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            loadTask = assetInfoTask;
            try {
              String filename = pending.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Bundled files live under the list's folder when one is set, e.g. folder "music"
              // and uri "a.mp3" open "music/a.mp3".
              if ((folder != null) && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
            } catch (IOException e) {
              e.printStackTrace();
              loadTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(pending));
              }
            }
          } else {
            TrackInfoFetchTask trackInfoFetchTask = new TrackInfoFetchTask(callback);
            loadTask = trackInfoFetchTask;
            trackInfoFetchTask.execute(new String[] { pending.uri });
          }
        }
      } else {
        // Without a pending item there is nothing to fetch, so the progress dialog is simply
        // closed.
        if (handler != null) {
          handler.post(new TrackInfoNoItemRunnable());
        }
      }
      break;
    }
    case DIALOG_SHOW_TRACK_INFO: {
      // Rows are filled only while showingTrackInfo is set; OK and cancel clear it.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (trackTitle != null) {
          trackTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle  : getString(R.string.track_has_no_title));
        }
        View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View trackArtistView = trackInfoView.findViewById(R.id.artist_line);
        TextView trackArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (trackArtistHeading != null) {
            trackArtistHeading.setVisibility(View.VISIBLE);
          }
          if (trackArtistView != null) {
            trackArtistView.setVisibility(View.VISIBLE);
          }
          if (trackArtist != null) {
            trackArtist.setText(trackInfoArtist);
            trackArtist.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackArtistHeading != null) {
            trackArtistHeading.setVisibility(View.GONE);
          }
          if (trackArtistView != null) {
            trackArtistView.setVisibility(View.GONE);
          }
          if (trackArtist != null) {
            trackArtist.setVisibility(View.GONE);
          }
        }
        View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View trackAlbumView = trackInfoView.findViewById(R.id.album_line);
        TextView trackAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (trackAlbumHeading != null) {
            trackAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (trackAlbumView != null) {
            trackAlbumView.setVisibility(View.VISIBLE);
          }
          if (trackAlbum != null) {
            trackAlbum.setText(trackInfoAlbum);
            trackAlbum.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackAlbumHeading != null) {
            trackAlbumHeading.setVisibility(View.GONE);
          }
          if (trackAlbumView != null) {
            trackAlbumView.setVisibility(View.GONE);
          }
          if (trackAlbum != null) {
            trackAlbum.setVisibility(View.GONE);
          }
        }
        View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View trackYearView = trackInfoView.findViewById(R.id.year_line);
        TextView trackYear = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (trackYearHeading != null) {
            trackYearHeading.setVisibility(View.VISIBLE);
          }
          if (trackYearView != null) {
            trackYearView.setVisibility(View.VISIBLE);
          }
          if (trackYear != null) {
            trackYear.setText(trackInfoYear);
            trackYear.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackYearHeading != null) {
            trackYearHeading.setVisibility(View.GONE);
          }
          if (trackYearView != null) {
            trackYearView.setVisibility(View.GONE);
          }
          if (trackYear != null) {
            trackYear.setVisibility(View.GONE);
          }
        }
        View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View trackShoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView trackShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (trackShoutcastHeading != null) {
            trackShoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (trackShoutcastView != null) {
            trackShoutcastView.setVisibility(View.VISIBLE);
          }
          if (trackShoutcast != null) {
            trackShoutcast.setText(trackInfoShoutcast);
            trackShoutcast.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackShoutcastHeading != null) {
            trackShoutcastHeading.setVisibility(View.GONE);
          }
          if (trackShoutcastView != null) {
            trackShoutcastView.setVisibility(View.GONE);
          }
          if (trackShoutcast != null) {
            trackShoutcast.setVisibility(View.GONE);
          }
        }
        View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View trackDescriptionView = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (trackDescriptionHeading != null) {
            trackDescriptionHeading.setVisibility(View.VISIBLE);
          }
          if (trackDescriptionView != null) {
            trackDescriptionView.setVisibility(View.VISIBLE);
          }
          if (trackDescription != null) {
            trackDescription.setText(trackInfoDescription);
            trackDescription.setVisibility(View.VISIBLE);
            // Restore the saved scroll position once laid out
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (trackDescriptionHeading != null) {
            trackDescriptionHeading.setVisibility(View.GONE);
          }
          if (trackDescriptionView != null) {
            trackDescriptionView.setVisibility(View.GONE);
          }
          if (trackDescription != null) {
            trackDescription.setVisibility(View.GONE);
          }
        }
      }
      break;
    }
    default:
      break;
  }
}

private static final int REQUEST_WRITE_SETTINGS = 50;

/**
 * Clears the running task, then on the main handler swaps the progress dialog for the info dialog.
 * An empty result shows only the item's title and description; otherwise the now-playing text and,
 * for live streams, a listener block are added.
 */
private void showTrackInfo(final AudioItem item, final MediaResult result) {
  loadTask = null;
  pendingItem = null;
  if (handler != null) {
    handler.post(new Runnable() {

      @Override
      public final void run() {
        removeDialog(DIALOG_GET_TRACK_INFO);
        // A null or empty result leaves only the item's own title and no status block.
        if ((result == null) || (result == MediaResult.empty())) {
          trackInfoTitle = item.title;
          trackInfoShoutcast = "";
        } else {
          String lineSeparator = System.getProperty("line.separator");
          // Example: item title "Radio" with now-playing "Song" gives "Radio", two line
          // separators, then "Song"; an empty now-playing keeps just "Radio".
          trackInfoTitle = result.getNowPlaying().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getNowPlaying() : item.title;
          // A live stream's status block: online state, current and unique listeners, peak, max
          // and bitrate, one per line. A file has none.
          trackInfoShoutcast = !item.type.isLiveStream() ? "" : getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
            + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
            + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
            + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
            + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        // Artist, album and year are always cleared, so only title, status and description rows
        // can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_SHOW_TRACK_INFO);
        isNewBadHtml(item.uri);
      }

    });
  }
}

/**
 * Posted when opening an asset fails, so the error path also ends in an info dialog on the main
 * thread.
 */
private final class TrackInfoFailedRunnable implements Runnable {

  private final AudioItem item;

  TrackInfoFailedRunnable(final AudioItem audioItem) {
    item = audioItem;
  }

  @Override
  public void run() {
    showTrackInfo(item, MediaResult.empty());
  }

}

/**
 * Closes the progress dialog when there was no item to fetch.
 */
private final class TrackInfoNoItemRunnable implements Runnable {

  @Override
  public void run() {
    removeDialog(DIALOG_GET_TRACK_INFO);
  }

}

// Receives the status page result of a live stream
private final class HtmlFetchCallback implements TrackInfoTask.Callback {

  private final AudioItem item;

  HtmlFetchCallback(final AudioItem audioItem) {
    item = audioItem;
  }

  @Override
  public void postComplete(final MediaResult result) {
    showTrackInfo(item, result);
  }

  @Override
  public void postNotComplete() {
    // Don't fetch this status page again
    lastBadHtml = item.uri;
    showTrackInfo(item, MediaResult.empty());
  }

}

/**
 * Unlike HtmlFetchCallback, a failure here is not remembered, so the same track is fetched again
 * next time.
 */
private final class TrackInfoCallback implements TrackInfoTask.Callback {

  private final AudioItem item;

  TrackInfoCallback(final AudioItem audioItem) {
    item = audioItem;
  }

  @Override
  public void postComplete(final MediaResult result) {
    showTrackInfo(item, result);
  }

  @Override
  public void postNotComplete() {
    showTrackInfo(item, MediaResult.empty());
  }

}

/**
 * Track whose info is being fetched; set from the context menu or restored state, and cleared by
 * showTrackInfo, cancel or onDestroy.
 */
AudioItem pendingItem;
/**
 * The running fetch; cancelled from the progress dialog and in onDestroy.
 */
TrackInfoTask loadTask;

/**
 * Reuses one Toast, so quick repeated mode changes replace the text instead of queuing several
 * toasts.
 */
private void showToast(final String message) {
  if ((message != null) && (message.length() > 0)) {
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
 * Checks the sub-menu items that match the current shuffle and repeat modes each time the menu
 * opens; any mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
 */
@Override
public boolean onPrepareOptionsMenu(final Menu menu) {
  MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
  if (shuffleItem != null) {
    SubMenu subMenu = shuffleItem.getSubMenu();
    if (subMenu != null) {
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
      MenuItem checkedItem = subMenu.findItem(menuId);
      if (checkedItem != null) {
        checkedItem.setChecked(true);
      }
    }
  }
  MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
  if (repeatItem != null) {
    SubMenu subMenu = repeatItem.getSubMenu();
    if (subMenu != null) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      int menuId = R.id.repeat_mode_off;
      switch (repeatMode) {
        case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
        case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
        default: break;
      }
      MenuItem checkedItem = subMenu.findItem(menuId);
      if (checkedItem != null) {
        checkedItem.setChecked(true);
      }
    }
  }
  return super.onPrepareOptionsMenu(menu);
}

private Toast toast = null;

/**
 * Both start at the same value and are replaced by applyThemeColors.
 */
private int primaryColor = -536870913;
private int accentColor = -536870913;

@Override
protected void onToolbarSwatchReady(final int toolBarColor, final int tintColor) {
  // -1 means no toolbar color; the control bar then keeps its background.
  if (toolBarColor != -1) {
    toolbarColor = toolBarColor;
    LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
    if (layout != null) {
      layout.setBackgroundColor(toolbarColor);
    }
  }
  applyThemeColors(tintColor);
}

/**
 * The primary color comes from the argument, or for -1 from the toolbar theme's primary text
 * color. When no toolbar theme is set, the current primary color stays. The accent is the theme's
 * secondary text color, or the primary when there is no theme. Every control is then tinted.
 */
private void applyThemeColors(final int color) {
  if (color == -1) {
    int customStyleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (customStyleId != 0) {
      primaryColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.themedContext(this, customStyleId));
    }
  } else {
    primaryColor = color;
  }
  this.accentColor = primaryColor;
  int customStyleId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
  if (customStyleId != 0) {
    this.accentColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.themedContext(this, customStyleId), primaryColor);
  }
  ImageView play = (ImageView)findViewById(R.id.play);
  if (play != null) {
    play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }
  ImageView pause = (ImageView)findViewById(R.id.pause);
  if (pause != null) {
    pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }
  TextView title = (TextView)findViewById(R.id.track_title);
  if (title != null) {
    title.setTextColor(primaryColor);
  }
  TextView time = (TextView)findViewById(R.id.time_current);
  if (time != null) {
    time.setTextColor(primaryColor);
  }
  ImageView prev = (ImageView)findViewById(R.id.prev);
  if (prev != null) {
    prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }
  ImageView next = (ImageView)findViewById(R.id.next);
  if (next != null) {
    next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }
  ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
  if (shuffle != null) {
    shuffle.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  }
  ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
  if (repeat != null) {
    repeat.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  }
  TextView total = (TextView)findViewById(R.id.time_total);
  if (total != null) {
    total.setTextColor(primaryColor);
  }
}

/**
 * Handles the toolbar share, jump, mode, refresh and stop items; unhandled items go to super.
 */
@Override
public boolean onOptionsItemSelected(final MenuItem item) {
  boolean handled = true;
  switch (item.getItemId()) {
    case R.id.share: {
      String shareText = "";
      // The player's now-playing text comes first, plus the current item's shareable uri. Without
      // a player track the list's current item is used, and with neither the app title.
      if ((audioService != null) && audioService.hasTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if ((current != null) && current.hasShareableUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += current.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        shareText = buildNowPlayingText(playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AdTypeResolver.getTitle(this, titleResId));
      }
      // Now we want to share this text by whatever method the user wants
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      break;
    }
    case R.id.goto_current_track: {
      // Scrolls to the list's current index; without one a toast says there is no current track.
      if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      break;
    }
    case R.id.shuffle_mode_off: {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // The shuffle items return false after applying the mode, so the call still reaches super.
      handled = false;
      break;
    }
    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    }
    // Repeat items act only when a list exists; otherwise they go to super.
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        handled = false;
      }
      break;
    }
    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        handled = false;
      }
      break;
    }
    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        handled = false;
      }
      break;
    }
    // The scroll position is saved before the list is rebuilt, so the same rows are shown again
    // after the reload.
    case R.id.refresh: {
      saveScrollPosition();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      break;
    }
    case R.id.stop: {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    }
    default: {
      handled = false;
      break;
    }
  }
  // true stops handling here; otherwise the base class gets the item.
  return handled || super.onOptionsItemSelected(item);
}

}
