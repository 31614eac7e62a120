/*
 * Runs playlist load, expand and save requests as an IntentService, so onHandleIntent handles them
 * one at a time on a worker thread, while CANCEL is acted on in onStartCommand on the main thread.
 * Each step records a PlaylistStatus, both in a field and under the "STATUS" preference key, so
 * static helpers such as isLoading can query progress from other components. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then work on.
 * Results go out as local broadcasts, and failures go through broadcastError, which carries the
 * status name.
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

public class Audio526650_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, where they read this
     * loader and mark it cancelled while the worker thread may be using it for a load or save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so it stays set after this service instance is destroyed and is read by EXPAND and
     * SAVE intents handled later.
     */
    private static Playlist currentPlaylist;

    // local broadcast manager from the support library
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The expander of the EXPAND in progress; CANCEL and onDestroy cancel it while it is pending
     * or running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared in this class, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The in-memory copy that feeds the STATUS extras; setStatus keeps it in step with the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio526650_PlaylistManager() {
        super("Audio526650_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check because loadPlaylist rejects only
     * when maxAgeMillis > 0; the one-day default in onHandleIntent applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.Miralix.AllSong.Audio526650.PlaylistManager.action.LOAD", null,
                context, Audio526650_PlaylistManager.class);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the loader is done or failed right after init, the playlist is stale, the
     * file is missing, or reading fails. The early return of a cancelled loader leaves the status
     * as the caller set it. The other null cases record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before the read call, so the age is measured from the start of
                // loading.
                long now = System.currentTimeMillis();

                // A FileNotFoundException here ends in NOT_FOUND, and any other IOException ends
                // in ERROR_LOADING; both leave playlist null.
                this.playlistLoader.read(this, filename);
                if (this.playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
                    return playlist;

                // a positive maximum age rejects playlists older than that age
                long age = now - this.playlistLoader.timestampMillis;
                // A negative age means timestampMillis lies ahead of the clock, and it also counts as
                // stale. Example: max age 86400000 and timestampMillis 90000000 ms ago gives STALE.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is recorded only after getPlaylist returns without throwing.
                playlist = this.playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService gets the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Miralix.AllSong.Audio526650.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null)
                && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));

        return status;
    }

    /**
     * Every action and broadcast name used here begins with this prefix, including its trailing
     * dot.
     */
    public static String getActionPrefix() {
        return "com.Miralix.AllSong.Audio526650.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
     * broadcast; a caught IOException reaches the same tail, and only a successful write returns
     * early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            // SAVING is set even if the caller already set it; onDestroy reads this value and does
            // not cancel a loader while a save is in progress.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);


            if (playlistLoader == null)
                return;


            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call that runs after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("com.Miralix.AllSong.Audio526650.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the failing status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, which is set before any intent
        // is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the status is SAVING, so
        // a save in progress keeps running when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;


        if ((this.playlistExpander != null)
                && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
            this.playlistExpander.cancel();


        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the extras are checked, so a bad filename overwrites
                // it with ERROR_LOADING right away.
                setStatus(PlaylistStatus.LOADING);



                String filename = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms, one day, applies only when the extra is missing.
                long maxAgeMillis = intent.getLongExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns and wins even if a playlist was
                // read; the expander test can also match an expander left from an earlier EXPAND
                // on this instance.
                if ((this.cancelled)
                        || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))
                        || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loaded);
                    return;
                }

                // The STATUS extra carries whatever loadPlaylist stored: STALE, NOT_FOUND,
                // ERROR_LOADING, or the earlier LOADING after a cancel.
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", this.status.name());
                notLoaded.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoaded);
                return;
            }

            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the shared current playlist; when it is null, the code falls to
                // ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    Resources resources;
                    Playlist expanded;
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four array ids are read with a default of 0, so callers need to supply
                    // each one for the getStringArray calls below.
                    int filesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;

                    // A CANCEL received earlier aborts before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expander starts from the playlist's source arrays before
                                // addTracks receives the resource arrays.
                                this.playlistExpander.files = playlist.sourceFiles;
                                this.playlistExpander.titles = playlist.sourceTitles;
                                this.playlistExpander.descriptions = playlist.sourceDescriptions;
                                this.playlistExpander.types = playlist.sourceTypes;
                                expanded = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }

                    // A cancel that arrives during the build discards the result even when
                    // expanded is not null.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which becomes current before
                        // the broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);

                        // savePlaylist moves the status on from EXPANDED to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // Reached only when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            }

            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");

                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread, so the flag and the loader state reach a job running on the
            // worker thread without waiting in the queue.
            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.CANCEL".equals(action)) {

                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which cancels the loader and expander again if they
                // are still active.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
