/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A LOAD reads a file into the static current playlist,
 * an EXPAND rebuilds that playlist with tracks from string-array resources and can then save it,
 * and a SAVE writes it to a file. Every step goes through setStatus, which keeps the status in a
 * field and in SharedPreferences, so the static query methods can read it without a service
 * instance. A CANCEL is acted on in onStartCommand on the main thread, which flags the running
 * loader or expander through volatile fields.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio526658_PlaylistManager extends IntentService {


    /**
     * Sets the maximum age to 0, which makes loadPlaylist skip the age check. The one-day default
     * in onHandleIntent therefore applies only to LOAD intents built without this extra.
     */
    static Intent newLoadIntent( Context context, String fileName ) {
        // Create intent with the load action for this service.
        Intent intentToReturn = new Intent(
                "com.Miralix.AllSong.Audio526658.PlaylistManager.action.LOAD",
                null, context, Audio526658_PlaylistManager.class );

        // Add the specified file name as an extra parameter.
        intentToReturn
                .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.FILENAME", fileName );

        // Add maximum file age extra parameter: 0 milliseconds.
        intentToReturn
                .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        0L );

        return
                intentToReturn;
    }

    /**
     * The action strings used here start with this prefix, but the extra keys do not: they begin
     * with "com.Miralix.AllSong.PlaylistManager.extra.".
     */
    public static String getActionPrefix() {
        return "com.Miralix.AllSong.Audio526658.PlaylistManager.";
    }

    /**
     * Static, so it outlives any one service instance. LOAD and EXPAND set it, EXPAND and SAVE
     * read it, and other code can reach it through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * The fields are volatile because onStartCommand writes or cancels them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Only setStatus should assign this field, so that it stays in step with the stored copy that
     * readStatus returns.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio526658_PlaylistManager() {
        super( "Audio526658_PlaylistManager" );
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Every broadcast goes through this field, so it must be set before the first intent is
        // handled.
        broadcaster =
                LocalBroadcastManager
                        .getInstance( this );
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader is
     * cancelled or fails without throwing. A cancel leaves the status as it was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMsec ){

        Playlist playlistToReturn = null;
        this.loader = new Playlist.PlaylistLoader();

        if ( this.loader != null ) {
            try {
                // Load the playlist.

                long now = System.currentTimeMillis();

                // The time is taken before the read, so the time spent reading is not counted in
                // the file's age.
                this.loader.read( this, fileName );

                if ( ! this.loader.isCancelled() &&
                        ! this.loader.hasFailed() ) {

                    // A timestamp later than now gives a negative age, and the check below counts
                    // that file as stale.
                    long ageOfPlaylistFile = now - this.loader.timestampMillis;

                    // For example, with a maximum of 86,400,000 ms and a file written 90,000,000
                    // ms ago, both tests fail and the status becomes STALE. A maximum of 0 or less
                    // accepts a file of any age.
                    if ( maxAgeMsec <= 0 ||
                            ( ageOfPlaylistFile >= 0 &&
                                    ageOfPlaylistFile <= maxAgeMsec )) {

                        playlistToReturn =
                                this.loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // The audio service is told before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded( playlistToReturn );
                    } else {
                        // Playlist file older than max age.

                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( this.loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }

            } catch ( FileNotFoundException fnfe ) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise never be reached.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                e.printStackTrace();
            }
        }

        return
                playlistToReturn;
    }

    /**
     * Reads the status that setStatus stored in SharedPreferences, not the in-memory field, so it
     * reflects the last status set by any instance of this service. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper ctxWrapper ) {
        PlaylistStatus playlistStatusToReturn =
                PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                ctxWrapper
                    .getSharedPreferences(
                        "com.Miralix.AllSong.Audio526658.PlaylistManager",
                        Context.MODE_PRIVATE );
        if ( sharedPrefs != null ) {
            if ( sharedPrefs.contains( "STATUS" ) ) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                playlistStatusToReturn =
                        PlaylistStatus
                            .valueOf( sharedPrefs
                                .getString( "STATUS",
                                            PlaylistStatus.UNKNOWN.name() ));
            }
        }

        return
                playlistStatusToReturn;
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the file name on
     * success. A null playlist, a null or empty file name, or an IOException leaves saved false,
     * so the method ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {
        boolean saved = false;

        if (playlist != null &&
                fileName != null && ! "".equals( fileName )) {

            setStatus( PlaylistStatus.SAVING );

            // Replacing the loader field means a cancel or onDestroy during the write acts on this
            // writer, not on any earlier reader.
            this.loader =
                    new Playlist.PlaylistLoader( playlist );

            if ( this.loader == null )
                return;

            try {
                this.loader
                    .write( this, fileName );

                setStatus( PlaylistStatus.SAVED );
                saved = true;

                Intent broadcast =
                        new Intent();
                broadcast
                    .setAction( "com.Miralix.AllSong.Audio526658.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( "com.Miralix.AllSong.PlaylistManager.extra.FILENAME", fileName );
                this.broadcaster.sendBroadcast( broadcast );

            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }

        // Status is set before broadcastError because the broadcast reports the current value of
        // the status field.
        if ( ! saved ){
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
        }

    }

    /**
     * Callers must call setStatus first, because the STATUS extra is read from the field. The file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast =
                new Intent();
        broadcast
                .setAction( "com.Miralix.AllSong.Audio526658.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.Miralix.AllSong.PlaylistManager.extra.STATUS", this.status.name() );
        if (fileName != null)
            broadcast.putExtra( "com.Miralix.AllSong.PlaylistManager.extra.FILENAME", fileName );
        if (playlistId != null)
            broadcast.putExtra( "com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        this.broadcaster.sendBroadcast(broadcast);
    }

    private void setStatus( PlaylistStatus newStatus ) {
        this.status = newStatus;

        SharedPreferences prefs =
                getSharedPreferences(
                    "com.Miralix.AllSong.Audio526658.PlaylistManager",
                    Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor =
                        prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                // commit writes synchronously before returning, unlike apply, so a readStatus call
                // made after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * These three checks read the stored status, so they can be asked from outside the service,
     * for example before starting a new job.
     */
    static boolean isLoadingOrExpanding( ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus( ctxWrapper );
        return ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper ctxWrapper ) {
        PlaylistStatus status = readStatus( ctxWrapper );
        return ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }

    static boolean isExpanding(ContextWrapper ctxWrapper ) {
        PlaylistStatus status = readStatus( ctxWrapper );
        return ( status == PlaylistStatus.EXPANDING );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in arrival order, so
     * LOAD, EXPAND and SAVE jobs never overlap within one service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ( "com.Miralix.AllSong.Audio526658.PlaylistManager.action.LOAD".equals(action)) {

                setStatus( PlaylistStatus.LOADING );

                final String fileName =
                        intent.getStringExtra(
                                "com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                // Defaults to one day, in milliseconds, when the intent has no age extra.
                final long maxAgeMsec =
                        intent.getLongExtra(
                                "com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS );

                // A missing or empty name fails at once, before a loader is created.
                if ( fileName == null || "".equals( fileName )) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                Playlist playlist =
                        loadPlaylist( fileName, maxAgeMsec );

                // This check also covers a cancel that arrives after the read finished, because
                // onStartCommand sets the cancelled flag even when there is no loader to stop.
                if ( cancelled ||
                        ( this.loader != null && this.loader.isCancelled() ) ||
                        ( this.expander != null && this.expander.isCancelled() )) {

                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

		    	if ( playlist != null ){
                    if ( playlist != null ) {
                        // Broadcast playlist loaded.

                        Intent broadcast =
                                new Intent();
                        broadcast
                            .setAction( "com.Miralix.AllSong.Audio526658.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        // The current playlist is stored before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", fileName);
                        broadcast
                            .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast playlist not loaded.

                    Intent broadcast =
                            new Intent();
                                broadcast
                                    .setAction( "com.Miralix.AllSong.Audio526658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set by loadPlaylist.
                    broadcast
                        .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.STATUS",
                                        this.status.name() );
                    broadcast
                        .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.FILENAME",
                                        fileName );
		    		broadcaster.sendBroadcast(broadcast);
                }

            } else if ( "com.Miralix.AllSong.Audio526658.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;
                String playlistId = null;

                // Expansion works on whatever the last LOAD or EXPAND left in the static field.
                // With none there, it fails with ERROR_EXPANDING.
                final Playlist playlistToExpand =
                        currentPlaylist;

                if ( playlistToExpand == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                if ( playlistToExpand != null )
                    playlistId =
                            playlistToExpand.id;

                // All four resource ids default to 0, and Resources.getStringArray throws
                // NotFoundException for id 0, so EXPAND intents need every one of these extras.
                final int filesResId =
                        intent.getIntExtra(
                                "com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int titlesResId =
                        intent
                            .getIntExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID",
                                0 );
                final int descrResId =
                        intent
                            .getIntExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0 );
                final int trackTypesResId =
                        intent
                            .getIntExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0 );
                final String fileName =
                        intent
                            .getStringExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a null file name with the save flag set still asks
                // for a save, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ( ! "".equals( fileName ) &&
                        intent
                            .getBooleanExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false ));
                // The cancel check comes before any resources are read, so a cancel received
                // earlier ends this job straight away.
                if ( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistToExpand.id );
                    return;
                } else if ( playlistToExpand != null ) {
                    Resources r = getResources();

                    if ( r != null ) {
                        // Create new playlist expander.

                        this.expander =
                                new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title );

                        // The expander takes the current playlist's id and title. The fields
                        // copied below carry the offset, author, description and artwork into the
                        // rebuilt playlist.
                        if ( this.expander != null ) {
                            String[] files =
                                    r.getStringArray( filesResId );
                            String[] titles =
                                    r.getStringArray( titlesResId );
                            String[] descriptions =
                                    r.getStringArray( descrResId );
                            String[] trackTypes =
                                    r.getStringArray( trackTypesResId );

                            this.expander
                                .startAudioOffset =
                                    playlistToExpand
                                        .startAudioOffset;
                            this.expander
                                .author =
                                    playlistToExpand
                                        .author;
                            this.expander
                                .description =
                                    playlistToExpand
                                        .description;
                            this.expander
                                .artwork =
                                    playlistToExpand
                                        .artwork;

                            // The four arrays are passed together to addTracks, and build produces
                            // the new playlist.
                            playlist =
                                this.expander
                                    .addTracks( files, titles, descriptions,
                                            trackTypes )
                                    .build();
                        }
                    }
                }

                // The expander may have been cancelled from the main thread while addTracks ran,
                // and that takes priority over a result.
                if ( this.expander != null && this.expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }

                if ( playlist != null ){

                    // Send broadcast.
                    setStatus( PlaylistStatus.EXPANDED );

                    // As with loading, the audio service is told before the EXPANDED broadcast,
                    // and the current playlist is replaced before it.
                    AudioService.onPlaylistExpanded(playlist);

                    if ( playlist != null ) {
                        Intent broadcast =
                                new Intent();
                        broadcast
                            .setAction( "com.Miralix.AllSong.Audio526658.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                        currentPlaylist = playlist;
                        broadcast
                            .putExtra( "com.Miralix.AllSong.PlaylistManager.extra.PLAYLIST_ID",
                                       playlist.id );
                        broadcaster.sendBroadcast( broadcast );
                    }

                    // Save expanded playlist.
                    if ( saveAfterExpanding ) {
                        // The save runs on the same worker thread, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist( playlist, fileName );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }

            } else if ( "com.Miralix.AllSong.Audio526658.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, and ends in ERROR_SAVING if there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist =
                        currentPlaylist;
                final String fileName =
                        intent
                            .getStringExtra(
                                    "com.Miralix.AllSong.PlaylistManager.extra.FILENAME");
                savePlaylist( playlist, fileName );

            } else if ( "com.Miralix.AllSong.Audio526658.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued for the worker, so
     * a CANCEL can reach a job still running in onHandleIntent.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( "com.Miralix.AllSong.Audio526658.PlaylistManager.action.CANCEL".equals(action)) {

                // The flag is checked by onHandleIntent after a load and before an expansion, so
                // it also catches a cancel that came between steps.
                this.cancelled = true;

                if ( this.loader != null ) {
                    this.loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( this.expander != null )
                    this.expander.cancel();

                // super.onStartCommand is still called after this, so the CANCEL intent is also
                // queued; onHandleIntent treats it as a no-op.
                stopSelf();            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading, or writing outside a SAVING status, is cancelled as the
        // service stops. While the status is SAVING, the write is left to finish.
        if ( this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                ( this.loader.isReading() || this.loader.isWriting() )) {
            this.loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is pending or running is cancelled, so a finished one is left as
        // it is.
        if ( this.expander != null &&
                ( this.expander.isPending() || this.expander.isRunning() ))
            this.expander.cancel();

        super.onDestroy();
    }
}
