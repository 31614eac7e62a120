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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * status change is written to shared preferences so the static helpers can read it from other
 * components. CANCEL is applied from onStartCommand, which runs on the main thread, so the fields
 * read by both threads are volatile.
 */
public class Audio526650_PlaylistManager extends IntentService {
    private volatile Playlist.PlaylistLoader playlistLoader;
    private static Playlist currentPlaylist;

    // local broadcast manager from the support library
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio526650_PlaylistManager() {
        super("Audio526650_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check needs a positive
     * age.
     */
    static Intent createLoadIntent(Context context, String paramString) {
        Intent localIntent = new Intent("com.Miralix.AllSong.Audio526650.PlaylistManager.action.LOAD", null,
                context, Audio526650_PlaylistManager.class);
        localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null if the loader is done or failed right after init, the playlist is stale, the
     * file is missing, or reading fails. The early return of a cancelled loader leaves the status
     * as the caller set it. The other null cases record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist localPlaylist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus status;

            try {
                long l2 = System.currentTimeMillis();

                this.playlistLoader.read(this, paramString);
                if (this.playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed()))
                    return localPlaylist;

                // a positive maximum age rejects playlists older than that age
                long l1 = l2 - this.playlistLoader.timestampMillis;
                // A negative age means timestampMillis lies ahead of the clock, and it also counts as
                // stale. Example: max age 86400000 and timestampMillis 90000000 ms ago gives STALE.
                if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong))) {
                    status = PlaylistStatus.STALE;

                    setStatus(status);
                    return null;
                }

