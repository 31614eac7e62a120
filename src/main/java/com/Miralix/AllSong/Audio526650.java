package com.Miralix.AllSong;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * Receives control bar clicks through onClick, and row taps and row context menu requests from
 * PlaylistAdapter, which gets this activity as its listeners in refreshList.
 */
public class Audio526650 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

	private static boolean sDefaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Stays -1 until onCreate asks StationHelper for it; the station name it selects is the
	 * fallback share text when no track text can be built.
	 */
	int stationIndex = -1;
	private int toolbarColor;
	private String statusText;
	/**
	 * Replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist the list shows. onServiceConnected can swap it for the service's own instance,
	 * and PlaylistManagerReceiver for the manager's result, so a reference held elsewhere can go
	 * stale; read the field each time.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
    private AudioCacheService cacheService;
	/**
	 * True when the track arrays must be expanded by the playlist manager service rather than
	 * built in place; it decides whether onStop saves the playlist and whether onRestart reloads
	 * or re-expands it, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * showToast reuses this one Toast, so a new message replaces the text of one still on screen
	 * instead of stacking another.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors overwrites both tints in onCreate and again in onToolbarSwatchReady, so the
	 * icon update methods work with the theme-derived values.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBound is set only once onServiceConnected runs; bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is on its
	 * way, and onStop knows to unbind in either state.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    private boolean cacheBound;
	/**
	 * autoPlayPending asks for track 0 to be played once the service and the playlist are both
	 * ready; autoPlayTrack below asks the same for a given index.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
	 * onServiceConnected or refreshList, whichever first finds both the service and the playlist,
	 * uses it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Switches for the row context menu entries; each is checked both when the menu is built and
	 * again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True from the moment the info dialog is shown until it is dismissed with OK or cancelled; it
	 * is saved so a recreated screen knows the dialog was up and loads the playlist with no age
	 * limit.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Texts the info dialog shows; showTrackInfo and the lookup callbacks fill them, and
	 * onPrepareDialog or updateTrackInfoViews copies them into the views, where a null or empty
	 * text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView; it is read from the view only when state is saved
	 * while the dialog shows, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null only while a lookup for this item is pending; it is parcelled into the saved state
	 * so a recreated screen knows a lookup was in flight.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task, kept so cancelling the progress dialog and onDestroy can cancel it.
	 */
	AsyncLoader trackInfoTask;

	/**
	 * Stream URL compared by isNewHtml: a stream whose URL equals it skips the network check and
	 * shows empty metadata. volatile makes a write from one thread visible to reads on others.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Binding callbacks for AudioService: on connect the screen and the service agree on one
	 * playlist and any waiting autoplay runs; on disconnect only the flag is cleared.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The service comes from the binder's serviceReference; every use below still checks
			// audioService for null.
			audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();
			serviceBound = true;
			
			// Draws the seek bar, times, title and buttons from the service's current state before
			// the playlist reconciliation below.
			refreshPlaybackUi();
			
			// A service paused on this screen's playlist makes the current time blink, the same
			// signal the Paused broadcast gives.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			
			// Hand our playlist to the player if it has none, or use the player's copy
			// if it holds the same playlist.
            
            if (playlist != null && audioService != null)
            {
                // A service with no playlist, or an empty one, takes this screen's playlist,
                // starting at position 0 with no resume pending.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist == null || playerPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(playerPlaylist))
                {
                	playlist = playerPlaylist;
                	audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                
                // An explicit track from the intent wins over the pending "play first track" flag;
                // each is cleared after use so a reconnect does not play again. With no playlist
                // this block is skipped and the request waits for refreshList.
                if (autoPlayTrack >= 0)
                {
                	Audio526650.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                    	Audio526650.this.playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            
            // Update the shuffle and repeat buttons
            
            updateShuffleIcon(getShuffleMode());
            // The icons reflect the modes stored in preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// audioService keeps its last reference; serviceBound false lets onStart and playTrack
			// bind again.
			serviceBound = false;
		}
	};
    
    /**
     * Binding callbacks for AudioCacheService. On connect it calls switchToFile with
     * "audio_cache.dat" and then requestMergeAndDelete with this screen's own cache file name, in
     * that order; on disconnect cacheSession is cleared with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService)((LocalBinder)iBinder).serviceReference.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio526650_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

	/**
	 * Visibility the next blinker tick applies; each tick flips it, so the current time alternates
	 * between shown and hidden.
	 */
	private boolean textBlinkOn = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created on the thread that constructs the activity, the UI thread, so runnables posted to it
	 * run there and may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * While the timer runs it calls this runnable repeatedly; stopBlinking stops it and sets the
	 * time view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
				textBlinkOn = !textBlinkOn;
			}
		}
	});

	/**
	 * The refresh options item, null until onCreateOptionsMenu runs or when refresh is not
	 * offered; the spinner can only be shown on it.
	 */
	private MenuItem refreshItem;

	/**
	 * progressPending records a spinner request made before the menu existed; refreshNeeded
	 * decides whether the refresh item is offered at all. Both are kept in the saved state.
	 */
	private boolean progressPending;
	private boolean refreshNeeded;
	private boolean configChanging;
    /**
     * Request codes of the storage permission; the same values serve as pendingRequestType and map
     * to RingtoneManager types in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Dialog ids for showDialog: 2 is the finished info dialog, 3 the progress dialog shown while
     * a lookup runs.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PENDING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Group ids of row context menu items: the group picks the action and the item id carries the
     * track index, as onContextItemSelected reads them.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_LISTINFO = 6;
    private static final int MENU_GROUP_AUTOPLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_START = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Action and track waiting for a permission answer, -1 when none; the dialog callbacks and the
     * permission results clear them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistSource cacheSession;

	/**
	 * Builds the share text for one item: its title followed by artist, album and year in
	 * parentheses, whichever are non-empty, then the URI for remote items; without a title just
	 * the URI. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"
	 * inside the listening_to string. Returns "" when there is nothing to show, which callers test
	 * for.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlayingText = "";
		
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// More examples: only an album "B" gives "Song (B)"; album "B" and year "2001"
				// without an artist gives "Song (B, 2001)"; none of the three leaves "Song"
				// without parentheses.
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					
					if (hasArtist)
					{
						title += artist;
						
						if (hasAlbum)
						{
							title += ", " + album;
						}
						
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							
							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else if (hasYear)
						{
							title += year;
						}
					}
					
					title += ")";
				}
				
				// A remote item gets its address appended after a space.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					
					title += item.uri;
				}
				
				nowPlayingText = title;
			}
			else
			{
				// A title-less item falls back to its URI; a null or empty URI leaves the text
				// empty.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}
		
		// Empty text stays "" rather than becoming an empty listening_to sentence, so callers can
		// substitute the station name.
		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the info dialog and refresh state under the keys onCreate reads back. trackInfoItem is
     * stored only while a lookup is pending, and the scroll offset only while the dialog shows
     * with its ScrollView present; otherwise the restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The "LastBad7Html" key must match the one onCreate reads; renaming one side loses the
        // value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Sets up the control bar and the list, restores saved state, then obtains the playlist in one
	 * of three ways: asks the manager service to load it, builds it in place from resource arrays,
	 * or, when the manager is already loading, waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio526650_activity_title);
        
		// The control bar comes from a stub; View.NO_ID keeps whatever id the inflated layout's
		// root declares instead of replacing it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null)
        {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
            if (inflated == null)
            	stub.setVisibility(View.GONE);
        }
		
		// Each button is optional in the layout, so a missing one is simply not wired.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setOnClickListener(this);
		
		ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView itself, which lets it skip relayout
        // of the whole view.
        recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 means no station index was resolved yet.
        if (stationIndex == -1)
        {
            // Resolved once per instance through StationHelper.
            stationIndex = StationHelper.getStationIndex(this);
        }

		// Set when restoring with the info dialog up or a lookup pending; it makes the load below
		// pass a maximum age of 0.
		boolean needToLoadPlaylist = false;
		
        if (savedInstanceState != null)
        {
	        // Restore activity state
			
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        needToLoadPlaylist = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");

	        trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
	        if (trackInfoItem != null)
	        {
	        	needToLoadPlaylist = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is put on screen at once; the service can replace it once bound.
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
        // A recreated screen does not ask for the autoplay track again.
        if (intent != null && savedInstanceState == null)
        {
            // Only a first creation reads the extra, so a rotation does not replay the autoplay
            // request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
		// A new creation starts with no "play first track" request.
		autoPlayPending = false;

		// With the manager idle the playlist source is decided here; while it is loading, its
		// broadcast delivers the playlist instead.
		if (!Audio526650_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio526650_track_types, R.array.Audio526650_track_files);
			
			if (playlistExpandable)
			{
				// Pull the playlist from the playlist manager service.
				
				refreshNeeded = true;
				// The maximum file age is 0 when restoring with the dialog or a pending lookup,
				// otherwise 24*60*60*1000 = 86,400,000 ms; PlaylistManagerReceiver handles the
				// answer, and a "not loaded" answer leads to expandPlaylist.
				loadPlaylist(showingTrackInfo || needToLoadPlaylist ? 0 : 24 * 60 * 60 * 1000);
			}
			else // filled playlist, not loaded
			{
				// Non-expandable tracks are built into a playlist directly from the file, title,
				// description and type arrays, with shuffle and repeat taken from preferences, so
				// no service round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.prefix = "Audio526650/" + "playlist_967578_739462_526650";
		        Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio526650_track_files, R.array.Audio526650_track_titles, R.array.Audio526650_track_descriptions, R.array.Audio526650_track_types);
		        filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
		        filled.shuffleMode = getShuffleMode();
		        filled.repeatMode = getRepeatMode();
		        // The owner class name is the same value expandPlaylist sets on its playlist.
		        filled.ownerClassName = getClass().getName();

		        playlist = filled.build();

		        // Installs the adapter, restores the list's scroll and tries any waiting autoplay.
		        refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes the flags; a restore keeps the saved values.
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio526650_track_types, R.array.Audio526650_track_files);
				playlistExpandable = refreshNeeded;
			}
			
			// An expansion already running shows the spinner now, or as soon as the menu exists.
			if (Audio526650_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
        
		// This is necessary if you want audio to be controlled by the audio volume up and
		// volume down keys on the phone.
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call to refill the content ad area.
        AdHelper.loadContentAd(this, adContentLayout);

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation at creation time, kept in lastRotation.
		if (display != null)
			lastRotation = display.getRotation();
		
		// -1 asks applyThemeColors to derive the tints from the toolbar theme, before any toolbar
		// swatch is known.
		applyThemeColors(-1);
	}

    /**
     * Binds the audio service unless a binding exists or is pending, and registers the three local
     * receivers; every registration made here is undone in onStop, and the null receiver fields
     * mark which ones are registered.
     */
    @Override
	protected void onStart()
	{	
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action and player type 0 reach the service with the bind; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.Miralix.AllSong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        
        if (audioServiceReceiver == null)
        {
        	// Playback broadcasts: state, now-playing text, position, track change and error, all
        	// handled by AudioServiceReceiver.
        	IntentFilter filter = new IntentFilter("com.Miralix.AllSong.broadcast.STATE_CHANGED");
        	filter.addAction("com.Miralix.AllSong.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.Miralix.AllSong.broadcast.POSITION_CHANGED");
        	filter.addAction("com.Miralix.AllSong.broadcast.TRACK_CHANGED");
    		filter.addAction("com.Miralix.AllSong.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioServiceReceiver = new AudioServiceReceiver();
    		
    		if (audioServiceReceiver != null)
    		{
    			broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
        }
        
        if (ringtoneReceiver == null)
        {
            // Outcome broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.Miralix.AllSong.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.Miralix.AllSong.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		ringtoneReceiver = new SetRingtoneReceiver();
    		
    		if (ringtoneReceiver != null)
    		{
    			broadcastManager.registerReceiver(ringtoneReceiver, filter);
    		}
        }
		
        if (playlistReceiver == null)
		{
			// Results of the playlist manager's load, save and expand requests, plus its errors,
			// handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistReceiver = new PlaylistManagerReceiver();
    		
    		if (playlistReceiver != null)
    		{
    			broadcastManager.registerReceiver(playlistReceiver, filter);
    		}

		}
		
		// On a first start audioService is still null here, so this shows the idle state until
		// onServiceConnected redraws.
		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist, stops background work, unbinds and unregisters what onStart
	 * set up, and drops cached views so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        // Skipped while the manager is already saving or expanding, so a second write of the
        // playlist file is not started alongside.
        if (playlistExpandable && !Audio526650_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

        if (cacheTask != null)
        {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

		// Unbinding also covers a bind still in flight; both flags are reset so the next onStart
		// binds again.
		if (serviceBound || bindRequested)
		{	
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

        if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		stopBlinking();

		// titleView and seekBar are looked up again on next use; refreshPlaybackUi re-finds the
		// seek bar.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running lookup and forgets its item, then drops the service reference before the
	 * base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
        
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the list's scroll position and the playlist's state each time the screen leaves the
	 * foreground; configChanging is cleared here and set in
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlayState();
		configChanging = false;
	}
	
	/**
	 * When the screen comes back from the stopped state, an expandable playlist follows the
	 * manager's last status: EXPANDED expands again, SAVED loads the saved file with a one-day
	 * maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
            AdHelper.onActivityRestart();

			PlaylistStatus status = Audio526650_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
    
    /**
     * A delayed ad load refills the content ad area.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);
    }

    /**
     * A background of -1 means no colour, and only the tints are updated; a text colour of -1
     * makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }
	
	/**
	 * Called by showDialog before each showing. For the info dialog it copies the trackInfo texts
	 * into the views, hiding empty sections; for the progress dialog it starts the lookup that
	 * fills those texts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
    	if (id == TRACK_INFO_DIALOG_ID)
    	{
	        // trackInfoView exists only after onCreateDialog inflated it, and is filled only while
	        // the dialog is meant to be up.
	        if (showingTrackInfo && trackInfoView != null)
	        {
	        	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
	        	if (titleText != null)
	        	{
	        		// If there's no title, use 'This track has no title'
	        		
	        		String title  = trackInfoTitle != null && trackInfoTitle.length() > 0  ?
	        				trackInfoTitle : getString(R.string.track_has_no_title);
	        		titleText.setText(title);
	        	}
	        	
	        	// Artist
	        	
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
	            
	            // Artist, album, year, Shoutcast and description all follow one rule: heading,
	            // rule and text visible when the text is non-empty, all three gone otherwise;
	            // updateTrackInfoViews applies the same rule in a loop.
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.VISIBLE);
	            	
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.VISIBLE);
	            	
	            	if (artistText != null)
	            	{
	            		artistText.setText(trackInfoArtist);
	            		artistText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (artistHeading != null)
	            		artistHeading.setVisibility(View.GONE);
	            	
	            	if (artistLine != null)
	            		artistLine.setVisibility(View.GONE);
	            	
	            	if (artistText != null)
	                	artistText.setVisibility(View.GONE);
	            }
	            
	            // Album
	        	
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
	            
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.VISIBLE);
	            	
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.VISIBLE);
	            	
	            	if (albumText != null)
	            	{
	            		albumText.setText(trackInfoAlbum);
	            		albumText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (albumHeading != null)
	            		albumHeading.setVisibility(View.GONE);
	            	
	            	if (albumLine != null)
	            		albumLine.setVisibility(View.GONE);
	            	
	            	if (albumText != null)
	                	albumText.setVisibility(View.GONE);
	            }
	            
	            // Year
	        	
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
	            
	            if (trackInfoYear != null && trackInfoYear.length() > 0)
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.VISIBLE);
	            	
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.VISIBLE);
	            	
	            	if (yearText != null)
	            	{
	            		yearText.setText(trackInfoYear);
	            		yearText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (yearHeading != null)
	            		yearHeading.setVisibility(View.GONE);
	            	
	            	if (yearLine != null)
	            		yearLine.setVisibility(View.GONE);
	            	
	            	if (yearText != null)
	                	yearText.setVisibility(View.GONE);
	            }
	            
	            // Shoutcast metadata
	            
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	            
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.VISIBLE);
	            	
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.VISIBLE);
	            	
	            	if (shoutcastText != null)
	            	{
	            		shoutcastText.setText(trackInfoShoutcast);
	            		shoutcastText.setVisibility(View.VISIBLE);
	            	}
	            }
	            else
	            {
	            	if (shoutcastHeading != null)
	            		shoutcastHeading.setVisibility(View.GONE);
	            	
	            	if (shoutcastLine != null)
	            		shoutcastLine.setVisibility(View.GONE);
	            	
	            	if (shoutcastText != null)
	                	shoutcastText.setVisibility(View.GONE);
	            }
	            
	            // Description
	        	
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
	            
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.VISIBLE);
	            	
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.VISIBLE);
	            	
	            	if (descriptionText != null)
	            	{
	            		descriptionText.setText(trackInfoDescription);
	            		descriptionText.setVisibility(View.VISIBLE);
	            		
	            		// Scroll position
	    				
	    				final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    	
	    		        // Posted so the scroll runs after the new text is laid out; before that
	    		        // the content may be too short for the saved offset.
	    		        if (scrollview != null)
	    		        {
	    		            scrollview.post(new Runnable()
	    		            {
	    		            	@Override
	    		            	public void run()
	    		            	{
	    		            		scrollview.scrollTo(0, trackInfoScrollY);
	    		            	}
	    		            });
	    		        }
	            	}
	            }
	            else
	            {
	            	if (descriptionHeading != null)
	            		descriptionHeading.setVisibility(View.GONE);
	            	
	            	if (descriptionLine != null)
	            		descriptionLine.setVisibility(View.GONE);
	            	
	            	if (descriptionText != null)
	                	descriptionText.setVisibility(View.GONE);
	            }
	        }
    	}
    	else if (id == PENDING_TRACK_INFO_DIALOG_ID)
		{
    		// The item chosen in the context menu, set just before showDialog; null means there is
    		// nothing to look up, and an error runnable is posted.
    		final AudioItem item = trackInfoItem;
    		
			if (item != null)
			{
				// Streams: a URL equal to lastBadHtml skips the network probe and shows empty
				// metadata at once; any other URL is probed by StreamCheckTask, whose listener
				// reports back to this activity.
				if (item.type.isStream())
				{
					if (isNewHtml(item.uri))
					{
	        			trackInfoItem = item;

	        			StreamCheckTask.LoadListener listener = new Audio526650_TrackInfoLoadListener(this, item);

	        			StreamCheckTask task = new StreamCheckTask(listener);
	        			trackInfoTask = task;
	        			task.execute(item.uri);
	        		}
	        		else
	        		{
	        			showTrackInfo(item, IcyMetadata.empty());
	        		}
				}
				else
				{
					// Non-stream items are read either from the APK's assets through a file
					// descriptor or from their URI, both reporting to
					// Audio526650_TrackInfoReadyCallback.
					trackInfoItem = item;
        			TrackInfoCallback listener = new Audio526650_TrackInfoReadyCallback(this, item);

        			if (item.isAsset())
        			{
            	        AssetInfoTask task = new AssetInfoTask(listener);
            	        trackInfoTask = task;
            	        
                        try
                        {
                            // Asset paths are relative to the playlist folder. A null or empty
                            // folder means the asset root. Right after a restore the playlist may
                            // still be loading; the root is tried then and, the file not being
                            // there, the dialog shows the item's own fields.
                            String folder = playlist != null ? playlist.folder : null;
                            String assetFilePath;
                            if (folder == null || "".equals(folder))
                                assetFilePath = item.uri;
                            else
                                assetFilePath = folder + "/" + item.uri;
                            
                            // openFd throws IOException when no asset exists at the path; the
                            // catch clears the pending lookup and posts
                            // Audio526650_ShowEmptyTrackInfoRunnable for the item.
                            AssetFileDescriptor fd = getAssets().openFd(assetFilePath);
                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
    						trackInfoTask = null;
    						trackInfoItem = null;

            				if (handler != null)
            				{
                                handler.post(new Audio526650_ShowEmptyTrackInfoRunnable(this, item));
            				}
                        }
        			}
        			else
        			{
        		        TrackInfoTask task = new TrackInfoTask(listener);
        		        trackInfoTask = task;

        		        task.execute(item.uri);
        			}	
				}
			}
			else
			{
				// Posted rather than run directly, so it runs after onPrepareDialog has returned.
				if (handler != null)
				{
					handler.post(new Audio526650_TrackInfoErrorRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Each dialog is created once and cached by the platform until removeDialog; the info dialog's
	 * view is kept in trackInfoView so onPrepareDialog and updateTrackInfoViews can reach its
	 * parts.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog = null;
	    
	    if (id == TRACK_INFO_DIALOG_ID)
	    {
	    	LayoutInflater inflater = LayoutInflater.from(this);
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        dialog = builder.setTitle(R.string.audio_context_menu_track_info)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
		    	@Override
		    	public void onClick(DialogInterface dialogInterface, int which)
		    	{
		    		// Dismissing either way clears the flag, so a later save does not record the
		    		// dialog as showing.
		    		showingTrackInfo = false;
		    	}
			})
	        .setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
		    	@Override
		    	public void onCancel(DialogInterface dialogInterface)
		    	{
		    		showingTrackInfo = false;
		    	}
	        })
	        .create();
	    }
	    else if (id == PENDING_TRACK_INFO_DIALOG_ID)
	    {
	    	// Indeterminate spinner shown while a lookup runs; showTrackInfo removes it when a
	    	// result arrives.
	    	ProgressDialog pdialog = new ProgressDialog(this);
	    	pdialog.setMessage(getString(R.string.getting_track_info));
	    	pdialog.setIndeterminate(true);
	    	
	    	pdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
	        {
	            @Override
	            public void onCancel(DialogInterface dialog)
	            {
	                // Cancelling stops the lookup and forgets its item; removeDialog discards the
	                // cached instance so the next lookup gets a fresh dialog.
	                if (trackInfoTask != null)
	                {
	                    trackInfoTask.cancel(true);
	                    trackInfoTask = null;
	                    trackInfoItem = null;

	        			removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
	                }
	            }
	        });
	        
	        dialog = pdialog;
	    }
	    
	    if (dialog != null)
	    	return dialog;
	    
        // Ids other than 2 and 3 go to the base class.
        return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed strings the base class uses for analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio526650_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// This screen leaves window colouring to its default, has a toolbar, and is a list screen
		// rather than a detail screen.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static checker whether the "material" parent can be reached.
		return parentChecker.isReachable(this, "material");
	}

    @Override
    protected void setContentView()
    {
        // The base class calls this to install the audio_main layout.
        setContentView(R.layout.audio_main);
    }

	private SharedPreferences getPrefs()
    {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePlayState uses the
        // activity's own getPreferences file instead.
        return getSharedPreferences("com.Miralix.AllSong.AudioActivity", MODE_PRIVATE);
	}
    
    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. Because getString
     * supplies a default, the fallbacks to the playlist and then the service apply only when no
     * preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
		SharedPreferences prefs = getPrefs();

    	Playlist.ShuffleMode mode = null;

		if (prefs != null)
    	{
    		mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}
		
		if (mode == null)
		{
			mode = Playlist.ShuffleMode.SEQUENTIAL;
			
			if (playlist != null)
	    	{
				mode = playlist.shuffleMode;
	    	}
			else
			{
				AudioService service = this.audioService;
				if (service != null)
				{
					mode = service.getShuffleMode();
				}
			} 
		}

		return mode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
		SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode mode = null;
		
    	if (prefs != null)
    	{
    		mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}
		
    	if (mode == null)
    	{
    		mode = Playlist.RepeatMode.OFF;
    		
    		if (playlist != null)
	    	{
				mode = playlist.repeatMode;
	    	}
    		else
			{
				AudioService service = this.audioService;
				if (service != null)
				{
					mode = service.getRepeatMode();
				}
			}
    	}

		return mode;
    }
    
    /**
     * SEQUENTIAL and any other value set the shuffle drawable with the inactive tint; SHUFFLE only
     * switches to the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
			switch (mode)
	    	{
		    	case SEQUENTIAL:
		    	{
		    		indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	case SHUFFLE:
		    	{
		    		indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	default:
		    	{
		    		indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
	    	}
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint, so the three states differ by icon and
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
        {
        	switch (mode)
	    	{
		    	case OFF:
		    	{
		    		indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	case ONE_TRACK:
		    	{
		    		indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	case ALL_TRACKS:
		    	{
		    		indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicatorRepeat.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
		    		indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
		    	default:
		    	{
		    		indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		    		break;
		    	}
	    	}
        }
    }
    
	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
	 * turning shuffle on, then updates the icon, stores the mode with a synchronous commit and
	 * shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
    	if (playlist != null)
    	{
    		playlist.shuffleMode = mode;

    		// Ensure that our local playlist is correctly randomized before sending it to
    		// the audio service.
    		
    		if (mode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			playlist.shuffle();
    		}
    	}

    	Playlist playerPlaylist = null;
    	if (audioService != null)
    	{
    		playerPlaylist = audioService.getPlaylist();
    	}
    	
    	if (playerPlaylist != null)
    	{
    		playerPlaylist.shuffleMode = mode;
    		
    		// Ensure that the playlist in the audio service is correctly randomized,
    		// unless it is our local playlist, which was already shuffled above.
    		
    		if (mode == Playlist.ShuffleMode.SHUFFLE)
    		{
    			if (playlist == null || !playerPlaylist.isSameInstance(playlist))
    			{
    				playerPlaylist.shuffle();
    			}
    		}
    	}
    	
    	updateShuffleIcon(mode);
    	
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
    }
	
    /**
     * The service's repeat mode goes through its own setter rather than onto its playlist object;
     * the local playlist, icon, preferences and toast follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
    	if (audioService != null)
    	{
    		audioService.setRepeatMode(mode);
    	}

    	if (playlist != null)
    	{
    		playlist.repeatMode = mode;
    	}
    	
    	updateRepeatIcon(mode);
    	
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}	
    	
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
    }
    
    /**
     * The pause button shows only while playing this screen's playlist; in every other case the
     * play button shows. A button not yet cached is looked up first.
     */
    private void updatePlayButtons(boolean playing)
    {
    	boolean playingCurrentPlaylist = (playing && isPlayingThisPlaylist());
    	
    	if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }

    /**
     * A colour of -1 takes the toolbar theme's primary text colour as the active tint; any other
     * value is used as given. The inactive tint is the theme's secondary text colour derived from
     * the active one, or the active tint when no toolbar theme resolves. Play, pause, previous,
     * next and both times take the active tint, shuffle and repeat the inactive one until their
     * update methods run.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve; activeTint then keeps its
            // previous value.
            if (themeRes != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
                activeTint = color;
            }
        }
        else
        {
            activeTint = color;
        }

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeTint);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeTint);
    }

    /**
     * The one click listener serves both OK and Cancel, so each listener passed in branches on the
     * button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * True only when the service is known, a local playlist exists and both hold the same playlist
	 * by isSamePlaylist; this test decides whether controls talk to the service or only move the
	 * local cursor.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			
			return playlist.isSamePlaylist(playerPlaylist);
		}
		
		return false;
	}
	
    /**
     * Before API 23 apps get write-settings access at install, so the check is skipped and the
     * result is true.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}
        
        return canWrite;
    }
    
    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
     * none, which hides the ringtone entry and refuses setting a ringtone.
     */
    private boolean hasTelephony()
    {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
        
    /**
     * Stores the action and track, then asks the user to grant write-settings access. OK opens the
     * system screen for this package with request code 50, answered in onActivityResult; any other
     * button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
    	pendingRequestType = requestType;
 		pendingTrackIndex = index;
    	
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.Miralix.AllSong");
                            intent.setData(uri);
                        
                            startActivityForResult(intent, 50);

                            break;
                        }

                        default:
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface d)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Back from the settings screen, the result code is ignored and the access is checked again:
     * when granted with a request still pending the flow continues with the storage permission
     * step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
		    	{
		    		setSoundWithPermission(pendingRequestType, pendingTrackIndex);
		    	}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
	/**
	 * Maps a granted storage request to its RingtoneManager type. permissionCode equals
	 * requestCode only when the grant succeeded: code 3 granted gives TYPE_ALARM, code 3 denied
	 * leaves -1 and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		int permissionCode = -1;
        int type = -1;
		
		switch (requestCode)
		{
			case REQUEST_WRITE_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					permissionCode = REQUEST_WRITE_STORAGE_RINGTONE;
                    type = RingtoneManager.TYPE_RINGTONE;
				}

				break;
			}
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					permissionCode = REQUEST_WRITE_STORAGE_NOTIFICATION;
                    type = RingtoneManager.TYPE_NOTIFICATION;
				}

				break;
			}
			case REQUEST_WRITE_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					permissionCode = REQUEST_WRITE_STORAGE_ALARM;
                    type = RingtoneManager.TYPE_ALARM;
				}

				break;
			}
			default:
			{
                // Codes this screen does not own go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		if (permissionCode == requestCode)
		{
            // setAsSound reads pendingTrackIndex before the fields are cleared below, so the
            // clearing must stay last; any request code ends with both cleared.
            setAsSound(pendingTrackIndex, type);
		}
		
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showToast(String msg)
	{
		// Null or empty messages are ignored; the first real message creates the Toast.
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this screen's playlist to the service and starts it at the playlist's
				// current index, 0 when there is no playlist, so the list's cursor decides the
				// track.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service while this screen's playlist is playing;
			// otherwise they only move the local cursor and redraw the rows so the highlighted
			// track changes.
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast each way.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;
		
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
	}

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
    	// Each entry uses its action as group id and the row index as item id. The track info
    	// entry appears only when the row has an item, and the ringtone entry only on devices with
    	// telephony.
    	if (playlist != null && playlist.isValidIndex(index))
    	{
    		AudioItem item = playlist.getItem(index);
    		
	    	if (item != null)
	    	{
	            menu.setHeaderTitle(item.title);

	            menu.add(MENU_GROUP_LISTINFO, index, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else
	    	{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
        
	        if (ringtoneEnabled && hasTelephony())
	        {
		        menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
	        }
	        
	        if (notificationEnabled)
	        {
	        	menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmEnabled)
	        {
	        	menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareEnabled)
	        {
	        	menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	        }
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        // Menu items carry the track index as their item id and the action as their group id; see
        // onCreateItemContextMenu.
        int track = item.getItemId();

        // An item id equal to RecyclerView.NO_POSITION (-1) goes to the base class untouched.
        if (track == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;
        
		switch (item.getGroupId())
		{
			// Ringtone, notification and alarm share one path: with write-settings access they go
			// on to the storage permission step, otherwise the user is asked for that access
			// first; the track travels along in pendingTrackIndex.
			case MENU_GROUP_SET_RINGTONE:
			{
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, track);
                    }

                    return true;
                }

				break;
			}
			case MENU_GROUP_SET_NOTIFICATION:
			{
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, track);
                    }
                    return true;
                }

                break;
			}
			case MENU_GROUP_SET_ALARM:
			{
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_WRITE_STORAGE_ALARM, track);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, track);
                    }
                    
                    return true;
                }

                break;
			}
			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							// The row's share text is the same formatting the Share action uses,
							// with the station name when the item yields no text.
							String msg = formatNowPlaying(audioItem);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, StationHelper.getStationName(this, stationIndex));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}

				break;
			}
			case MENU_GROUP_LISTINFO:
			{
				// Info stores the item and shows the progress dialog, whose onPrepareDialog starts
				// the lookup; the entry counts as handled even when no item is found.
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(track);
			    
				if (audioItem != null)
				{
					audioItem.type.isStream();
					
					// Display a progress dialog while the track info is retrieved
					
					trackInfoItem = audioItem;
					
					showDialog(PENDING_TRACK_INFO_DIALOG_ID);
				}

				return true;
			}
            case MENU_GROUP_AUTOPLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    
                    // Download-then-play is offered only for cacheable, non-stream items: the play
                    // request is wrapped in a PendingIntent that the cache service receives with
                    // the download.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        // Each PendingIntent gets a fresh request code, so one made earlier for
                        // another track is not matched and reused; PendingIntent matching ignores
                        // extras.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlistForPlayer = playlist;
                        String title = audioItem.title;
                        
                        Intent intent = new Intent("com.Miralix.AllSong.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", track);
                        intent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
                        if (playlistForPlayer != null)
                            intent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_ID", playlistForPlayer.id);

                        intent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_MANAGER_PREFIX", Audio526650_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.Miralix.AllSong.extra.TITLE", title);
                        
                        // A PendingIntent for loading this screen's playlist file is attached to
                        // the play request.
                        Intent loadIntent = Audio526650_PlaylistManager.createLoadIntent(this, "Audio526650_playlist.json");

                        intent.putExtra("com.Miralix.AllSong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the same request carried as intent extras.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.Miralix.AllSong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.Miralix.AllSong.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                
                break;
            }
			case MENU_GROUP_DOWNLOAD:
			{
			    if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Miralix.AllSong.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.Miralix.AllSong.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Miralix.AllSong.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        
                        return true;
                    }
                }
		
				break;
			}
			case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; without it the entry falls through.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(track);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;
			}
            // Play and resume share playTrack, which sets startPosition to 0 and clears any
            // pending resume.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
			{
				playTrack(track);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                
                break;
            }
            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                
                break;
            }
            case MENU_GROUP_SEEK_TO_START:
            {
            	// For the service's current track this seeks to 0 and resets the stored progress;
            	// for any other track only the stored progress is reset, which needs the bound
            	// cache service. The rows are redrawn when something changed.
            	if (audioService != null && playlist != null)
            	{
            		boolean changed = false;

            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
            		{
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
        					
                        if (cacheService != null)
                        {
                        	cacheService.setProgress(playlist.uriAt(track), 0);
                        }

                        changed = true;
            		}
            		else if (cacheService != null)
            		{
                    	cacheService.setProgress(playlist.uriAt(track), 0);
                    	changed = true;
            		}

            		if (changed)
            		{
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
            		}
            	}
            	
            	break;
            }
            case MENU_GROUP_DELETE_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Miralix.AllSong.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.Miralix.AllSong.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        
                        return true;
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
		}
        
        // Groups whose conditions failed break out of the switch and still report the entry as
        // handled.
        return true;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
	{
    	// Marks that the activity is being kept across a configuration change.
    	configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar or removed; Refresh is offered only when refreshNeeded,
		// and a spinner requested before the menu existed starts now that refreshItem is known.
		if (showShareAction)
		{
			// Make Share button icon visible, if it's in the options menu.
	
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshAnimation();	
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String msg = "";
        
		switch (item.getItemId())
        {
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle items leave handled false, so the base class also sees them after the
				// mode change; repeat items count only when a playlist exists.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{	
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					
					handled = true;
				}
				
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{	
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					
					handled = true;
				}
				
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{		
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
					handled = true;
				}
				
				break;
			}
            case R.id.refresh:
            {
            	// Refresh saves the scroll position and playlist state first, then re-expands the
            	// playlist; the spinner stops when the manager reports back.
            	savePlayState();
            	
				expandPlaylist();
				
				handled = true;

		        getEventName();
		        getActivityTitleForAnalytics();
		        
		        break;
            }
            case R.id.share:
            {
            	// Share prefers the service's now-playing text, skipping the no_track text, and
            	// appends a remote item's address; with no loaded track it formats the local
            	// current item, and the station name is the last fallback.
            	if (audioService != null && audioService.isTrackLoaded())
    			{
            		String title = audioService.getNowPlayingText();
            		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
        			{
        				msg = getString(R.string.listening_to, title);
        			}
            		
            		AudioItem currentItem = audioService.getCurrentItem();
    				if (currentItem != null && currentItem.isRemote())
    				{
    					if (msg.length() > 0)
    						msg += " ";
    					
    					msg += currentItem.uri;
    				}
    			}
    			else if (playlist != null && playlist.getCurrentIndex() != -1)
    			{
    				msg = formatNowPlaying(playlist.getCurrentItem());
    			}
            	
            	if (msg.length() == 0)
            	{
            		msg =  getString(R.string.listening_to, StationHelper.getStationName(this, stationIndex));
            	}
            	
            	Intent share = new Intent(Intent.ACTION_SEND);
            	share.setType("text/plain");
            	
            	share.putExtra(Intent.EXTRA_TEXT, msg);

        		startActivity(share);
            	
            	handled = true;
            	break;
            }
            case R.id.stop:
            {
            	if (audioService != null)
            	{
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}

            	handled = true;
            	break;
            }
            default:
            {
            	break;
            }
        }

    	if (!handled)
    	{
    		if (super.onOptionsItemSelected(item))
    		{
    			return true;
    		}
    		
    		return false;
    	}
    	else
    	{
    		return true; // 'true' == doesn't require further processing
    	}
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Checks the radio item of each submenu that matches the current modes; a repeat mode
        // other than ONE_TRACK or ALL_TRACKS checks Off.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
        	SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null)
            {
                int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
        	SubMenu subMenu = subMenuItem.getSubMenu();
            
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                	case ONE_TRACK:
                	{
                		itemId = R.id.repeat_mode_single;
                		break;
                	}
                	case ALL_TRACKS:
                	{
                		itemId = R.id.repeat_mode_all;
                		break;
                	}
                	default:
                	{
                		break;
                	}
                }
                
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
		
		return super.onPrepareOptionsMenu(menu);
    }
	
	private void savePlayState()
	{
		// Stores the first fully visible row, 0 when none, with the playlist's player state and
		// current track, in the activity's private preferences; refreshList reads listIndex back
		// to restore the scroll.
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private void setSoundWithPermission(int requestType, int track)
	{
		// Storage step of setting a sound. Without write access the user either sees a rationale
		// dialog whose OK requests the permission with pendingRequestType as request code, or the
		// request is made directly; onRequestPermissionsResult finishes both paths. With access
		// already granted the request type maps to a RingtoneManager type and setAsSound runs now.
		pendingRequestType = requestType;
		pendingTrackIndex = track;
		
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio526650.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else
		{
			// A request type outside the three storage codes sets nothing; the pending fields are
			// cleared all the same.
			switch (requestType)
	        {
		    	case REQUEST_WRITE_STORAGE_RINGTONE:
		    	{
		    		setAsSound(track, RingtoneManager.TYPE_RINGTONE);
		    		break;
		    	}
		    	case REQUEST_WRITE_STORAGE_NOTIFICATION:
		    	{
		    		setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
		    		break;
		    	}
		    	case REQUEST_WRITE_STORAGE_ALARM:
		    	{
		    		setAsSound(track, RingtoneManager.TYPE_ALARM);
		    		break;
		    	}
	        }
			
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
    
    private void setAsSound(int track, int type)
    {
    	// Checks in order that external storage is mounted, that the track exists, that it is not
    	// a stream and, for a ringtone, that the device has telephony, each failure showing a
    	// toast; then SetRingtoneService is started with the item, the playlist folder and the
    	// sound type.
    	String state = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(state))
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	AudioItem audioItem = null;

		if (playlist != null)
		{
    		if (playlist.isValidIndex(track))
				audioItem = playlist.getItem(track);
			
			if (audioItem != null)
			{
			    if (audioItem.type.isStream())
			    {
			    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			    	return;
			    }
                
			    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
			    {
			    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    	return;
			    }
			    
				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.Miralix.AllSong.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.Miralix.AllSong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.Miralix.AllSong.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			}
			else
			{
				Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
		}
    }
    
	private String getSoundTypeName(int type)
	{
		// Maps a RingtoneManager type to its display name for the failure toasts; callers here
		// pass only the three supported types, and any other throws.
		int msgRes = 0;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				msgRes = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				msgRes = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				msgRes = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return getString(msgRes);
	}

	private void expandPlaylist()
	{
		// Asks the playlist manager to expand the track arrays: a playlist with this screen's
		// prefix and current modes is handed over through setCurrentPlaylist, the array resource
		// ids and the file name go in the intent, and the manager is told to save after expanding.
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
		Intent intent = new Intent("com.Miralix.AllSong.Audio526650.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526650_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio526650/" + "playlist_967578_739462_526650";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio526650_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526650_track_files);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526650_track_titles);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526650_track_descriptions);

		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526650_track_types);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
	}
	
	private void savePlaylist()
	{
        Intent intent = new Intent("com.Miralix.AllSong.Audio526650.PlaylistManager.action.SAVE", null,
        		this, Audio526650_PlaylistManager.class);
        
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");

        // The playlist reaches the manager through the static setCurrentPlaylist, not the intent,
        // so it must be set before startService; only the file name travels in the intent.
        Audio526650_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
	}

	private void loadPlaylist(long maxFileAgeMillis)
	{
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.Miralix.AllSong.Audio526650.PlaylistManager.action.LOAD", null, this, Audio526650_PlaylistManager.class);
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526650_playlist.json");
        intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
	}

	private void refreshList()
	{
		// Creates the adapter on the first call and afterwards only swaps its playlist, restores
		// the scroll saved by savePlayState, then runs a waiting autoplay if the service is known.
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526650));
	    }
		else
		{
	        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	        if (adapter != null)
	        {
	        	adapter.setPlaylist(playlist);
	        }
		}
		
		// Restore scroll position
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
    	{
			int scrollToPosition = prefs.getInt("listIndex", 0);
		
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollToPosition);
			}
    	}
		
		// Autoplay here starts only when the service is stopped, or paused on another playlist.
		// Example: autoPlayTrack 3 with the service stopped plays track 3; with the service
		// playing the request is dropped, since autoPlayTrack is reset either way. Without a
		// service the request waits for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing was requested, so autoPlayPending is left as it is.
				return;
			}
			
			autoPlayPending = false;
		}
	}

	private void startRefreshAnimation()
	{
		// Without the menu item yet, the request is remembered in progressPending and carried out
		// by onCreateOptionsMenu.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			// Clears the action view and any remembered request.
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		progressPending = false;
	}

	/**
	 * Brings this activity's playlist in line with the one held by the audio service
	 * and hands it to the service.
	 */
	private void syncWithPlayerPlaylist(Playlist newPlaylist)
	{
		// Handover of a new playlist version. If the service holds a different version of the same
		// playlist, the new one's current index is set to the track the service is on; a different
		// playlist in the service stops the handover, and no playlist in the service takes the new
		// one as is.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();

				if (!playerPlaylist.matches(playlist))
				{
					if (!playerPlaylist.isSamePlaylist(newPlaylist))
						return;

					int currentTrack = playerPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current item;
					// otherwise the item is searched in the new list by equality, then by URI.
					// Example: old index 4 whose item is not the service's current one, found at 7
					// in the new list, gives index 7; a result of -1 leaves the new list's index
					// unchanged.
					if (currentTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}

				// The new list carries the service's playback state so the rows can show it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
    private void refreshPlaybackUi()
    {
    	// While this screen's playlist is the service's, the seek bar is enabled with the track
    	// duration as maximum, times and title are filled and a once-per-second updater is started
    	// while playing; otherwise everything is reset to zero, no_track and the play button.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				// Set up the seekbar
				
				if (audioService.isTrackLoaded())
				{
					int duration = audioService.getDuration();
	            	seekBar.setMax(duration);
	            	
	            	// The title is taken from the service only when none is shown yet or it shows
	            	// no_track, so a restored status text is kept.
	            	if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	            	{
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
	            	
	            	int currentPosition = audioService.getCurrentPosition();
	            	String timeText;
	            	
	            	// A position of -1 means the service has none; the bar and time then show 0.
	            	if (currentPosition != -1)
					{
	                    seekBar.setProgress(currentPosition);
	            		timeText = TimeFormat.format(currentPosition);
					}
	            	else
					{
	            		seekBar.setProgress(0);
	            		timeText = "0:00";
					}
	            	
	            	setCurrentTimeText(timeText);
	            	
	            	duration = audioService.getDuration();
					timeText = duration != -1 ? TimeFormat.format(duration) :"0:00";
					setTotalTimeText(timeText);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while this screen's playlist still plays; the
				// time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								
								String timeText = TimeFormat.format(progress);
								setCurrentTimeText(timeText);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				
				updatePlayButtons(audioService.isPlaying());
			}
			else // not playing
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayButtons(false);
            	
            	setCurrentTimeText("0:00");
            	setTotalTimeText("0:00");	
            	
            	setTrackTitle(getString(R.string.no_track));
            	
            	stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
    }
    
	/**
	 * Reads the position once per second and reposts itself while the service plays; a pause or
	 * stop ends the chain at the next tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			
			if (seekBar == null)
				return;
			
			int currentPosition = audioService.getCurrentPosition();
			
			String timeText;
			if (currentPosition != -1)
			{
                seekBar.setProgress(currentPosition);
				timeText = TimeFormat.format(currentPosition);
			}
			else
			{
				seekBar.setProgress(currentPosition);
				timeText ="0:00";
			}
			
			setCurrentTimeText(timeText);
			
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}	
	};
	
	private void stopBlinking()
	{
		// Acts only once the time view has been looked up; the timer stops and the time stays
		// visible.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
	       	currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		// Views are looked up on first use and cached; onStop clears titleView and seekBar so
		// those are found again.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when no title view exists, so the text still reaches the
		// saved state.
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}

	private void playTrack(int track)
    {
        // Moves the local cursor, then, when the adapter has an item at that index and the service
        // is known, hands the playlist to the service and starts it from position 0. Without a
        // binding the same intent binds again and onServiceConnected redraws; otherwise the
        // control bar is redrawn now.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
        AudioItem item = null;
        if (adapter != null)
        {
        	item = (AudioItem)adapter.getItem(track);
        }
        
        if (item != null && audioService != null)
        {	
            audioService.setPlaylist(playlist);
            
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", track);
            startService(intent);
            
            // Makes the next setTrackTitle look the title view up again.
            titleView = null;
			
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
        }
    }

    private static String getEventName()
	{
		// Always yields "audio_event".
		String eventName = "Audio";

    	return eventName.toLowerCase() + "_event";
	}
    
    private boolean isNewHtml(String url)
	{
		// False for a null URL or the URL stored in lastBadHtml.
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	void showTrackInfo(final AudioItem item, final IcyMetadata result)
	{
		// The pending task and item are cleared at once; the dialog work is posted to the UI
		// thread, where the progress dialog is removed and the texts are rebuilt before
		// showDialog, whose onPrepareDialog copies them into the views.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
			    @Override
			    public void run()
			    {
			    	removeDialog(PENDING_TRACK_INFO_DIALOG_ID); // Call this so onPrepareDialog() gets called.
			    	
			    	// Only a result other than IcyMetadata.empty() counts as stream metadata; the
			    	// comparison is by reference.
			    	if (result != null && result != IcyMetadata.empty())
			    	{
			    		String lineTerminator = System.getProperty("line.separator");

				    	// 0 == offline
			    		
			    		trackInfoTitle = "";
		                // With a song title the dialog title is the item title, an empty line,
		                // then the song title; for example "Radio" and "Song" give "Radio", a
		                // blank line, "Song".
		                if (result.getSongTitle().length() > 0)
		                {
		                	trackInfoTitle += item.title + lineTerminator + lineTerminator + result.getSongTitle();
		                }
		                else
		                {
		                	trackInfoTitle = item.title;
		                }
		                
		                trackInfoShoutcast = "";
		                
		                // Shoutcast block, one entry per line: online or offline status, current
		                // and unique listeners, peak, maximum and bitrate; any streamStatus other
		                // than 0 reads as online.
		                trackInfoShoutcast += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineTerminator;
		                
		                trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineTerminator;
		                trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineTerminator;
		                trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineTerminator;
		                trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		                
			    	}
			    	else
			    	{
			    		trackInfoTitle = item.title;
			    		
			    		trackInfoShoutcast= "";
			    	}

		    		// Artist, album and year are emptied, which hides their sections; the
		    		// description comes from the item.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;
		    		trackInfoScrollY = 0;
        			
		    		showingTrackInfo = true;
			        
					showDialog(TRACK_INFO_DIALOG_ID);

    			    isNewHtml(item.uri);
			    }
			});
		}
	}
	
	/**
	 * Readies the track info state for new content: no lookup is pending any more, so a later
	 * save records none, and the dialog opens at the top.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * Pushes the trackInfo* fields into the track info dialog's views, hiding each section whose
	 * text is null or empty, as onPrepareDialog does. Before the dialog is first created there
	 * are no views; onPrepareDialog fills them then.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;
		
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title));
		
		// Heading, rule and text of each section, in the order of texts.
		int[][] sections = {
				{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
				{ R.id.album_heading, R.id.album_line, R.id.album_text },
				{ R.id.year_heading, R.id.year_line, R.id.year_text },
				{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
				{ R.id.description_heading, R.id.description_line, R.id.description_text } };
		// texts[i] belongs to sections[i], and index 2 of each section is its text view. Example:
		// trackInfoYear "" hides the year heading, rule and text and leaves the text's old content
		// unchanged.
		String[] texts = { trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription };
		
		for (int i = 0; i < texts.length; i++)
		{
			boolean shown = texts[i] != null && texts[i].length() > 0;
			for (int viewId : sections[i])
			{
				View view = trackInfoView.findViewById(viewId);
				if (view != null)
					view.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
			
			TextView text = (TextView)trackInfoView.findViewById(sections[i][2]);
			if (shown && text != null)
				text.setText(texts[i]);
		}
	}
	
	/**
	 * Readies the track info dialog for new content: a dialog kept from an earlier showing goes
	 * back to the saved scroll position, the top after resetTrackInfo. onPrepareDialog restores
	 * the scroll only when a description is shown.
	 */
	void prepareTrackInfoDialog()
	{
		if (trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
				scrollview.scrollTo(0, trackInfoScrollY);
		}
	}
	
	/**
	 * Background pass that brings the cache service's records for this playlist in line with the
	 * files on disk and the player's state. owner must be set before execute, since doInBackground
	 * reads the activity's fields through it off the UI thread; the Boolean result tells
	 * onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio526650 owner;
		
		@Override
		protected void onCancelled()
		{}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			
	    	// Without a playlist and a bound cache service nothing is checked and the result is
	    	// false.
	    	if (owner.playlist != null && owner.cacheService != null)
	    	{
	    		boolean cachingEnabled = CachePreferences.isCachingEnabled();
	    		boolean queueingEnabled = CachePreferences.isQueueingEnabled();
	    		
	    		// With the service known the pass also restarts queued downloads and corrects
	    		// playing states; without it only the downloaded flags are reconciled.
	    		if (owner.audioService != null)
	    		{
	    			boolean editingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
	    			
	    			// isCurrentItem matters only together with editingCurrentPlaylist, as every
	    			// use below pairs them.
	    			AudioItem currentItem = editingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
	    			
		    		int count = owner.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); ++i)
			    	{
			    		AudioItem item = owner.playlist.getItem(i);

	                    if (item != null)
	                    {
	                        String url =  item.uri;
		            		boolean isCurrentItem = item.isSameAs(currentItem);

		            		if (owner.cacheService.containsItem(url))
		            		{
		    	        		CacheItem cacheItem = owner.cacheService.getItem(url);
		    	        	    
		    	        	    // A record marked downloaded keeps that flag only while caching is
		    	        	    // on and its file exists; otherwise the flag is cleared.
		    	        	    if (cacheItem.isDownloaded)
		    	        	    {
		    	        	    	boolean valid = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
		    	        	    	
		    	        	    	if (!valid)
		    	                    {
		    	        	    		owner.cacheService.setDownloaded(url, false);
		    	        	    		changed = true;
			    	                }
		    	        	    }
		    	        	    else
		    	        	    {
		    	        	    	// A record whose status says DOWNLOADED but whose flag does
		    	        	    	// not gets the flag when the file is valid, or its status
		    	        	    	// reset to NONE when not.
		    	        	    	if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
		    	        	    	{
		    	        	    		boolean valid = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
		    	        	    	
		    	                    	if (valid)
		    	                    	{
		    	                    		owner.cacheService.setDownloaded(url, true);
		    	                    	}
		    	                    	else
		    	                    	{
		    	                    		owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
		    	                    	}
		    	        	    		
		    	        	    		changed = true;
			    	                }
		    	        	    }
		    	        	    
		    	        	    // A queued download may need to be restarted.
		    	        	    
		    	        	    CacheItem.CacheState cacheItemState = cacheItem.status;
		    	                
		    	                // With queueing on, a queued cacheable non-stream item has its
		    	                // download started again.
		    	                if (queueingEnabled && cacheItemState == CacheItem.CacheState.QUEUED)
			    	        	{
			    	                if (item.isCacheable() && !item.type.isStream())
			    	                {
			    	                    owner.cacheService.downloadFile(item.uri);
			    	                }
			    	        	}
		    	                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
		    	                {
		    	                	// A playing or streaming status on any track the player is not
		    	                	// on becomes STOPPED.
		    	                	if (!(editingCurrentPlaylist && isCurrentItem))
		    	                	{
		    	                		owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
		    	                		changed = true;
		    	                	}
		    	                }
		            		}
		            		
		            		// The player's current track gets its status from the service:
		            		// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
		            		// service leaves it untouched through continue.
		            		if (editingCurrentPlaylist && isCurrentItem)
							{
		            			// This is the player's current track, so fix up its status.
		            			
		            			CacheItem.CacheState status = CacheItem.CacheState.STOPPED;
		            			
		            			if (owner.audioService.isPlaying())
								{
									status = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
		            			else if (owner.audioService.isPaused())
								{
		            				status = CacheItem.CacheState.PAUSED;
								}
		            			else continue;
		            			
			            		owner.cacheService.setStatus(url, status);
			            		
			            		changed = true;
							}
	                    }
			    	}
	    		}
	    		else
	    		{
	    			// Without the service only the downloaded flags are reconciled, by the same
	    			// rules as above.
	    			int count = owner.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); ++i)
			    	{
			    		AudioItem item = owner.playlist.getItem(i);

	                    if (item != null)
	                    {
	                        String url =  item.uri;

		            		if (owner.cacheService.containsItem(url))
		            		{
		    	        		CacheItem cacheItem = owner.cacheService.getItem(url);
		    	        	    
		    	        	    if (cacheItem.isDownloaded)
		    	        	    {
		    	        	    	boolean valid = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
		    	        	    	
		    	        	    	if (!valid)
		    	                    {
		    	        	    		owner.cacheService.setDownloaded(url, false);
		    	        	    		changed = true;
			    	                }
		    	        	    }
		    	        	    else
		    	        	    {
		    	        	    	if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
		    	        	    	{
		    	        	    		boolean valid = (cachingEnabled && owner.isCachedFilePresent(cacheItem.fileName));
		    	        	    	
		    	                    	if (valid)
		    	                    	{
		    	                    		owner.cacheService.setDownloaded(url, true);
		    	                    	}
		    	                    	else
		    	                    	{
		    	                    		owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
		    	                    	}
		    	        	    		
		    	        	    		changed = true;
			    	                }
		    	        	    }
		            		}
	                    }
			    	}
	    		}
	    	}
	    	
			return changed;
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task or an unchanged cache needs no redraw.
			Boolean changed = (Boolean)result;
			if (isCancelled() || !changed)
				return;
			
			if (owner.recyclerView == null)
				return;
			
	        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles playback broadcasts only while this screen's playlist is the service's; others are
	 * ignored, so playback of another playlist leaves this control bar alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
				return;

			if ("com.Miralix.AllSong.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.Miralix.AllSong.extra.STATE");
				
				int whichPlayer = intent.getIntExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);

				// valueOf throws for a state name that is not a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                	// Preparing shows the service's now-playing title and the pause button, stops
                	// blinking and zeroes the seek bar and time.
                	case Preparing:
					{						
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayButtons(true);
						
						stopBlinking();
						
						// Reset seekbar position to 0 and show zero as the current time
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						
						break;
					}
						
                	// Paused shows the play button and starts the blinking time.
                	case Paused:
                	{
                		updatePlayButtons(false);
                		
						if (blinker != null)
							blinker.start();

                		break;
                	}
                	
                	// Stopped zeroes the bar and time, shows the play button, stops blinking and
                	// blanks any title other than no_track.
                	case Stopped:
                	{
						if (seekBar == null)
                			seekBar = (SeekBar)findViewById(R.id.seekbar);
                			
                    	if (seekBar != null)
                    		seekBar.setProgress(0);
                    	
                    	setCurrentTimeText("0:00");

                		updatePlayButtons(false);

                		stopBlinking();

                		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                			setTrackTitle("");
                		
                		break;
                	}
                    
                	// Playing redraws the whole control bar, which also restarts the per-second
                	// updater.
                	case Playing:
                	{
						refreshPlaybackUi();

						updatePlayButtons(true);
							
						stopBlinking();

                		break;
                	}
                		
                	default:
                	{
                		break;
                	}
                }
                
                // Every state change redraws the rows so their playback markers follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Miralix.AllSong.broadcast.POSITION_CHANGED".equals(action))
			{	
				if (seekBar != null)
				{
					// The position from the extra, 0 when missing, moves both the bar and the time
					// text.
					int seekPosition = intent.getIntExtra("com.Miralix.AllSong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					
					String timeText = TimeFormat.format(seekPosition);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.Miralix.AllSong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Miralix.AllSong.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty one arriving while the service is
				// stopped and a title other than no_track shows blanks the title instead: stopped
				// with "Song" shown, new text "Song" gives "".
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if ("com.Miralix.AllSong.broadcast.TRACK_CHANGED".equals(action))
			{		
			}
			else if ("com.Miralix.AllSong.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title.
				String msg = intent.getStringExtra("com.Miralix.AllSong.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.Miralix.AllSong.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.Miralix.AllSong.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces this
	 * screen's, a missing file leads to expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tells whether the service held
				// no playlist or this screen's old one.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Audio526650_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					// The loaded playlist takes the modes stored in preferences, read before the
					// swap.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithPlayerPlaylist(playlist);
					
					refreshList();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// The loaded playlist is written back through the manager.
					savePlaylist();
					
					// Only a service that held no playlist or this screen's receives the new
					// instance, with start position 0.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					// Paused playback of this playlist resumes blinking after the redraw.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable file: the arrays are expanded instead, and the manager saves the
				// result.
				expandPlaylist();
			}
			else if ("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case without saving again, since expandPlaylist asked the
				// manager to save after expanding; the spinner stops whether or not a playlist
				// came back.
				boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
		        
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist updatedPlaylist = Audio526650_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithPlayerPlaylist(playlist);

					refreshList();
					
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
					
		        	if (autoPlay)
					{
						audioService.setPlaylist(playlist);
			            audioService.startPosition = 0;
					}
				}
				
                stopRefreshAnimation();
			}
			else if ("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.Miralix.AllSong.Audio526650.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.Miralix.AllSong.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for an unknown status name; of the statuses, only
					// ERROR_EXPANDING has an effect here, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
					
						case ERROR_SAVING:
						{
							break;
						}
					
						case ERROR_EXPANDING:
						{
						    stopRefreshAnimation();
					    	
							break;
						}
					
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
}
