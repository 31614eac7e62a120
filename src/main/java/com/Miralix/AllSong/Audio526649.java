/*
 * Shows a track list with media controls and drives playback through a bound AudioService, with
 * downloads going to AudioCacheService and ringtone requests to SetRingtoneService. The playlist
 * field is the shared state between the list, the controls and the service. It is either built at
 * once from the track resource arrays or, when expandable, loaded or expanded by
 * Audio526649_PlaylistManager, whose result arrives in PlaylistManagerReceiver and is synced into
 * the service before the adapter redraws. Shuffle and repeat modes live in the preferences from
 * getPrefs and are read back before playlist or service values. onCreate sets up views and asks
 * for the playlist, onStart binds and registers the local receivers, and onStop saves, unbinds and
 * unregisters, in that lifecycle order. Setting a ringtone passes the write-settings check, then
 * the storage permission, then SetRingtoneService; track info shows progress dialog 3 and then
 * info dialog 2.
 */
package com.Miralix.AllSong;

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

/**
 * Activity for Audio526649.
 */
public class Audio526649 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean defaultFlag = true;

	/** Utility object for checking if parent activity is reachable. */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Toolbar color to be used. */
    private int toolbarSwatchColor;

    /** Status text to show in title text view. */
    private String statusText;

	/** Audio service object. */
	private AudioService audioService;

	/** Broadcast receiver for audio player. */
    private AudioServiceReceiver audioServiceReceiver;

	/** True if cache service bound, false if not. */
	private boolean cacheServiceBound;

	/** Cache service object. */
	private AudioCacheService audioCacheService;

	/** Broadcast receiver for set ringtone broadcast messages. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Broadcast receiver for playlist manager broadcast messages. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /** Task that syncs cached item states with the playlist. */
    private CacheSyncTask cacheSyncTask;

    /** Track info view. */
    private View trackInfoView;

    /** The Y position of the scroll view in the track info view. */
    int trackInfoScrollY;

    /** Title field in track info view. */
    String trackInfoTitle;

    /** Album field in track info view. */
    String trackInfoAlbum;

    /** Artist field in track info view. */
    String trackInfoArtist;

    /** Year field in track info view. */
    String trackInfoYear;

    /** Shoutcast stream metadata field in track info view. */
    String trackInfoShoutcast;

    /** Description field in track info view. */
    String trackInfoDescription;

    /** The track whose info is currently being retrieved. */
    AudioItem pendingTrackItem;

    /** The task that is retrieving the current track's info. */
    AsyncLoader pendingTrackInfoTask;

    /** Last Shoutcast address whose metadata could not be retrieved. */
    volatile String lastBadHtml;

    /** True if playlist can be expanded, false otherwise. */
    private boolean playlistExpandable;

    /** True to start playlist playing when connected, false to do nothing. */
    private boolean playFirstOnConnect;

    /** True if retaining instance for a configuration change, false otherwise. */
    private boolean retainingInstance;

    /**
     * Track list view; its adapter is a PlaylistAdapter, created once in refreshPlaylistAdapter
     * and reused afterwards.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePlaylistState reads the first fully visible row from it and
     * refreshPlaylistAdapter scrolls it back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    /** Refresh menu item. */
    private MenuItem refreshMenuItem;

    /** True to start refresh animation when menu item has been added to action bar, false to ignore. */
    private boolean progressPending;

    /** True if a refresh action menu item is needed, false otherwise. */
    private boolean refreshNeeded;

    /** True if showing track info. */
    boolean showingTrackInfo;

    /** Playlist that defines the tracks to play. */
    private Playlist playlist;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private PlaylistSource cacheSession;

	/** Seekbar in the layout. */
	private SeekBar seekBar;

	/** Current time text view in the layout. */
	private TextView currentTimeView;

	/** Total time text view in the layout. */
	private TextView totalTimeView;

	/** Track title text view in the layout. */
	private TextView trackTitleView;

	/** Play button in the layout. */
	private ImageButton playButton;

	/** Pause button in the layout. */
	private ImageButton pauseButton;

    /** Station index used for the default share text. */
    int stationIndex = -1;

    /** The type of ringtone to set if permission was granted. */
    private int pendingRingtoneType = -1;

    /** The track index to use to set the ringtone. */
    private int pendingTrackIndex = -1;

    /** Player type from preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused afterwards, so each later message updates the
     * same toast object.
     */
    private Toast toast = null;

    /**
     * Starts as the same translucent white as inactiveColor; applyToolbarTheme replaces it with
     * the swatch or the toolbar theme's primary text color.
     */
    private int activeColor = 0xDFFFFFFF;

    /**
     * Used for the shuffle and repeat icons when their mode is off; applyToolbarTheme derives it
     * from the toolbar theme's secondary text color, or leaves it equal to activeColor when no
     * toolbar theme resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /** True if audio service is bound, false otherwise. */
    private boolean serviceBound = false;

    /** True if audio service is binding, false otherwise. */
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether onContextItemSelected
     * acts on them; the share flag only controls the action bar item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar with its
     * icon or removed from the menu; shareMenuEnabled above only governs the share entry in a
     * track's context menu.
     */
    private boolean shareActionVisible = true;

	/** Current state of blinking status */
	private boolean statusBlinkVisible = false;

	/** Handler for posting to the main thread */
	private final Handler handler = new Handler();

    /** Initial display rotation on screen. */
    private int displayRotation = -1;

	/** Track to play automatically, or -1 for none. */
	private int autoPlayTrackIndex = -1;

    /**
     * Request code for the system write-settings screen, kept apart from the ringtone types 1 to 3
     * that handleRingtonePermission uses as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/** Handle connect/disconnect from audio service */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
            // The binder carries a reference to the service object; the cast expects the bound
            // service to hand back a LocalBinder.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
            // The refresh runs before any playlist handover so the seek bar, times and buttons
            // reflect a track the service may already be playing.
            refreshPlaybackUi();
            // A service paused on this screen's list makes the time view blink, matching what the
            // Paused broadcast does in AudioServiceReceiver.
            if ((audioService != null) && (isPlayingPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
                startStatusBlink();

			// Reconciles the two lists: when the service already plays this list, the screen
			// adopts the service's copy; when the service holds nothing, it receives this screen's
			// list.
			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // If the current playlist is active with the audio service then use the service's copy
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        // Adopting the service's instance means the current index and shuffle
                        // order seen by the rows are the ones the service advances.
                        playlist = audioServicePlaylist;
                        // Clears the service's start position and resume flag before the screen
                        // works with the adopted list.
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        // The adapter may not exist yet if the playlist is still loading; then
                        // refreshPlaylistAdapter attaches the list later.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else	// audio service has an empty list
				{
					// A missing or empty service list is replaced with this screen's list, so
					// later play, skip and seek actions have tracks to act on.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePending(false);
				}

				// An AutoPlayTrack index from the launching intent takes priority over
				// playFirstOnConnect; both are cleared after use so a later reconnect does not
				// start playback a second time.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                }
            	else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The icons read the stored modes first, so they are correct even when no playlist has
            // arrived yet.
            updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

    /** Handle connect/disconnect from audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Same LocalBinder pattern as the player connection above.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file, then passes this screen's own
            // cache file name for merging and deletion.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio526649_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheSession belongs to this binding and is dropped with it.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

	/** Blinks current time view while playback is paused */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
        public final void run()
        {
        	// Nothing to toggle until setCurrentTimeText or a similar call has looked the time
        	// view up.
        	if (currentTimeView == null) return;

			// Each tick flips visibility, so the time shows on every second tick; stopStatusBlink
			// forces it visible again when blinking ends.
			currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			statusBlinkVisible = !statusBlinkVisible;
        }
	});

    /** Progress updater for moving play time seek bar. */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The updater reschedules itself, so it stops on its own once the service reference is
            // gone or onStop has released the seek bar.
            if (audioService == null) return;

            if (seekBar == null) return;
            // The service reports -1 when it has no position; that case shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Reschedules every second only while the service plays; a pause or stop ends the
            // loop, and refreshPlaybackUi posts it again when playback resumes.
            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds the share text for an audio item.
     * @param audioItem The audio item to describe.
     * @return The "listening to" text.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // With a null item, or an item with neither a title nor a uri, the result is empty.
        String nowPlayingText = "";

        // Builds "title (album, artist, year)" with only the non-empty parts inside the brackets,
        // then adds the uri for remote items.
        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String title = audioItem.title;
                String album = audioItem.album;
                boolean albumIsGood = album != null ? album.length() > 0 : false;
                String artist = audioItem.artist;
                boolean artistIsGood = artist != null ? artist.length() > 0 : false;
                String year = audioItem.year;
                boolean yearIsGood = year != null ? year.length() > 0 : false;

                // The bracket opens only if at least one of album, artist or year is non-empty,
                // and closes under the same test below.
                if ((albumIsGood) || (artistIsGood) || (yearIsGood))
                    title += " (";

                if (albumIsGood)
                    title += album;

                // A comma goes before the artist only when an album already sits in the bracket.
                if (artistIsGood)
                    if (albumIsGood)
                        title += ", " + artist;
                    else
                        title += artist;

                // The year gets a comma when anything precedes it; e.g. album "Live", no artist,
                // year "1999" gives "Song (Live, 1999)", while only a year gives "Song (1999)".
                if (yearIsGood)
                    if (artistIsGood)
                        title += ", " + year;
                    else if (albumIsGood)
                        title += ", " + year;
                    else
                        title += year;

                if ((albumIsGood) || (artistIsGood) || (yearIsGood))
                    title += ")";

                nowPlayingText = title;

                // Remote items get their uri appended after a space, e.g. title "Song" with uri U
                // gives "Song U"; an item with no title falls to the branch below and uses the uri
                // alone.
                if (audioItem.isRemote())
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " " + audioItem.uri;
                    else
                        nowPlayingText = audioItem.uri;
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                nowPlayingText = audioItem.uri;
        }

        // The caller checks the length of this string, so nothing is formatted when it is empty.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Sets a ringtone once external storage permission is available, asking for it if needed.
     * @param ringtoneType The menu ringtone type (1 ringtone, 2 notification, 3 alarm).
     * @param index The item's index in the audio list.
     */
    private void handleRingtonePermission(int ringtoneType, int index)
    {
        // Stored first so the rationale dialog and onRequestPermissionsResult still know which
        // track and type to use after the asynchronous permission round trip.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is started; when it
        // already is, the switch below runs at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user confirms a dialog first and the
            // request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The menu ringtone type doubles as the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to the
                                // ringtone type to set.
                                ActivityCompat.requestPermissions(Audio526649.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            // Any other button value is treated like Cancel and forgets the
                            // pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog without a button also forgets the pending request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system permission prompt is shown directly, again with the
            // menu type as request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        // Menu types 1, 2 and 3 map to service types 1, 2 and 4; e.g. the alarm menu entry, type
        // 3, becomes service type 4. Any other value sets nothing.
        switch (ringtoneType)
        {
            case 1:
                setRingtoneFromTrack(index, 1);
                break;
            case 2:
                setRingtoneFromTrack(index, 2);
                break;
            case 3:
                setRingtoneFromTrack(index, 4);
                break;
            default:
                break;
        }

        // Clear ringtone state
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /** Asks the playlist manager to load the saved playlist. */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager runs as a service and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.Miralix.AllSong.Audio526649.PlaylistManager.action.LOAD", null, this, Audio526649_PlaylistManager.class);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        // onCreate passes one day (86400000 ms) normally and 0 while track info is showing or
        // being fetched; onRestart passes one day.
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Fills the track info fields from an item and its stream metadata. */
    private void setTrackInfo(AudioItem item, IcyMetadata metadata)
    {
        String shoutcastText;
        // IcyMetadata.empty() is compared by reference, so it counts as "no metadata" only when it
        // is the shared empty instance itself.
        if ((metadata != null) && (metadata != IcyMetadata.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream goes under the item title after a blank line, e.g. item
            // "Station" and stream title "Band - Tune" give "Station", an empty line, then "Band -
            // Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // streamStatus is treated as a flag: any non-zero value shows the online status text.
            shoutcastText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            // Without usable metadata only the item title is kept and the Shoutcast text is empty,
            // which makes onPrepareDialog hide that section.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked on every call, so those rows of the info dialog stay
        // hidden whatever the item holds.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description may be null; onPrepareDialog hides the section for null and empty alike.
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track info dialog. */
    private void showTrackInfo(final AudioItem item, final IcyMetadata metadata)
    {
        // Cleared at once so onSaveInstanceState stops saving the item and cancelling the progress
        // dialog finds no task.
        this.pendingTrackInfoTask = null;
        this.pendingTrackItem = null;

        // Posting to the handler, created on the main thread, runs the dialog swap there whichever
        // thread the loader callback used.
        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog drops the managed progress dialog instance, so onCreateDialog
                    // builds a fresh one for the next info request.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2), because onPrepareDialog fills the info
                    // view only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /** Updates shuffle icon to reflect current settings. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SHUFFLE only recolors the current image with activeColor; the other modes also reset
            // the drawable before dimming it.
            switch (mode)
            {
                case SHUFFLE:
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Sets the shuffle mode in all lists and saves it to preferences. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            // Turning shuffle on reshuffles straight away; turning it off only changes the mode
            // field and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        // The service's list is updated too, because it may be a separate instance that the
        // service advances through.
        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            // If the service holds the very same instance it was already shuffled above, so it is
            // not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ((this.playlist == null) || (!audioServicePlaylist.isSameInstance(this.playlist)))
                    audioServicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        // getShuffleMode reads these preferences before any playlist value, so this write is what
        // the icons, menus and later playlists pick up.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    }

    /**
     * ONE_TRACK gets its own drawable; ALL_TRACKS and OFF share the plain repeat drawable and
     * differ only by color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            switch (mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Sets the repeat mode in all lists and saves it to preferences. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Unlike shuffle, the service is told through its own setter rather than through a field
        // on its playlist.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            this.showToast(message);
    }

    /** Shows a confirmation dialog with the same listener on both buttons. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons call the same listener, which tells them apart by the which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Updates play/pause buttons based on playlist state. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of another list counts as not playing here, so this screen shows Play while the
        // service plays something else.
        playing = playing && isPlayingPlaylist();
        // Views are looked up lazily; when both exist, exactly one of play and pause is visible
        // and the other is GONE.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

	/** Returns true if a cached file exists. */
	private boolean hasCachedFile(String fileName)
	{
        // A null or empty file name, or no bound cache service, counts as "not cached".
        if ((this.audioCacheService == null) || (fileName == null) || (fileName.length() <= 0))
            return false;

		// The file on disk is checked, not only the cache record, so a record whose file has been
		// deleted reports false.
		String filePath = this.audioCacheService.getFilePath(fileName);
		File file = new File(filePath);
		return file.exists();
	}

	/** Returns true if the Shoutcast metadata for this address has not failed before. */
	private boolean isNewHtml(String uri)
	{
		// Only the last failing address is remembered; a second failing stream replaces it, after
		// which the first would be queried again. A null uri counts as not new.
		return (uri != null) && (!uri.equals(this.lastBadHtml));
	}

    /** Ask the user for permission to modify system settings. */
    private void requestSettingsPermission(int ringtoneType, int index)
    {
        // Stored so onActivityResult can continue with handleRingtonePermission once the settings
        // screen returns.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen where the user allows this app to modify system
                        // settings; its result returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent request = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri narrows that screen to this app's own entry.
                        request.setData(Uri.parse("package:com.Miralix.AllSong"));
                        startActivityForResult(request, REQUEST_WRITE_SETTINGS_PERMISSION);
                        return;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

	/** Points the audio service to a newly loaded playlist, keeping the current track if possible. */
	private void syncPlaylist(Playlist sourcePlaylist)
	{
		// Does nothing without a bound service or a new list.
		if ((this.audioService != null) && (sourcePlaylist != null))
		{
			Playlist audioServicePlaylist = this.audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list still matches this screen's old playlist, the index work
				// below is skipped and the new list simply replaces it.
				if (!audioServicePlaylist.matches(this.playlist))
				{
					// A service list from a different source is left alone and nothing is handed
					// over, so another screen's playback keeps running.
					if (!audioServicePlaylist.isSamePlaylist(sourcePlaylist))
						return;

					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the playing item is looked up in the new list,
					// first as an item and then by uri.
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					if ((currentTrackIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem()))
					{
						AudioItem currentAudioItem = this.audioService.getCurrentItem();
						if (currentAudioItem != null)
						{
							currentTrackIndex = sourcePlaylist.indexOf(currentAudioItem);
							if (currentTrackIndex == -1)
                                currentTrackIndex = sourcePlaylist.indexOfUri(currentAudioItem.uri);
						}
						else
							currentTrackIndex = -1;
					}
					// An item not found gives -1, which is not applied, so the new list keeps its
					// own current index. E.g. the service plays an item at index 3 of the old
					// list; if the new list holds it at index 5, indexOf returns 5 and 5 becomes
					// current.
					if (sourcePlaylist.isValidIndex(currentTrackIndex))
						sourcePlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The new list takes over the service's playback state, which savePlaylistState
				// later stores under playerState.
				sourcePlaylist.playerState = this.audioService.getState();
			}

			// Reached after syncing and also when the service had no list at all.
			this.audioService.setPlaylist(sourcePlaylist);
			this.audioService.startPosition = 0;
		}
	}

    /** Shows a reusable toast. */
    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /** Applies the active and inactive colors to the media controls. */
    private void applyToolbarTheme(int swatchColor)
    {
        int toolbarTheme;

        // -1 means no swatch: the toolbar theme's primary text color is used, or activeColor keeps
        // its value if the theme attribute resolves to 0.
        if (swatchColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = swatchColor;
            }
        }
        else
        {
            this.activeColor = swatchColor;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary text color,
        // which is derived from activeColor.
        this.inactiveColor = this.activeColor;

        toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);

        // Play, pause, skip, title and time views take activeColor; shuffle and repeat start in
        // inactiveColor until updateModeIcons recolors them.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.activeColor);

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.activeColor);

        ImageView previousButton = (ImageView) this.findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.activeColor);
    }

    /**
     * Starts the service that sets a track as ringtone, notification or alarm sound.
     * @param index The index of the track.
     * @param ringtoneType The ringtone type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setRingtoneFromTrack(int index, int ringtoneType)
    {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and for type 1 a phone radio; each failure shows a long toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // ringtoneType must be 1, 2 or 4 here, since getRingtoneTypeName throws for any other
            // value.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem;
        if (this.playlist.isValidIndex(index))
            selectedItem = this.playlist.getItem(index);
        else
            selectedItem = null;

        if (selectedItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as ringtones
        if (selectedItem.type.isStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A plain ringtone, type 1, also needs a phone radio; notification and alarm sounds do
        // not.
        if ((!this.hasCellularRadio()) && (ringtoneType == 1))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

		// The service receives the item, the playlist folder and the type, and reports back
		// through RINGTONE_SET or ERROR broadcasts caught by SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Miralix.AllSong.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.Miralix.AllSong.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.Miralix.AllSong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /** Total time text view in the layout. */
    private void setTotalTimeText(String text)
    {
        // Looked up lazily on first use.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

	/** Plays a track of the playlist. */
    private void playTrack(int index)
    {
        // The index is applied to the playlist first, so the list's current track moves even when
        // the start below does not happen.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        // Asking the adapter for the item doubles as a range check: an index with no item, or no
        // bound service, starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePending(false);

            // Starting the service, not only binding it, lets playback continue after this screen
            // unbinds in onStop; the intent names the track to play.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi take the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected refreshes
            // the controls then, so the refresh here is skipped.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /** View for setting current time in the layout. */
    private void setCurrentTimeText(String text)
    {
        // Looked up lazily on first use.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /** Name of the analytics event for this activity type. */
    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Return the name of the ringtone type that we are setting. */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResId;

        // Uses the service type values 1, 2 and 4, not the menu values; menu value 3 would throw
        // here.
        switch (ringtoneType)
        {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(nameResId);
    }

    private void setTrackTitle(String title)
    {
        // Kept even when the view is missing, because onSaveInstanceState stores it and other code
        // compares it against the no_track text.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /** Asks the playlist manager to expand the playlist from the built-in track arrays. */
    private void requestPlaylistExpand()
    {
        // The playlist shell travels through the manager's static slot, while the track arrays go
        // by resource id in the intent.
        Intent intent = new Intent("com.Miralix.AllSong.Audio526649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526649_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio526649/playlist_967578_739462_526649";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // PlaylistManagerReceiver later reads the result back from this same slot through
        // getCurrentPlaylist.
        Audio526649_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526649_track_files);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526649_track_titles);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526649_track_descriptions);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526649_track_types);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        // The expanded list is saved under the same JSON file name that requestPlaylistLoad and
        // savePlaylist use.
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast with
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

	/**
	 * Attaches the current playlist to the list, restores the saved scroll row and, if requested,
	 * starts playback once the service is bound.
	 */
	private void refreshPlaylistAdapter()
	{
        // Nothing can be shown before onCreate has found the list view.
        if (this.recyclerView == null) return;

        // The adapter is created once; later calls only swap in the new playlist so the list keeps
        // its adapter.
        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio526649));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Scroll to saved position
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        // These are the activity's own private preferences, separate from getPrefs, where
        // savePlaylistState stored the list row.
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        // Auto-start needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected.
        if ((this.playlist != null) && (this.audioService != null))
        {
            boolean isPlayingCurrentPlaylist;
            if (this.autoPlayTrackIndex >= 0)
            {
                isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Starts only while the service is stopped, or paused on a different list; a
                // paused track of this list is not replaced.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingCurrentPlaylist)))
                    this.playTrack(this.autoPlayTrackIndex);
                // The auto-play index is consumed whether or not playback started.
                this.autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an auto-play index or playFirstOnConnect, nothing starts and the flag is
                // left unchanged.
                if (!this.playFirstOnConnect)
                    return;
                isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingCurrentPlaylist)))
                    this.playTrack(0);
            }
            this.playFirstOnConnect = false;
        }
    }

    /** Preferences that hold the shuffle and repeat modes. */
    private SharedPreferences getPrefs()
    {
        // A fixed file name, unlike getPreferences, which names its file after the activity class.
        return this.getSharedPreferences("com.Miralix.AllSong.AudioActivity", MODE_PRIVATE);
    }

    /** Gets the repeat mode as set previously in preferences or in the playlist. */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = this.getPrefs();
        // A stored name must match a RepeatMode constant or valueOf throws; with no stored value
        // the default is OFF.
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // The playlist and then the service are consulted only when no value came from
        // preferences.
        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /** Gets the shuffle mode as set previously in preferences or in the playlist. */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = this.getPrefs();
        // A stored name must match a ShuffleMode constant or valueOf throws; with no stored value
        // the default is SEQUENTIAL.
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /** Save the list position and current playlist state. */
    private void savePlaylistState()
    {
        // Before onCreate has made the layout manager, nothing is saved.
        if (this.layoutManager == null) return;

        // NO_POSITION, returned when no row is fully visible, is stored as 0, so the next restore
        // scrolls to the top.
        int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            firstVisibleItemPosition = 0;

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisibleItemPosition);
                if (this.playlist != null)
                {
                    // Player state and current track are stored beside the list row; the list row
                    // is what refreshPlaylistAdapter reads back.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

	/** Indicates that the audio service is using this activity's playlist */
	private boolean isPlayingPlaylist()
	{
		// Gates the playback UI: seeking, skip through the service and all audio broadcasts act
		// only when this is true.
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

    /** Returns true if we can modify system settings. */
    private boolean canWriteSettings()
    {
        // Write-settings became a special permission checked at runtime from API 23; earlier
        // versions have no such check, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Returns true if there is no telephony service or the device has a phone radio. */
    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so only a device reporting
        // PHONE_TYPE_NONE loses the ringtone option.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Starts animating the Refresh options menu item. */
    private void startRefreshAnimation()
    {
        // The menu may not exist yet; progressPending lets onCreateOptionsMenu start the spinner
        // once it finds the refresh item.
        if (this.refreshMenuItem != null)
        {
            // Replacing the item's action view with the progress layout shows a spinner in place
            // of the refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else
            this.progressPending = true;
    }

    /** Resets the seek bar and current time. */
    private void resetSeekBar()
    {
        // Looked up again when onStop has dropped the reference.
        if (this.seekBar == null)
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /** Stops animating the Refresh options menu item. */
    private void stopRefreshAnimation()
    {
        // A null action view brings back the normal refresh icon.
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);

        // Clearing the flag also cancels a start that was still waiting for the menu.
        this.progressPending = false;
    }

    /** Updates seek bar, times, title and buttons from the audio service state. */
    private void refreshPlaybackUi()
    {
        // Looked up every time because onStop drops the seek bar reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The bar stays enabled only while the service plays this screen's list; otherwise
            // every control resets to the no-track state below.
            if ((this.audioService != null) && (this.isPlayingPlaylist()))
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded())
                {
                    // Max and progress use the units of getDuration and getCurrentPosition, the
                    // same values TimeFormat turns into text.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only overwritten when unset or showing no_track, so an error
                    // message or text from a broadcast stays on screen.
                    if ((this.trackTitleView == null) || (this.statusText == null) ||
                            (statusText.equals(this.getString(R.string.no_track))))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int currentTime = this.audioService.getCurrentPosition();
                    String timeString;
                    if (currentTime != -1)
                    {
                        this.seekBar.setProgress(currentTime);
                        timeString = TimeFormat.format(currentTime);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    this.setCurrentTimeText(timeString);

                    // A duration of -1 shows 0:00.
                    int totalTime = this.audioService.getDuration();
                    this.setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    // Starts the one-second progress loop; progressUpdater stops rescheduling once
                    // playback stops.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; only user drags seek, and only while
                // this list is playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            // The time text follows the drag even when no seek is sent to the
                            // service.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            // Reached when there is no service or it plays another list.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            // Showing no_track lets a later refresh replace the title with the service's
            // now-playing text.
            setTrackTitle(this.getString(R.string.no_track));
            stopStatusBlink();
            // Rows are redrawn to match the reset controls.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /** Save the current playlist through the playlist manager. */
    private void savePlaylist()
    {
        // The list to save is handed to the manager through its static slot just before the
        // service is started.
        Intent intent = new Intent("com.Miralix.AllSong.Audio526649.PlaylistManager.action.SAVE", null, this, Audio526649_PlaylistManager.class);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526649_playlist.json");
        Audio526649_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

	/** Starts blinking the current time view */
	private void startStatusBlink()
	{
		// Started by onServiceConnected, the Paused state broadcast and a loaded playlist that is
		// paused.
		if (this.statusBlinker != null)
			this.statusBlinker.start();
	}

	/** Stops the current time view from blinking */
	private void stopStatusBlink()
	{
        // Returns early when the time view has not been looked up yet.
        if ((this.statusBlinker == null) || (this.currentTimeView == null)) return;
		this.statusBlinker.stop();
		// Forces the time visible, since the blinker may have stopped on a tick that hid it.
		this.currentTimeView.setVisibility(View.VISIBLE);
	}

    /** Shows the current shuffle and repeat modes. */
    private void updateModeIcons()
    {
        // Both icons use the stored modes, which preferences supply before playlist values.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

	/** Handler for clicked audio item in the audio list. */
	@Override
	public final void onTrackClick(int index)
	{
        // A negative index is ignored; playTrack handles indexes past the end of the list.
        if (index < 0)
            return;

        this.playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

	/** Handler for long clicked audio item in the audio list. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
		// The group id carries the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and the item id carries the track index, which onContextItemSelected reads back.
		if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem audioItem = this.playlist.getItem(index);

            if (audioItem != null)
            {
                // Track info is offered only for an item that exists; a null item gets a generic
                // header but still the sound and share entries.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio, the same test setRingtoneFromTrack
            // applies to type 1.
            if (this.ringtoneMenuEnabled && this.hasCellularRadio())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio526649_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Only the write-settings request is handled here; the result code is not used and
        // canWriteSettings is checked directly instead.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (this.canWriteSettings())
            {
                // Resumes the ringtone flow at the storage-permission step with the stored type
                // and index.
                if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1))
                    handleRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
            }
            else
            {
                // Refusal forgets the pending ringtone request.
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass still sees every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Media control click handler */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();

		// Handles the media control buttons registered in onCreate.
		if (id == R.id.play)
		{
			// Play works only once bound; it hands over this playlist and starts at its current
			// index, or at 0 without a playlist.
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
        else if (id == R.id.prev)
        {
            // While the service plays this list it does the skipping; otherwise only the list's
            // current index moves and the rows are redrawn, without starting playback.
            if (this.isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingPlaylist())
            {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it works before any playlist exists, and its
            // message becomes a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = this.getRepeatMode();

            switch (mode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Index of the clicked track
        int index = item.getItemId();
        // Items without a track index belong to other menus and go to the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        AudioItem selectedItem;
        Intent intent;

        // Track info
        if (groupId == 6)
        {
            // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the
            // fetch for it, and showTrackInfo later swaps in dialog 2.
            if (this.playlist != null)
            {
                selectedItem = this.playlist.getItem(index);
                if (selectedItem != null)
                {
                    selectedItem.type.isStream();
                    this.pendingTrackItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 1 to 4 come from onCreateItemContextMenu; groups 11 to 19 handle download and
        // playback actions for a single track.
        switch (groupId)
        {
            // Ringtone
            case 1:
                // The flag is checked again, and write-settings comes first: without it the user
                // is sent to the settings screen before the storage check.
                if (this.ringtoneMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.handleRingtonePermission(1, index);
                    else
                        this.requestSettingsPermission(1, index);
                }
                return true;
            // Notification sound
            case 2:
                if (this.notificationMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.handleRingtonePermission(2, index);
                    else
                        this.requestSettingsPermission(2, index);
                }
                return true;
            // Alarm sound
            case 3:
                if (this.alarmMenuEnabled)
                {
                    if (this.canWriteSettings())
                        this.handleRingtonePermission(3, index);
                    else
                        this.requestSettingsPermission(3, index);
                }
                return true;
            // Share
            case 4:
                if (this.shareMenuEnabled)
                {
                    // Stays null when no item is found, so only an error toast is shown.
                    intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to the station name when the item gives no text at all.
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = this.getString(R.string.listening_to, StationHelper.getStationName(this, this.stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Download and play when cached
            case 11:
                if (this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded.
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
                    {
                        // Each PendingIntent gets its own request code from
                        // RequestCodeGenerator.next(), so one download's auto-play intent does not
                        // replace another's.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;

                        // Intent to play the track once cached
                        Intent autoCacheIntent = new Intent("com.Miralix.AllSong.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track, the playlist id, the manager prefix and
                        // the title, so whatever receives it once the download finishes can locate
                        // this playlist.
                        autoCacheIntent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", index);
                        autoCacheIntent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            autoCacheIntent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoCacheIntent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_MANAGER_PREFIX", Audio526649_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                            autoCacheIntent.putExtra("com.Miralix.AllSong.extra.TITLE", title);

                        // Intent to reload the playlist
                        Intent loadIntent = Audio526649_PlaylistManager.createLoadIntent(this, "Audio526649_playlist.json");
                        // The reload intent is wrapped in its own PendingIntent, with a second
                        // fresh request code, and travels inside the play intent.
                        autoCacheIntent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoCacheIntent, 0);
                        // Without a PendingIntent there is nothing to start after caching, so the
                        // download is not requested.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same download,
                        // with the pending play intent attached, is requested through a
                        // started-service intent.
                        if (this.audioCacheService != null)
                            this.audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.Miralix.AllSong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download
            case 12:
                if (this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(index);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isStream())
                    {
                        // Same choice as above, but no play intent is attached and AUTOPLAY is
                        // false.
                        if (this.audioCacheService != null)
                            this.audioCacheService.downloadFile(selectedItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.Miralix.AllSong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Stop download
            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null)
                        this.audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true;
            // Play
            case 14:
            // Groups 14 and 15 both play the track.
            case 15:
                this.playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause
            case 16:
                // Pause acts only when the track is the current one of the list the service is
                // playing.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePending(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Stop
            case 17:
                // Stop uses the same test as pause.
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumePending(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            // Rewind to start
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;
                    // For the current track the player seeks to 0 and the stored progress resets;
                    // for other tracks only the stored progress resets, which needs the cache
                    // service.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.uriAt(index), 0);
                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.uriAt(index), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when a position was actually reset.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Delete cached file
            case 19:
                if (this.playlist != null)
                {
                    selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent to a started cache service.
                        if (this.audioCacheService != null)
                            this.audioCacheService.deleteCachedFile(selectedItem.uri);
                        else
                        {
                            Intent purgeIntent = new Intent("com.Miralix.AllSong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            purgeIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", selectedItem.uri);
                            startService(purgeIntent);
                        }
                    }
                }
                return true;
			default:
				return super.onContextItemSelected(item);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio526649_activity_title);

        // Set content in media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The media controls are inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because this reference is used without null
        // checks throughout the class.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

        // Looked up once; -1 marks it as not yet set.
        if (this.stationIndex == -1)
            this.stationIndex = StationHelper.getStationIndex(this);

        // Get any saved values
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // The info dialog that was open before recreation is shown again through
            // onPrepareDialog, using the restored fields below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // An item whose info fetch was running comes back here; trackInfoPending then makes
            // the load request below pass 0 as the maximum age.
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null)
                trackInfoPending = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is put back on the view straight away.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);

            // Refresh spinner state and playlist kind are restored so onCreateOptionsMenu rebuilds
            // the refresh item the same way.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else
            trackInfoPending = false;

        Intent intent = this.getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // -1 means no auto-play request. refreshPlaylistAdapter and onServiceConnected consume
            // the index; a recreated screen does not ask again.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.playFirstOnConnect = false;

        // When the manager is idle, an expandable playlist is requested from it; otherwise the
        // list is built at once from the resource arrays.
        if (!Audio526649_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526649_track_types, R.array.Audio526649_track_files);
            if (this.playlistExpandable)
            {
                // The refresh item is needed only for expandable lists, which can be expanded
                // again from the menu.
                this.refreshNeeded = true;
                // One day (86400000 ms) normally; 0 while track info is showing or being fetched.
                requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Not expandable so build list of audio items
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.prefix = "Audio526649/playlist_967578_739462_526649";
                // Builds the items straight from the file, title, description and type arrays
                // under the playlist prefix.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio526649_track_files, R.array.Audio526649_track_titles, R.array.Audio526649_track_descriptions, R.array.Audio526649_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();

                // Only the built-in list is attached here; loaded and expanded lists arrive
                // through PlaylistManagerReceiver.
                this.refreshPlaylistAdapter();
            }
        }
        else
        {
            // Playlist manager is busy so it will broadcast when done
            if (savedInstanceState == null)
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio526649_track_types, R.array.Audio526649_track_files);

            // Only an expansion in progress shows the spinner, not a load.
            if (Audio526649_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // The hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The starting rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // -1 means no swatch yet; onToolbarSwatchReady applies the real color later.
        this.applyToolbarTheme(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown while info
        // loads.
        switch (id)
        {
            // Track info
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag means a recreated screen does not reopen the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Getting track info
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item, so onSaveInstanceState no longer stores it.
                        if (pendingTrackInfoTask != null)
                        {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only when refreshNeeded is set; its reference is kept so the
        // spinner can be shown on it.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (this.progressPending)
                this.startRefreshAnimation();
        }
        else
        {
            // Without the item, start and stop of the spinner only change progressPending.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called when group of ads are rotated in. */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Any running info task is cancelled and its item dropped before the screen goes away.
        if (pendingTrackInfoTask != null)
        {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The list row is saved before the expansion replaces the playlist, so
            // refreshPlaylistAdapter scrolls back to it afterwards.
            this.savePlaylistState();
            this.requestPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            // Repeat choices from the menu need a playlist; without one the item falls through to
            // the superclass.
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (this.playlist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.share)
        {
            String nowPlayingText = "";

            // Text comes from a track loaded in the service first, then from the playlist's
            // current item, and last from the station name.
            if ((this.audioService != null) && (this.audioService.isTrackLoaded()))
            {
                String trackTitle = this.audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(this.getString(R.string.no_track)))
                    nowPlayingText = this.getString(R.string.listening_to, trackTitle);

                AudioItem audioItem = this.audioService.getCurrentItem();
                // Remote items get their uri added after a space, or alone when there was no
                // title.
                if ((audioItem != null) && (audioItem.isRemote()))
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            }
            else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());

            if (nowPlayingText.length() == 0)
                nowPlayingText = this.getString(R.string.listening_to, StationHelper.getStationName(this, this.stationIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // Shuffle choices change the mode without a toast; handled stays false, so the item
            // still reaches the superclass.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
		else if (id == R.id.stop)
		{
			// The stop item needs a bound service but is reported handled either way.
			if (this.audioService != null)
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			handled = true;
		}
        else
            handled = false;

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // Runs on every pause, so the list row survives rotation and leaving the screen.
        savePlaylistState();
		this.retainingInstance = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it shows, so values restored in
        // onCreate appear again after recreation.
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView t;
                View v;
                View line;

                t = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                // A missing or empty title shows the track_has_no_title text.
                if (t != null)
                    t.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                v = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of heading, divider and text, is shown only for a non-empty
                // field and set GONE otherwise; the same pattern repeats for album, year,
                // Shoutcast and description.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null)
                    {
                        t.setText(this.trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Album
                v = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                t = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null)
                    {
                        t.setText(this.trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Year
                v = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                t = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null)
                    {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Shoutcast
                v = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null)
                    {
                        t.setText(this.trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }

                // Description
                v = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                t = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (v != null) v.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (t != null)
                    {
                        t.setText(this.trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the scroll
                        // view knows its content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (v != null) v.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (t != null) t.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for pendingTrackItem; each path ends in showTrackInfo or
            // an equivalent post, which swaps dialog 3 for dialog 2.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null)
            {
                // Streams are queried for Shoutcast metadata; other items go through AssetInfoTask
                // or TrackInfoTask.
                if (audioItem.type.isStream())
                {
                    // Shoutcast metadata is only retrieved if it hasn't failed before
                    if (isNewHtml(audioItem.uri))
                    {
                        StreamCheckTask.LoadListener callback = new StreamCheckTask.LoadListener()
                        {
                            @Override
                            public void onLoaded(IcyMetadata loadResult)
                            {
                                // A null or empty result records the address as bad, so later
                                // requests for it skip the network and show the dialog at once.
                                if ((loadResult == null) || (loadResult == IcyMetadata.empty()))
                                {
                                    lastBadHtml = audioItem.uri;    // so we won't try to load it again
                                    showTrackInfo(audioItem, IcyMetadata.empty());
                                    return;
                                }

                                showTrackInfo(audioItem, loadResult);
                            }
                        };

                        StreamCheckTask trackInfoFetchTask = new StreamCheckTask(callback);
                        // Kept so cancelling the progress dialog or destroying the screen can stop
                        // the fetch.
                        this.pendingTrackInfoTask = trackInfoFetchTask;
                        trackInfoFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A known bad stream opens the info dialog at once with no metadata.
                    showTrackInfo(audioItem, IcyMetadata.empty());
                    return;
                }

                TrackInfoCallback callback = new TrackInfoCallback()
                {
                    @Override
                    public void onInfoLoaded(TrackInfo info)
                    {
                        // showTrackInfo gets no metadata here, so the dialog shows the item's own
                        // title and description.
                        showTrackInfo(audioItem, null);
                    }
                };

                // Packaged assets are read from a file descriptor, and other items are read from
                // their uri by TrackInfoTask.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.pendingTrackInfoTask = assetInfoTask;
                    try
                    {
                        // Asset path is the playlist folder plus the file name
                        String uriString = audioItem.uri;
                        // The item came from this playlist, so the playlist is expected to be
                        // present here.
                        String playlistFolder = this.playlist.folder;
                        // E.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        String path = (playlistFolder != null) && (!"".equals(playlistFolder)) ? playlistFolder + "/" + uriString : uriString;
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // Cleared before the post so the state matches the normal showTrackInfo
                        // path.
                        this.pendingTrackInfoTask = null;
                        this.pendingTrackItem = null;

                        // Even without the asset, the info dialog opens with the item's own title
                        // and description.
                        if (this.handler != null)
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, IcyMetadata.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        return;
                    }
                }

                // Non-asset files are read from their uri.
                TrackInfoTask streamInfoTask = new TrackInfoTask(callback);
                this.pendingTrackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }

            // Nothing to retrieve, so just remove the progress window
            if (this.handler != null)
                this.handler.post(new Runnable()
                {
                    // The removal is posted so it runs after the dialog being prepared here has
                    // been shown.
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // The sub-menu item matching the stored mode is checked each time the menu opens.
                MenuItem modeItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // OFF and any other mode check repeat_mode_off.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(menuId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes are the menu types from handleRingtonePermission; 3, the alarm,
            // becomes service type 4. grantResults[0] == 0 is PERMISSION_GRANTED, and an empty
            // result means the request was interrupted.
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtoneFromTrack(this.pendingTrackIndex, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtoneFromTrack(this.pendingTrackIndex, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setRingtoneFromTrack(this.pendingTrackIndex, 4);
                break;
            default:
                // Other request codes belong to the superclass, but the pending ringtone state is
                // cleared after them too.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear ringtone state
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // On return to a stopped screen an expandable list is refreshed: expanded again if the
        // last status was EXPANDED, reloaded with a one-day age limit if SAVED.
        if (this.playlistExpandable)
		{
            // Called only for expandable lists.
            AdHelper.onActivityRestart();

            PlaylistStatus playlistStatus = Audio526649_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                this.requestPlaylistExpand();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                this.requestPlaylistLoad(86400000L);
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is kept for a configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
        super.onSaveInstanceState(saveInstanceState);

        // Keys must match those read back in onCreate.
        if (this.pendingTrackItem != null)
            saveInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        saveInstanceState.putString("LastBad7Html", this.lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live view only while info is showing; otherwise no
        // value is written and onCreate reads 0.
        if (this.showingTrackInfo)
        {
            if (this.trackInfoView != null)
            {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        saveInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveInstanceState.putString("StatusText", this.statusText);
    }

	@Override
	protected void onStart()
	{
        super.onStart();

		// Read from the podcast preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if ((!this.serviceBound) && (!this.serviceBinding))
		{
			// serviceBinding blocks a second bind while the first is still connecting; onStop
			// unbinds in either state.
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the extras match the play
			// intents sent elsewhere.
			Intent bindIntent = new Intent("com.Miralix.AllSong.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
			this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (this.audioServiceReceiver == null)
		{
            // Receivers are registered with the local broadcast manager, so they only receive
            // broadcasts sent within this app's process.
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.broadcast.STATE_CHANGED");
            filter.addAction("com.Miralix.AllSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Miralix.AllSong.broadcast.POSITION_CHANGED");
            filter.addAction("com.Miralix.AllSong.broadcast.TRACK_CHANGED");
            filter.addAction("com.Miralix.AllSong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is created only if onStop has cleared the previous one, so a repeated
			// onStart does not register twice.
			this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}

        // Register ringtone service receiver
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Miralix.AllSong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        // Register playlist manager receiver
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Refreshes from any service reference kept since an earlier binding; onServiceConnected
        // refreshes again once the new binding completes.
        this.refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
        super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio526649_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // A running cache sync is cancelled; its loop checks isCancelled and onPostExecute skips
        // the redraw.
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, so its connection callback is not
        // delivered afterwards.
        if (this.serviceBound || this.serviceBinding)
		{
			this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
		}

		// Each receiver is unregistered and nulled, so onStart registers a fresh one.
		if (this.audioServiceReceiver != null)
		{
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops the blink and leaves the time view visible.
        this.stopStatusBlink();

        // Views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stopping the spinner also drops a start that was still waiting for the menu.
        this.stopRefreshAnimation();
	}

    /**
     * Called when swatch color has been retrieved from image asset and toolbar color object has been retrieved.
     * @param swatchColor The swatch color, or -1 if none.
     * @param primaryColor The color for the media controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // -1 leaves the controls background as it is.
        if (swatchColor != -1)
        {
            this.toolbarSwatchColor = swatchColor;

            LinearLayout mediaControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaControls != null)
                mediaControls.setBackgroundColor(this.toolbarSwatchColor);
        }

        // primaryColor becomes activeColor unless it is -1, which applyToolbarTheme takes as a
        // request for the theme color.
        this.applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService; neither action changes
     * this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if (!"com.Miralix.AllSong.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.Miralix.AllSong.SetRingtoneService.ERROR".equals(action);
		}
	}

    /** Broadcast receiver for playlist manager broadcast messages. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Saved playlist loaded
            if ("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old one; a service with no list counts as playing this one.
                boolean isPlayingPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    isPlayingPlaylist = false;

                // Keep what the user may have set since the last save
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves the loaded list in the same static slot that savePlaylist and
                // requestPlaylistExpand write.
                Playlist newPlaylist = Audio526649_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the rows and icons redraw, then the list
                    // is saved back with the modes applied above.
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();

                    // syncPlaylist may have returned early for a different source; this hands the
                    // new list over anyway when the old list was the one playing.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed from the service now that the list object has
                    // changed.
                    refreshPlaybackUi();

                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                        startStatusBlink();
                }
                return;
            }

            // Loading failed, so build the playlist from the built-in tracks
            if ("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no list loaded, the list is built from the resource arrays through an
                // expansion, which also starts the spinner.
                requestPlaylistExpand();
                return;
            }

            // Playlist expanded
            if ("com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check and mode carry-over as for a loaded list; the expanded list is
                // already saved, so it is not saved here.
                boolean isPlayingPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
                    isPlayingPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio526649_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
                return;
            }

            // Error from playlist manager
            if (!"com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Miralix.AllSong.Audio526649.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /** Broadcast receiver for audio cache service broadcast messages */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	/** Broadcast receiver for audio service broadcast messages */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            // Every audio broadcast is ignored unless the service is playing this screen's list.
            String action = intent.getAction();

            // Handle only when we are playing this playlist
            if (!isPlayingPlaylist())
                return;

            // The STATE extra must name a PlaybackState; a missing or unknown value makes valueOf
            // throw.
            if ("com.Miralix.AllSong.broadcast.STATE_CHANGED".equals(action))
			{
                String state = intent.getStringExtra("com.Miralix.AllSong.extra.STATE");

				// The STATE extra must be present and a PlaybackState name. A null or unknown value
				// makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing takes the title from the service, shows the pause button and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
						stopStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// Stopped blanks a real title but leaves the no_track text in place.
					case Stopped:
						resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
						break;

					// Playing refreshes all controls, which also restarts the progress loop.
					case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
						break;

					// Paused keeps the position and starts the blink.
					case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
						break;

					default:
						break;
				}
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
			}

			// Seek updates from the service move the bar even while paused, when progressUpdater
			// is not running; a missing extra reads as 0.
			if ("com.Miralix.AllSong.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentTime = intent.getIntExtra("com.Miralix.AllSong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormat.format(currentTime));
                }
                return;
            }

			if ("com.Miralix.AllSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Miralix.AllSong.extra.NOW_PLAYING_TEXT");

                // While stopped, incoming text is blanked unless the title already shows no_track;
                // a null or empty text shows no_track.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    // Hide text if we are stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);

                setTrackTitle(nowPlayingText);
                return;
            }

			if (!"com.Miralix.AllSong.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Miralix.AllSong.broadcast.ERROR".equals(action))
			{
                // An ERROR broadcast shows its message in the title; TRACK_CHANGED changes nothing
                // here.
                String errorMessage = intent.getStringExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
			}
		}
	}

    /** Brings the cache states of the playlist's items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs on a background thread and reads the playlist and service fields of the activity
         * directly.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((currentPlaylist != null) && (audioCacheService != null))
            {
                // storageReady decides whether a downloaded record is kept; downloadAllowed lets
                // QUEUED records start downloading.
                boolean storageReady = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isQueueingEnabled();
                // With a service the loop also fixes play states; without one only the downloaded
                // flags are checked.
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another screen's list AudioItem.empty() is compared instead, so no row
                    // counts as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (audioCacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A record marked downloaded is reset when caching is off or its file
                            // is gone.
                            if (cacheItem.isDownloaded)
                            {
                                if (!(storageReady && hasCachedFile(cacheItem.fileName)))
                                {
                                    audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED status without the flag is settled: the flag is set
                                // if the file exists, otherwise the status returns to NONE.
                                if (storageReady && hasCachedFile(cacheItem.fileName))
                                    audioCacheService.setDownloaded(uri, true);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.status;
                            // QUEUED records start downloading only when queueing is allowed and
                            // the item is cacheable and not a stream.
                            if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isStream())
                                    audioCacheService.downloadFile(audioItem.uri);
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem))
                            {
                                // PLAYING or STREAMING on any row other than the service's current
                                // one becomes STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row becomes STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state it is left as is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newStatus;
                            if (audioService.isPlaying())
                                newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            else
                            {
                                if (!audioService.isPaused())
                                    continue;
                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            audioCacheService.setStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the service only the downloaded flags are checked, with the same
                    // rules as above.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (!audioCacheService.containsItem(uri))
                            continue;

                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.isDownloaded)
                        {
                            if (storageReady && hasCachedFile(cacheItem.fileName))
                                continue;
                            audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (storageReady && hasCachedFile(cacheItem.fileName))
                                audioCacheService.setDownloaded(uri, true);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            // true tells onPostExecute to redraw the rows.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Skips the redraw after a cancel, when nothing changed, or before the list view
            // exists.
            if (!isCancelled() && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
