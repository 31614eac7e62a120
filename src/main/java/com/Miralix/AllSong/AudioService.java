/*
 * Keeps one MediaPlayer per track: playTrack releases the old one, builds a new one and prepares
 * it asynchronously, and the player's prepared, completion, error and seek callbacks drive
 * playback from there. setState is the one place the state changes; it copies the state into the
 * playlist, broadcasts it and moves the service in and out of the foreground. An autoplay request
 * for a playlist the service does not hold waits in the pending fields until a playlist manager
 * reports that playlist through the static hooks, which move to the main thread. Screens read
 * state through the binder and getters and send commands as start intents.
 */
package com.Miralix.AllSong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer: bundled asset files, remote files and
 * live streams. The screens bind to it (action START) for its state and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is sent as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Player states. The names travel in the STATE extra of STATE_CHANGED and are parsed back
     * with valueOf, so they must not change.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * The action strings are private; screens get them through getPlayAction and the other action
     * getters.
     */
    private static final String ACTION_PLAY = "com.Miralix.AllSong.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Miralix.AllSong.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Miralix.AllSong.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Miralix.AllSong.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Miralix.AllSong.audio.action.NEXT";

    /**
     * Created in onCreate on Android O and later; buildNotification posts on it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** Main-thread handler; the managers call the static hooks from their worker threads. */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running instance, or null; set and cleared on the main thread. */
    private static AudioService runningService;

    /**
     * Position in ms at which the next prepared track starts. It is used once, then reset to 0.
     */
    public int startPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    private String nowPlayingText = "";
    /** True when the next PLAY of the paused track continues it instead of starting it again. */
    private boolean resumePending;
    /** False when a pause arrived while the track was still preparing. */
    private boolean playWhenPrepared;

    /** Autoplay request waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 until an autoplay request sets it, and read only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex = -1;
    /**
     * findTrack uses it to locate the track when the loaded playlist holds its tracks in another
     * order; null skips that search.
     */
    private String pendingTitle;
    /** Asks the playlist manager to load the pending playlist. */
    private PendingIntent pendingLoadIntent;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * Called by the playlist managers after a saved playlist was loaded. A pending autoplay PLAY
     * for this playlist id adopts it and starts its track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The post moves adoption onto the main thread with all other state changes;
        // runningService is read when the post runs, so a service destroyed in between is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null)
                    runningService.adoptPendingPlaylist(playlist);
            }
        });
    }

    /**
     * Called by the playlist managers after a playlist was expanded, with the expanded playlist;
     * a pending autoplay PLAY takes it as it takes a loaded one.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        // Takes the same path as a loaded playlist: only a pending autoplay with a matching id
        // reacts.
        onPlaylistLoaded(playlist);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service, so a bound screen calls its
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static hooks can reach this instance.
        runningService = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26; on older versions NotificationCompat
        // ignores the channel id. Low importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            notificationManager.createNotificationChannel(chan);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance created meanwhile stays
        // reachable.
        if (runningService == this)
            runningService = null;
        releasePlayer();
        // The playlist stays reachable through getPlaylist and setPlaylist, so it is told playback
        // has ended rather than keep a playing state.
        if ((this.playlist != null) && (this.state != PlaybackState.Stopped))
            this.playlist.playerState = PlaybackState.Stopped;
        // true removes a foreground notification; the cancel also clears the one posted while
        // Paused, which is not tied to the foreground.
        stopForeground(true);
        this.notificationManager.cancel(R.id.audio_player_notification);
        super.onDestroy();
    }

    /**
     * Handles PLAY (extra TRACK_INDEX, -1 for the playlist's current track; the autoplay intent
     * adds PLAYLIST_ID, TITLE and PLAYLIST_LOAD_INTENT), PAUSE, STOP, PREVIOUS and NEXT.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 is also the default when the extra is missing.
            int index = intent.getIntExtra("com.Miralix.AllSong.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.Miralix.AllSong.extra.PLAYLIST_ID");
            if (playlistId == null) {
                play(index);
            } else {
                // Autoplay after a download: the screen that asked may be gone, so the playlist
                // is found by id, and loaded through the manager when the service lacks it.
                String title = intent.getStringExtra("com.Miralix.AllSong.extra.TITLE");
                // Same playlist: findTrack checks that the index still holds the track with TITLE.
                if ((this.playlist != null) && playlistId.equals(this.playlist.id)) {
                    play(findTrack(this.playlist, index, title));
                } else {
                    // A newer autoplay request overwrites an older pending one; only the last is
                    // played.
                    this.pendingPlaylistId = playlistId;
                    this.pendingTrackIndex = index;
                    this.pendingTitle = title;
                    // Without the extra this is null and no load is requested, but the request
                    // still waits for a hook call with its id.
                    this.pendingLoadIntent = intent.getParcelableExtra("com.Miralix.AllSong.extra.PLAYLIST_LOAD_INTENT");
                    requestPendingPlaylist();
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                // previous() moves the playlist's own index; advanceTo gets -1 as previousIndex,
                // so only a missing track stops playback.
                this.playlist.previous();
                advanceTo(this.playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        }
        // If the system kills the service, it is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek comes before start, so playback begins at the saved position; 0 means from the
        // start.
        if (this.startPosition > 0)
            mp.seekTo(this.startPosition);
        // Reset whether or not it was used, so it applies to one track only.
        this.startPosition = 0;
        if (this.playWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            // A pause that came while preparing lands here: the track becomes Paused, and the next
            // PLAY of the same item starts it.
            this.resumePending = true;
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; at the end of the list,
        // advanceTo stops.
        next(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The position is -1 when no track is loaded.
        broadcast(new Intent("com.Miralix.AllSong.broadcast.POSITION_CHANGED")
                .putExtra("com.Miralix.AllSong.extra.SEEK_POSITION", getCurrentPosition()));
    }

    /** The playlist the service plays, or null. */
    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Replaces the playlist; the track that plays keeps playing until the next PLAY. The new
     * list takes the service's state, a replaced list goes back to Stopped.
     */
    public void setPlaylist(Playlist playlist) {
        // Setting the same playlist again leaves its state as it is.
        if ((this.playlist != null) && (this.playlist != playlist))
            this.playlist.playerState = PlaybackState.Stopped;
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = this.state;
    }

    /** The track the player holds, or null before the first one. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public PlaybackState getState() {
        return this.state;
    }

    /** Title of the current track, shown by the screens. */
    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    /** True while a prepared track is playing or paused. */
    public boolean isTrackLoaded() {
        return (this.state == PlaybackState.Playing) || (this.state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network (a remote file or a live stream). */
    public boolean isStreaming() {
        // False before the first track; REMOTE, STREAM and PLAYLIST items all count as streaming.
        return (this.currentItem != null) && !this.currentItem.isAsset();
    }

    /** Duration of the loaded track in ms, or -1. */
    public int getDuration() {
        // Guarded by the state, so a stopped service answers -1 without touching the player.
        return isTrackLoaded() ? this.mediaPlayer.getDuration() : -1;
    }

    /** Position in the loaded track in ms, or -1. */
    public int getCurrentPosition() {
        return isTrackLoaded() ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Moves the loaded track to a position in ms. Before a track is loaded, the position becomes
     * the start position.
     */
    public void seekTo(int position) {
        // Example: seekTo(30000) while Stopped or Preparing sets startPosition, which onPrepared
        // applies to the track being or next prepared.
        if (isTrackLoaded())
            this.mediaPlayer.seekTo(position);
        else
            this.startPosition = position;
    }

    /** Sets whether the next PLAY of the paused track continues it. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays a track of the playlist; -1 means the current one, or the first. The paused track
     * continues when a resume is pending.
     */
    private void play(int index) {
        if (this.playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1)
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        AudioItem item = this.playlist.getItem(index);
        // Resuming needs all three: a pending resume, the Paused state and the same track;
        // otherwise the track is prepared again from startPosition.
        if (this.resumePending && (this.state == PlaybackState.Paused) && AudioItem.areSame(item, this.currentItem)) {
            this.resumePending = false;
            this.mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The index is stored before preparing, so the playlist already points at the new track
        // when TRACK_CHANGED goes out.
        this.playlist.setCurrentIndex(index);
        playTrack(index);
    }

    /** Pauses the playing track, or keeps a preparing one from starting. */
    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.mediaPlayer.pause();
            this.resumePending = true;
            setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            // The player keeps preparing; onPrepared then pauses instead of starting.
            this.playWhenPrepared = false;
        }
    }

    /** Stops playing and releases the player; the service ends once no screen is bound. */
    private void stop() {
        releasePlayer();
        this.resumePending = false;
        setState(PlaybackState.Stopped);
        // While an autoplay waits for its playlist, the service stays alive so the hook can still
        // find it.
        if (this.pendingPlaylistId == null)
            stopSelf();
    }

    /** Moves through the playlist as its repeat and shuffle modes say. */
    private void next(Playlist.AdvanceReason reason) {
        if (this.playlist == null) {
            stop();
            return;
        }
        // Kept so advanceTo can tell whether the playlist moved.
        int previousIndex = this.playlist.getCurrentIndex();
        this.playlist.next(reason);
        advanceTo(this.playlist.getCurrentIndex(), previousIndex);
    }

    /**
     * Plays the track the playlist moved to. No track, or no move with repeat off (the end of
     * the list), stops.
     */
    private void advanceTo(int index, int previousIndex) {
        // Example with repeat OFF: if next() leaves the index at 9, then 9 == 9 and playback
        // stops; with repeat on, the same index plays again.
        if ((index == -1) || ((index == previousIndex) && (this.playlist.repeatMode == Playlist.RepeatMode.OFF)))
            stop();
        else
            playTrack(index);
    }

    /** Prepares a track of the playlist from its start position and plays it when ready. */
    private void playTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The old player is released before a new one is made, so at most one exists.
        releasePlayer();
        this.currentItem = item;
        // A null or empty title falls back to the track_has_no_title text, which the notification
        // and error messages then show.
        this.nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : getString(R.string.track_has_no_title);
        // A new track cancels any resume or pause left from the previous one.
        this.resumePending = false;
        this.playWhenPrepared = true;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);

        // Order of broadcasts: TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new
        // title.
        broadcast(new Intent("com.Miralix.AllSong.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.Miralix.AllSong.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.Miralix.AllSong.extra.NOW_PLAYING_TEXT", this.nowPlayingText));
        try {
            if (item.isAsset()) {
                // Bundled files sit in the playlist's asset folder
                String folder = this.playlist.folder;
                // Example: folder "songs" and uri "a.ogg" open "songs/a.ogg"; a null or empty
                // folder opens "a.ogg" at the assets root. openFd needs the asset stored
                // uncompressed, or it throws and playback fails.
                AssetFileDescriptor afd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer takes its own copy of the descriptor, so closing it once
                // setDataSource returns does not affect playback.
                afd.close();
            } else {
                this.mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            this.mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            playbackFailed();
        }
    }

    /** Stops, then tells the screens which track could not be played. */
    private void playbackFailed() {
        String title = this.nowPlayingText;
        stop();
        // The error goes out after the Stopped state broadcast.
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    /** Asks the playlist manager for the playlist a pending autoplay PLAY waits for. */
    private void requestPendingPlaylist() {
        if (this.pendingLoadIntent != null) {
            try {
                // A cancelled intent is ignored; the request then waits until a playlist manager
                // reports its id.
                this.pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /** Takes the playlist a pending autoplay PLAY asked for and plays its track. */
    private void adoptPendingPlaylist(Playlist loaded) {
        // Reports for other playlists, or with no autoplay waiting, are ignored.
        if ((loaded == null) || (this.pendingPlaylistId == null) || !this.pendingPlaylistId.equals(loaded.id))
            return;
        // The index is found before the pending fields are cleared, because findTrack uses the
        // pending title.
        int index = findTrack(loaded, this.pendingTrackIndex, this.pendingTitle);
        this.pendingPlaylistId = null;
        this.pendingTitle = null;
        setPlaylist(loaded);
        // Cleared so the autoplay track starts from 0 and is never taken for a resume of a paused
        // track.
        this.startPosition = 0;
        this.resumePending = false;
        play(index);
    }

    /**
     * Returns the index, unless the track there lacks the given title and another track has it;
     * a reloaded playlist may hold its tracks in another order.
     */
    private static int findTrack(Playlist list, int index, String title) {
        AudioItem item = list.getItem(index);
        // Example: index 2 and title "B". With titles [A, C, B], item 2 is "B", so 2 is returned;
        // with [B, A, C], the search returns 0; with no "B" anywhere, 2 comes back unchanged. A
        // null title always returns the index.
        if ((title == null) || ((item != null) && title.equals(item.title)))
            return index;
        for (int i = 0; i < list.size(); i++) {
            item = list.getItem(i);
            if ((item != null) && title.equals(item.title))
                return i;
        }
        return index;
    }

    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            // Nulled so a second release does nothing.
            this.mediaPlayer = null;
        }
    }

    /** Records the state in the playlist, tells the screens and updates the notification. */
    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null)
            this.playlist.playerState = newState;
        broadcast(new Intent("com.Miralix.AllSong.broadcast.STATE_CHANGED")
                .putExtra("com.Miralix.AllSong.extra.STATE", newState.name())
                .putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0));
        switch (newState) {
            case Preparing:
            case Playing:
                // Calling startForeground on every Preparing and Playing also refreshes the
                // notification with the current title.
                startForeground(R.id.audio_player_notification, buildNotification(true));
                break;
            case Paused:
                // Stays visible, but can be swiped away
                stopForeground(false);
                this.notificationManager.notify(R.id.audio_player_notification, buildNotification(false));
                break;
            default:
                // Stopped: the foreground ends and the notification is removed.
                stopForeground(true);
                this.notificationManager.cancel(R.id.audio_player_notification);
                break;
        }
    }

    /**
     * The player notification: the track title, and a tap that opens the playlist's screen (the
     * activity named after the playlist's folder) with extra fromNotification.
     */
    private Notification buildNotification(boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setShowWhen(false);
        if (this.playlist != null) {
            builder.setContentText(this.playlist.title);
            if (this.playlist.folder != null) {
                Intent intent = new Intent();
                // Example: package com.Miralix.AllSong and folder "Audio526658" target the
                // activity com.Miralix.AllSong.Audio526658.
                intent.setClassName(this, AudioService.class.getPackage().getName() + "." + this.playlist.folder);
                intent.putExtra("fromNotification", true);
                // SINGLE_TOP with CLEAR_TOP brings back a screen that is already open instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With request code 0 and FLAG_UPDATE_CURRENT, every notification updates the
                // extras of one shared PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.Miralix.AllSong.broadcast.ERROR")
                .putExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }
}
