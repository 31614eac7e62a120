/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Every status change is also written to shared preferences, so
 * any component can poll it through readStatus and the is... helpers without a service instance.
 * onHandleIntent picks LOAD, EXPAND or SAVE by matching the action against getActionPrefix plus a
 * suffix. A successful LOAD or EXPAND replaces the static currentPlaylist, which EXPAND and SAVE
 * then read, so one of those or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread: it sets a flag and cancels the live loader or expander while
 * the worker is busy.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio526649_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * the worker thread reads it; a new loader replaces it for each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; the worker checks it after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; EXPAND and SAVE operate on whatever it
     * holds at the time they run.
     */
    private static Playlist currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio526649_PlaylistManager() {
        super("Audio526649_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file at any age; without this extra,
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context act, String filename) {
        // created intent for starting service, but don't actually start it
        Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD", null, act, Audio526649_PlaylistManager.class);
        serviceIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
        serviceIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws; for
     * cancelled loads the status is left as the caller set it, failed ones are ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // began rather than from when it finished.
                long currTime = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a file stamped 1000 ms before currTime with a limit of 86400000
                    // gives age 1000 and is FRESH, while a stamp later than currTime gives a
                    // negative age and is STALE.
                    long age = currTime - loader.timestampMillis;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        // hasn't been cancelled, its not over age or no age limit
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the persisted value, so the answer reflects the last setStatus from any instance.
     * UNKNOWN is returned when the key is absent, and the stored string is always an enum name
     * because only setStatus writes it.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                activity.getSharedPreferences("com.Miralix.AllSong.Audio526649.PlaylistManager", Context.MODE_PRIVATE);
        if ((statusPrefs != null) && statusPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Action names append "action." suffixes and broadcast names append "broadcast." suffixes to
     * this prefix.
     */
    public static String getActionPrefix() {
        return "com.Miralix.AllSong.Audio526649.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newList) {
        currentPlaylist = newList;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist pl, String playlistFileName) {
        // A null playlist or a null or empty file name skips writing and drops through to the
        // ERROR_SAVING path.
        if (pl != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                // send broadcast about having successfully saved the playlist and send its file name
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", playlistFileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The return keeps the successful save from reaching the error broadcast below.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // Reached on invalid arguments and when write throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }


    /**
     * Updates the field and the preference together. commit writes synchronously, so the new value
     * is stored before the worker goes on to broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences("com.Miralix.AllSong.Audio526649.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusEditor = statusPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", newStatus.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Sends the current status with the error, so setStatus must be called before this to tell
     * receivers which failure occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast encountered error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper act) {
        return (readStatus(act) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read the persisted status, so they report work started by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper act) {
        PlaylistStatus status = readStatus(act);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper act) {
        PlaylistStatus status = readStatus(act);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to finish. Otherwise, a loader that is
        // still reading or writing is marked cancelled so the worker's checks see it.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, which is one day.
                long maxAgeMilliSecs = intent.getLongExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist that loaded successfully is
                    // still discarded if CANCEL arrived during the read.
                    if (cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // Playlist was loaded
                        if (newPlaylist != null) {
                                                        // successfully loaded a saved playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before the broadcast is sent, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                        // the loader was cancelled.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                Playlist expandedPl = null;
                // Stays empty when there is no current playlist; the error branch at the end of
                // EXPAND then sends no id at all.
                String plId = "";
                if (pl != null) {
                    plId = pl.id;
                    // The four ids must each name a string array resource, because getStringArray
                    // is called on every one of them.
                    int filesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander keeps the source playlist's id and title, and the lines
                            // below copy its description, artwork, author and category. The tracks
                            // come only from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = pl.description;
                                expander.artwork = pl.artwork;
                                expander.author = pl.author;
                                expander.category = pl.category;
                                expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that lands during expansion wins over a
                    // built playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPl);
                        if (expandedPl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static is replaced before receivers hear of the
                            // expansion.
                            currentPlaylist = expandedPl;
                            broadcastIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", expandedPl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // optionally save playlist
                        if (saveAfterExpanding)
                            savePlaylist(expandedPl, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again for valid input, so this line matters mainly when
                // the arguments are rejected and ERROR_SAVING follows.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so cancellation reaches a busy
        // worker right away instead of waiting behind the current job.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
            // that is still running.
            stopSelf();
        }
        // CANCEL intents are still passed to the superclass and queued, and onHandleIntent ignores
        // them when they arrive.
        return super.onStartCommand(intent, flags, startId);
    }

}