                localPlaylist = this.playlistLoader.getPlaylist(this);
                // FRESH is stored before AudioService is notified, so code reacting to the
                // notification already reads FRESH.
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(localPlaylist);
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return localPlaylist;
    }

    /**
     * Gives UNKNOWN when no status has been stored. The preferences name and key must match
     * setStatus. valueOf throws if the stored text is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus status;

        status = PlaylistStatus.UNKNOWN;

        SharedPreferences localSharedPreferences;
        localSharedPreferences = paramContextWrapper.getSharedPreferences("com.Miralix.AllSong.Audio526650.PlaylistManager", 0);
        if ((localSharedPreferences != null)
                && (localSharedPreferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", status.name()));

        return status;
    }

    public static String getActionPrefix() {
        return "com.Miralix.AllSong.Audio526650.PlaylistManager.";
    }

    /**
     * Shared by every instance in the process and not persisted.
     */
    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast,
     * as does an IOException. Only a successful save returns before that.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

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
            } catch (IOException localIOException) {
                localIOException.printStackTrace();

            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        status = paramPlaylistStatus;

        SharedPreferences.Editor localEditor;
        SharedPreferences localSharedPreferences;
        localSharedPreferences = getSharedPreferences("com.Miralix.AllSong.Audio526650.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("STATUS", paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status, so setStatus must run before this. Null filename
     * or id extras are left out.
     */
    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", paramString1);

        if (paramString2 != null)
            localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", paramString2);

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        boolean bool = false;
        if (readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING)
            bool = true;

        return bool;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        boolean bool = false;
        if ((localPlaylistStatus == PlaylistStatus.LOADING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING))
            bool = true;

        return bool;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        boolean bool = false;
        if ((localPlaylistStatus == PlaylistStatus.SAVING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING))
            bool = true;

        return bool;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so broadcasts from onHandleIntent and savePlaylist have a manager.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader's state is left untouched while the status is SAVING.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && ((this.playlistLoader.isReading()) || (this.playlistLoader.isWriting())))
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;


        if ((this.playlistExpander != null)
                && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
            this.playlistExpander.cancel();


        super.onDestroy();
    }

    /**
     * Unknown actions and CANCEL end without any change.
     */
    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String str;
            str = paramIntent.getAction();

            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.LOAD".equals(str)) {
                PlaylistStatus status;
                status = PlaylistStatus.LOADING;
                // LOADING is stored before the extras are checked, so readers see it at once.
                setStatus(status);



                str = paramIntent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                long l = paramIntent.getLongExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((str == null) || ("".equals(str))) {
                    status = PlaylistStatus.ERROR_LOADING;
                    setStatus(status);

                    broadcastError(str, null);
                    return;
                }

                Playlist localPlaylist = loadPlaylist(str, l);
                // Checked before the null test, so these cases report CANCELLED_LOADING even when
                // a playlist came back.
                if ((this.cancelled)
                        || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled()))
                        || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    setStatus(status);

                    broadcastError(str, null);
                    return;
                }

                if (localPlaylist != null) {
                    Intent localIntent;
                    if (localPlaylist != null) {
                        localIntent = new Intent();
                        localIntent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = localPlaylist;
                        localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", str);
                        localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                        this.broadcastManager.sendBroadcast(localIntent);
                    }
                    return;
                }

                // The STATUS extra carries whatever loadPlaylist stored: STALE, NOT_FOUND,
                // ERROR_LOADING, or the earlier LOADING after a cancel.
                Intent localIntent;
                localIntent = new Intent();
                localIntent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS", this.status.name());
                localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", str);
                this.broadcastManager.sendBroadcast(localIntent);
                return;
            }

            // Works on the current playlist. Without one the result is ERROR_EXPANDING and an
            // error broadcast with no id.
            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.EXPAND".equals(str)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist localPlaylist1 = currentPlaylist;

                if (localPlaylist1 != null) {
                    Resources localResources;
                    Playlist localPlaylist2;
                    String playlistId = localPlaylist1.id;
                    String str1;
                    int n = 0;
                    // The four string-array ids are passed to expand in this order: files, titles,
                    // descriptions, track types.
                    int i = paramIntent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = paramIntent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = paramIntent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int m = paramIntent.getIntExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    str1 = paramIntent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(str1)
                            && paramIntent.getBooleanExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        n = 1;

                    if (this.cancelled) {
                        PlaylistStatus localPlaylistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(localPlaylistStatus);

                        broadcastError(null, localPlaylist1.id);
                        localPlaylist2 = null;
                        return;
                    } else if (localPlaylist1 != null) {
                        localResources = getResources();
                        if (localResources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                            if (this.playlistExpander != null) {
                                String[] arrayOfString2 = localResources.getStringArray(i);
                                String[] arrayOfString3 = localResources.getStringArray(j);
                                String[] arrayOfString4 = localResources.getStringArray(k);
                                String[] arrayOfString5 = localResources.getStringArray(m);
                                // The expander begins with the current playlist's source arrays,
                                // then expands them with the resource arrays.
                                this.playlistExpander.files = localPlaylist1.sourceFiles;
                                this.playlistExpander.titles = localPlaylist1.sourceTitles;
                                this.playlistExpander.descriptions = localPlaylist1.sourceDescriptions;
                                this.playlistExpander.types = localPlaylist1.sourceTypes;
                                localPlaylist2 = this.playlistExpander.addTracks(arrayOfString2, arrayOfString3, arrayOfString4, arrayOfString5).build();
                            } else {
                                localPlaylist2 = null;
                            }
                        } else {
                            localPlaylist2 = null;
                        }
                    } else {
                        localPlaylist2 = null;
                    }

                    // A cancel during expansion overrides any result.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        PlaylistStatus localPlaylistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(localPlaylistStatus);

                        broadcastError(null, playlistId);
                        return;
                    }

                    if (localPlaylist2 != null) {
                        PlaylistStatus localPlaylistStatus = PlaylistStatus.EXPANDED;
                        setStatus(localPlaylistStatus);

                        // AudioService receives the expanded playlist, which becomes current before
                        // the broadcast.
                        AudioService.onPlaylistExpanded(localPlaylist2);
                        if (localPlaylist2 != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = localPlaylist2;
                            localIntent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                            this.broadcastManager.sendBroadcast(localIntent);
                        }

                        // The save starts after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (n != 0) {
                            savePlaylist(localPlaylist2, str1);
                            return;
                        }
                    } else {
                        PlaylistStatus localPlaylistStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(localPlaylistStatus);

                        broadcastError(null, playlistId);
                    }
                    return;
                }

                PlaylistStatus localPlaylistStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(localPlaylistStatus);

                broadcastError(null, null);
                return;
            }

            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.SAVE".equals(str)) {
                PlaylistStatus localPlaylistStatus = PlaylistStatus.SAVING;
                setStatus(localPlaylistStatus);

                String str2 = paramIntent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME");

                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, str2);
                return;
            }

            // cancelling is handled in onStartCommand
            boolean bool = "com.Miralix.AllSong.Audio526650.PlaylistManager.action.CANCEL".equals(str);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy. The intent is still passed to super and reaches onHandleIntent,
        // which ignores it.
        if (intent != null) {
            String str = intent.getAction();
            if ("com.Miralix.AllSong.Audio526650.PlaylistManager.action.CANCEL".equals(str)) {

                // Nothing in this class resets the flag. Later intents handled by this instance
                // see it as cancelled.
                this.cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
