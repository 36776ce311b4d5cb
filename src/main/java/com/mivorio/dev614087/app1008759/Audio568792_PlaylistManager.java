/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file and
 * checks its age, an expand request builds a new playlist from the current one plus four
 * string-array resources, and a save request writes the current playlist to a file. Each outcome
 * is sent as a local broadcast, and each stage's status is kept in a volatile field and also
 * written to private SharedPreferences, where the static readers query it. Expand and save both
 * work on the static current playlist, which a successful load or expand sets. A cancel request is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander.
 */
package com.mivorio.dev614087.app1008759;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Manages the storage, expansion, and retrieval of playlists

public class Audio568792_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are this prefix plus a suffix; the extra keys below are separate
   * literals and do not use it.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager.";
  }

  static final String LOAD = getActionPrefix() + "action.LOAD";  // basic action strings supported by this service
  static final String EXPAND = getActionPrefix() + "action.EXPAND";  
  static final String SAVE = getActionPrefix() + "action.SAVE";  
  static final String CANCEL = getActionPrefix() + "action.CANCEL";  

  static final String FILENAME = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILENAME";  // extra field to hold local filename (if applicable)
  static final String FILES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.FILES_RES_ID";  // extra field to hold res id of files string array
  static final String TITLES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TITLES_RES_ID";  // extra field to hold res id of titles string array
  static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // extra field to hold res id of description string array
  static final String TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.TRACK_TYPES_RES_ID";  // extra field to hold res id of track types string array
  static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  // save playlist with expanded filename after expand operation completes
  static final String MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age of a playlist before it needs to be refreshed (0 = never)
  static final String STATUS = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.STATUS"; // return playlist status
  static final String PLAYLIST_ID = "com.mivorio.dev614087.app1008759.PlaylistManager.extra.PLAYLIST_ID"; // return playlist id

  static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  static final String ERROR = getActionPrefix() + "broadcast.ERROR";

  /**
   * Mirrors the last value passed to setStatus; volatile because the worker thread writes it while
   * onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by onStartCommand on a CANCEL intent and checked by the LOAD and EXPAND branches of
   * onHandleIntent.
   */
  private volatile boolean cancelled;
  /**
   * The running file job, replaced by each load or save; the main thread marks it cancelled
   * through this field.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a single service instance and is shared with the static accessors
   * below.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster; 

  public Audio568792_PlaylistManager() {
      super("Audio568792_PlaylistManager");
  }

  /**
   * The max age is set to 0 so loadPlaylist skips the staleness check; without this extra the
   * handler would use a one-day default.
   */
  static Intent buildLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(LOAD, null, ctx, Audio568792_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns null on cancel, load failure, staleness or an exception. On cancel or failure the
   * status is left as set by the caller, so it stays LOADING. Example: with maxAgeMillis
   * 86,400,000 and a file timestamp 90,000,000 ms before now, currentAge exceeds the limit and the
   * result is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // This local shadows the field and only carries an exception outcome past the try block to
    // setStatus.
    PlaylistStatus status = null;

    Playlist playlist = null;

    fileLoader = new Playlist.PlaylistFile();
    if (fileLoader != null) {
      try {
        // Now is captured before the load, so time spent reading does not count toward the file's
        // age.
        long millisNow = System.currentTimeMillis();

        fileLoader.load(this, filename);
        if (fileLoader.isCancelled() || fileLoader.hasFailed()) 
          return playlist;
        long currentAge = millisNow - fileLoader.timestamp;
        if (maxAgeMillis > 0) {
          // A negative age means the file's timestamp is later than now, and that also counts as
          // stale.
          if (currentAge < 0 || currentAge > maxAgeMillis) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        // Converts the file data, marks it FRESH and notifies AudioService before onHandleIntent
        // sends the loaded broadcast.
        playlist = fileLoader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // Notify the audio service of the loaded playlist
        AudioService.onPlaylistLoaded(playlist);

      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught first because it is a subclass of IOException; a missing
        // file gives NOT_FOUND without a stack trace.
        status = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      if (status != null) {
        setStatus(status);
      }
    }

    return playlist;
  }

  /**
   * Reads from the same preferences file and key that writeStatus writes, so another component can
   * see the worker's progress. Returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    if (settings != null) {
      // Get the status
      if (settings.contains("STATUS")) {
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  // The playlist most recently loaded or expanded
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // Playlist expansion

  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  // Playlist saving

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING and an error broadcast. Success sets SAVED and broadcasts the filename.
    boolean success = false;
    if (playlist != null && filename != null && !filename.equals("")) {
      setStatus(PlaylistStatus.SAVING);
      // The save reuses the fileLoader field, which is why onDestroy leaves the loader alone while
      // SAVING.
      fileLoader = new Playlist.PlaylistFile(playlist);
      if (fileLoader != null) {
        try {
          fileLoader.save(this, filename);
          success = true;
        } catch (IOException e) {
          e.printStackTrace();
        }
        if (success) {
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
      }
    }
    if (!success) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // STATUS 

  static boolean isLoading(ContextWrapper ctx) {
    // EXPANDING also counts as loading, so callers see expansion as an unfinished load.
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * The field is set before the preference write, so broadcasts built right after read the new
   * value.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    writeStatus("STATUS", value);
  }

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences("com.mivorio.dev614087.app1008759.Audio568792.PlaylistManager", MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (settings != null) {
      editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously; setStatus is only called from the worker thread, so the
        // main thread does not block.
        editor.commit();
      }
    }
  }

  // Broadcast that the playlist was saved.
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  // Broadcast when cancelled or error occurs
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra comes from the field, so each caller sets the error or cancel status before
    // calling this.
    intent.putExtra(STATUS, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  // LIFECYCLE

  @Override
  public void onCreate() {
    // The broadcaster must exist before any intent is handled, and onCreate runs before the first
    // onHandleIntent.
    super.onCreate();

    // Get a broadcaster so we can notify others what's going on
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A pending or running load is marked cancelled, but a save in progress keeps going. A pending
   * or running expansion is cancelled either way.
   */
  @Override
  public void onDestroy() {
    // Stop file loading unless a save is in progress
    if (status != PlaylistStatus.SAVING && fileLoader != null) {
      if (fileLoader.isRunning() || fileLoader.isPending()) {
        fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (LOAD.equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME);
        // Default 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is absent;
        // buildLoadIntent always supplies 0.
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000)); // Default = 1 day
        if (filename != null && !filename.equals("")) {
          playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The load counts as cancelled if the cancel flag, the loader or a previous expander
        // reports cancellation.
        if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) &&
            ((this.expander == null || !this.expander.isCancelled()))) {
          if (playlist != null) {
            if (playlist != null) {
              Intent responseIntent = new Intent();
              responseIntent.setAction(PLAYLIST_LOADED);
              responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced only on a successful, uncancelled load.
              currentPlaylist = playlist;
              responseIntent.putExtra(FILENAME, filename);
              responseIntent.putExtra(PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(responseIntent);
            }
          } else {
            Intent responseIntent = new Intent();
            responseIntent.setAction(PLAYLIST_NOT_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader was
            // cancelled or failed without setting one.
            responseIntent.putExtra(STATUS, status.name());
            responseIntent.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(responseIntent);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if (EXPAND.equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // All four ids need to be supplied: getStringArray throws Resources.NotFoundException
          // for an id that names no array, such as the default 0.
          int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(FILENAME);
          boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          // An empty filename turns off the follow-up save; a null filename still reaches
          // savePlaylist, which reports ERROR_SAVING.
          if ("".equals(filename)) saveAfterExpanding = false;
          // A snapshot of the flag, so a cancel that arrived before expansion is reported once as
          // CANCELLED_EXPANDING and not again as ERROR_EXPANDING below.
          boolean cancelledAtStart = cancelled;
          if (!cancelledAtStart) {
            if (sourcePlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  // The expanded playlist keeps the source's id, title and metadata; only its
                  // tracks come from the resource arrays.
                  expander.description = sourcePlaylist.description;
                  expander.imageUrl = sourcePlaylist.imageUrl;
                  expander.author = sourcePlaylist.author;
                  expander.link = sourcePlaylist.link;
                  expander.activityClassName = sourcePlaylist.activityClassName;
                  playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();	
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          }
          // If the expander was cancelled while building, the result is discarded and reported as
          // CANCELLED_EXPANDING.
          if (expander == null || !expander.isCancelled()) {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Notify the audio service of the expansion
              AudioService.onPlaylistExpanded(playlist);
              if (playlist != null) {
                Intent responseIntent = new Intent();
                responseIntent.setAction(PLAYLIST_EXPANDED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                responseIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(responseIntent);
              }
              // The save runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
              // before PLAYLIST_SAVED or a save error.
              if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else if (!cancelledAtStart) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Expansion needs a current playlist from an earlier load or expand; without one there
          // is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(FILENAME);
        // Saves the static current playlist, not one carried in the intent.
        savePlaylist(currentPlaylist, filename);
      } else if (CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
   * running job right away instead of waiting behind it. The CANCEL intent is still passed to
   * super and queued, then ignored by onHandleIntent.
   */
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (CANCEL.equals(action)) {
        cancelled = true;
        if (fileLoader != null) {
          // Bail out of playlist loading
          fileLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null) {
          // Bail out of playlist expansion
          expander.cancel();
        }
        // stopSelf asks the service to stop, which leads to onDestroy and its own cancellation of
        // the loader and expander.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
