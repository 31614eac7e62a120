/*
 * Runs playlist work as an IntentService. Load, expand and save intents are handled one at a time
 * on the service's worker thread. A cancel intent is acted on at once in onStartCommand on the
 * main thread: it sets a flag and cancels the active loader or expander. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can read it through any context. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save intents read, and results go out as local
 * broadcasts carrying the filename, playlist id or status.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio526654_PlaylistManager extends IntentService {
  // External actions.
  private static final String ACTION_LOAD =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.action.CANCEL";

  // Broadcast actions.
  private static final String ACTION_PLAYLIST_LOADED =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR =
      "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.ERROR";

  // Intent extra names.
  private static final String EXTRA_FILENAME =
      "com.Miralix.AllSong.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS =
      "com.Miralix.AllSong.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RESOURCE_ID =
      "com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RESOURCE_ID =
      "com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
      "com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
      "com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Shared preference names.
  private static final String SHARED_PREF_NAME =
      "com.Miralix.AllSong.Audio526654.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";

  // The currently loaded Playlist, as an singleton.
  private static Playlist currentPlaylist = null;

  // Member variables.
  private volatile boolean cancelled = false;
  /**
   * Holds the last value given to setStatus. broadcastError and the not-loaded broadcast read it,
   * so the status must be set before they are sent. It is volatile because onDestroy reads it on
   * the main thread while onHandleIntent writes it on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save, replaced by each one, so a cancel reaches
   * whichever ran last.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Stays set after an expand ends, so the cancel check in a later load also looks at this
   * expander's cancelled state.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  /**
   * Set in onCreate. Every broadcast goes through it, so results stay within this app's process.
   */
  private LocalBroadcastManager broadcastManager = null;

  public Audio526654_PlaylistManager() {
    super("Audio526654_PlaylistManager");
  }

  /**
   * Builds a load intent with a max age of 0, which turns off the staleness test in loadPlaylist.
   * onHandleIntent falls back to one day, 86400000 ms, only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio526654_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the file through a new loader and returns the built playlist, or null when the read
   * failed, was cancelled, the file was missing or the data was too old. Each null case except
   * cancellation leaves a matching status for the caller's broadcast.
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return playlist;
    }
    try {
      // The time is taken before the read, so a slow read does not add to the measured age.
      final long currentTimeMillis = System.currentTimeMillis();
      loader.read(this, playlistFilename);
      // A cancelled open returns null without changing status, which stays LOADING.
      if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      if (loader.isCancelled() || loader.hasFailed()) {
        return playlist;
      }

      // Check the age of the playlist.
      final long playlistTimeMillis = loader.timestampMillis;
      final long ageMillis =
          currentTimeMillis - playlistTimeMillis;
      // With a positive max age, a timestamp in the future (negative age) also counts as stale.
      // Example: now 90,000,000 and timestamp 2,000,000 give an age of 88,000,000, above the
      // one-day 86,400,000, so the status is STALE.
      if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told of the playlist here, before onHandleIntent stores it as
      // currentPlaylist and before its cancel check. A load cancelled after this point has
      // therefore still reached AudioService.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to get its
      // own NOT_FOUND status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Reads the status saved by setStatus, giving UNKNOWN when none is stored. The stored text must
   * be a PlaylistStatus name, since valueOf throws IllegalArgumentException for any other string.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences =
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(SHARED_PREF_STATUS)) {
      final String statusStr = preferences.getString(SHARED_PREF_STATUS,
          PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }

    return status;
  }

  /**
   * Every action and broadcast action here starts with this prefix, but the extra names do not,
   * since they lack the Audio526654 segment.
   */
  public static String getActionPrefix() {
    return "com.Miralix.AllSong.Audio526654.PlaylistManager.";
  }

  /**
   * Sets the playlist that later EXPAND and SAVE intents work on. Each successful load or expand
   * also overwrites it.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist and reports SAVED with a broadcast. It reports ERROR_SAVING with an error
   * broadcast when the playlist is null, the filename is null or empty, or the write throws.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The writing loader replaces the loader field, so a cancel intent arriving now targets this
    // write.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Send the broadcast that the playlist was saved.
      Intent saveIntent = new Intent();
      saveIntent.setAction(ACTION_PLAYLIST_SAVED);
      saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
      saveIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(saveIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new status is stored before the next step, such as a
   * broadcast, runs.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences preferences =
        getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(SHARED_PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends ACTION_ERROR with the current status field, so callers must set the failing status
   * first. The filename and id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast an error.
    Intent errorIntent = new Intent();
    errorIntent.setAction(ACTION_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS,
        status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, so this is true for both phases.
   */
  static boolean isLoading(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread, so it only sets the cancel state of the loader and expander and does
   * not wait for the worker thread.
   */
  @Override
  public void onDestroy() {
    // Only stop the loader if it isn't saving.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time. Each branch sets a starting
   * status, does the work and reports the outcome by broadcast.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so readers see the load as in progress
        // right away.
        setStatus(PlaylistStatus.LOADING);
        // Load the playlist from the given playlist filename.
        final String playlistFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (playlistFilename == null || "".equals(playlistFilename)) {
          // Broadcast an error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
        // Checked after loadPlaylist returns, so a cancel that arrived mid-read reports
        // CANCELLED_LOADING even if a playlist was built. The cancelled flag is never cleared in
        // this class, so it also affects any later intent this instance handles.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          // Broadcast that the loading was cancelled.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
          return;
        }
        if (playlist != null) {
          if (playlist != null) {
            // Send the broadcast that the playlist was loaded.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          // Send the broadcast that the playlist was NOT loaded.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
          // open was cancelled.
          broadcastIntent.putExtra(EXTRA_STATUS,
              status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME,
              playlistFilename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand the current playlist.
        final Playlist inputPlaylist = currentPlaylist;
        String inputPlaylistId = null;
        Playlist expandedPlaylist = null;

        if (inputPlaylist != null) {
          inputPlaylistId = inputPlaylist.id;
          // A missing resource extra gives the id 0.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID,
              0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID,
              0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
          String outputPlaylistFilename =
              intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test because only the empty string is rejected.
          // savePlaylist then turns a null filename into ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(outputPlaylistFilename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            // Broadcast that the expanding was cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(/*filename=*/null, inputPlaylist.id);
            return;
          } else if (inputPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Create a new expanded playlist based on all the given
              // resources.
              String[] files, titles, descriptions,
                  trackTypes;
              expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                  inputPlaylist.title);
              if (expander != null) {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the input playlist, while the tracks come only from the
                // four resource arrays.
                expander.description = inputPlaylist.description;
                expander.artwork = inputPlaylist.artwork;
                expander.author = inputPlaylist.author;
                expander.category = inputPlaylist.category;
                expandedPlaylist = expander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // A cancel during the build overrides its result: even a built playlist is dropped and
          // CANCELLED_EXPANDING is reported.
          if (expander != null && expander.isCancelled()) {
            // Broadcast that the expanding was cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(/*filename=*/null, inputPlaylistId);
            return;
          }

          if (expandedPlaylist != null) {
            // Expanded successfully. Broadcast the success and save if needed.
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              // Send the broadcast that the playlist was expanded.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before saving, so the save writes the expanded
              // playlist. After saving, the status ends as SAVED or ERROR_SAVING rather than
              // EXPANDED.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);

              // Save the expanded playlist if needed.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, outputPlaylistFilename);
              }
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(/*filename=*/null, inputPlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(/*filename=*/null, inputPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Writes currentPlaylist to the filename in the extra. A null playlist or a null or empty
        // filename ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String playlistFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, playlistFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent joins the worker queue. A cancel therefore takes
   * effect while onHandleIntent is still busy with earlier work, instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Cancel the loading or expanding.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Stopping the service also leads to onDestroy, which repeats the cancellation for a loader
      // that is not saving. The cancel intent is still passed to super, so the queue receives it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
