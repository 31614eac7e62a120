/*
 * Shows one playlist and plays a tapped track through AudioService. The list is built from the
 * Audio526654_track_* arrays in onCreate. When Playlist.isExpandable holds, it is requested from
 * Audio526654_PlaylistManager by startService instead, and delivered by local broadcast to
 * PlaylistManagerReceiver; both sides pass the list through the manager's static current-playlist
 * holder. The service is bound in onStart and unbound in onStop. Track info takes two dialogs: the
 * menu choice stores trackInfoItem and shows dialog 3, whose onPrepareDialog starts a lookup
 * chosen by item type, and the result paths replace it with dialog 2. onSaveInstanceState keeps
 * that state across restarts.
 */
package com.Miralix.AllSong;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fourth audio screen: its track list from the Audio526654_track_* arrays, a tapped track played
 * through AudioService, and "Track info" from the row context menu. The track info lookups report
 * through TrackInfoLoadListener, TrackInfoReadyCallback, ShowEmptyTrackInfoRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audio526654 extends AndromoActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

	/**
	 * Shared by all instances; isReachable keeps no state between calls.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * The list that the adapter shows and that a tap hands to AudioService. Each manager broadcast
	 * replaces it whole, and so does the player's own instance on connect.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onServiceConnected sets it and again after onDestroy; every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * True when the playlist manager loads, expands and saves the list; false when onCreate builds
	 * it directly.
	 */
	private boolean playlistExpandable;
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop, so onStop unbinds even when the connection never came
	 * up.
	 */
	private boolean bindRequested = false;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True while the info dialog is showing or about to be shown. It is saved so the dialog comes
	 * back after a restart.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated body of dialog 2; null until that dialog is first created.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. It is captured on save and applied again in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose lookup is pending. It is non-null only between the menu choice and the
	 * result, and it is saved so the lookup starts again after a restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup, kept only so it can be cancelled from the progress dialog or in
	 * onDestroy.
	 */
	AsyncLoader<?, ?> trackInfoTask;

	/** The url of the last stream whose status page came back as bad html; it is not asked again. */
	volatile String lastBadHtml;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Ids passed to showDialog and removeDialog. They are package-visible so the callback classes
	 * can name them.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int PENDING_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Context menu group of the Track info item; onContextItemSelected tells its items apart by
	 * this group.
	 */
	private static final int MENU_GROUP_LISTINFO = 6;

	/** Handle connect/disconnect from audio service */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder only holds a reference, which can be empty. Later steps check
			// audioService for null.
			audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();
			serviceBound = true;

			// If the player already holds this playlist, the screen adopts the player's instance,
			// so the list shows the player's current index.
			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();
				// An empty player playlist is never adopted, so a fresh service does not blank the
				// list.
				if (playerPlaylist != null && playerPlaylist.size() != 0 && playlist.isSamePlaylist(playerPlaylist))
				{
					playlist = playerPlaylist;
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playerPlaylist);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys are the siblings' keys; onCreate reads them back.
		if (trackInfoItem != null)
		{
			// Written only while a lookup is pending; otherwise getParcelable returns null, which
			// onCreate reads as no lookup pending.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Restored into lastBadHtml, so a stream that came back bad is still skipped after a
		// restart.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Null fields are stored as null, and getString gives null back on restore.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio526654_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Item changes do not change the RecyclerView's own size, so it skips a relayout of
		// itself.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Stays false unless track info is being restored; it picks the file age limit passed to
		// loadPlaylist below.
		boolean needToLoadPlaylist = false;

		if (savedInstanceState != null)
		{
			// Restore the track info, so the dialogs that Activity brings back show it again.

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info that was showing or pending needs the playlist, so the saved one is taken
			// whatever its age.
			needToLoadPlaylist = showingTrackInfo || trackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The default 0 opens the dialog at the top when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		// Decided once from the track types and files arrays; it fixes the playlist path used by
		// onStop and onRestart for the life of this screen.
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio526654_track_types, R.array.Audio526654_track_files);

		// While the manager is still loading, no second load is started. Its broadcasts will
		// deliver the playlist.
		if (!Audio526654_PlaylistManager.isLoading(this))
		{
			if (playlistExpandable)
			{
				// Pull the playlist from the playlist manager service. One day is 86,400,000 ms.
				loadPlaylist(needToLoadPlaylist ? 0 : 24 * 60 * 60 * 1000);
			}
			else // filled playlist, not loaded
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This prefix must match the one built in expandPlaylist, or the two paths produce
				// different playlists.
				expander.prefix = "Audio526654/" + "playlist_967578_739462_526654";
				Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio526654_track_files, R.array.Audio526654_track_titles, R.array.Audio526654_track_descriptions, R.array.Audio526654_track_types);
				// Mode and owner are set the same way as in expandPlaylist.
				filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filled.ownerClassName = getClass().getName();

				// Built synchronously, so the list appears at once and no manager broadcast is
				// involved.
				playlist = filled.build();

				refreshList();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// bindRequested stops a second bind between bindService and onServiceConnected. Both flags
		// are reset in onStop.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service if needed for this binding; the play request in
			// playTrack starts it separately.
			Intent intent = new Intent("com.Miralix.AllSong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Miralix.AllSong.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered in onStart and removed in onStop, so only a started screen gets broadcasts;
		// onRestart handles the ones missed in between.
		if (playlistReceiver == null)
		{
			// Must list every action PlaylistManagerReceiver handles. An intent matches only if
			// all its categories are in the filter, so CATEGORY_DEFAULT also admits broadcasts
			// that carry it.
			IntentFilter filter = new IntentFilter("com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Nothing is saved while the manager is already saving or expanding, so two writes to the
		// playlist file do not overlap.
		if (playlistExpandable && playlist != null && !Audio526654_PlaylistManager.isSavingOrExpanding(this))
		{
			// Saving on each stop lets onRestart and the next onCreate load the latest list from
			// the file.
			savePlaylist();
		}

		if (serviceBound || bindRequested)
		{
			// Also covers a bind still in flight, since bindRequested is true from the bind call
			// on.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// Broadcasts sent while the screen was stopped were missed, so the manager's last
			// status decides what happens: an expanded playlist is expanded again, and a saved one
			// is reloaded if it is less than a day old.
			PlaylistStatus status = Audio526654_PlaylistManager.readStatus(this);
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

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// cancel(true) may also interrupt the worker thread of the lookup.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID)
		{
			// The dialog and its view are kept between showings, so the views are filled from the
			// fields each time.
			updateTrackInfoViews();

			// trackInfoView is not null here because Activity calls onCreateDialog before the
			// first onPrepareDialog for the same id.
			final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				// The scroll is posted because the new text has not been laid out yet. Scrolling
				// at once would be limited to the old content height.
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
		else if (id == PENDING_TRACK_INFO_DIALOG_ID)
		{
			// Read once, so the lookup keeps this item even if trackInfoItem changes before the
			// result.
			final AudioItem item = trackInfoItem;

			if (item == null)
			{
				// With no item to look up, the progress dialog is removed and a toast is shown.
				handler.post(new TrackInfoErrorRunnable(this));
			}
			else if (item.type.isStream())
			{
				// A stream whose status page already came back bad is not asked again; the dialog
				// shows the item's own fields.
				if (isNewHtml(item.uri))
				{
					StreamCheckTask task = new StreamCheckTask(new TrackInfoLoadListener(this, item));
					// Stored before execute, so a cancel from the progress dialog reaches this
					// task.
					trackInfoTask = task;
					task.execute(item.uri);
				}
				else
				{
					handler.post(new ShowEmptyTrackInfoRunnable(this, item));
				}
			}
			else if (item.isAsset())
			{
				// After a restore the playlist may still be loading; the asset folder is then not
				// known and the dialog shows the item's own fields.
				AssetFileDescriptor fd = null;
				if (playlist != null)
				{
					try
					{
						// Asset paths are relative to the playlist folder.
						fd = getAssets().openFd(playlist.folder + "/" + item.uri);
					}
					catch (IOException e)
					{
						// A failed open leaves fd null, and the item's own fields are shown
						// instead.
						e.printStackTrace();
					}
				}

				if (fd != null)
				{
					AssetInfoTask task = new AssetInfoTask(new TrackInfoReadyCallback(this, item));
					trackInfoTask = task;
					task.execute(fd);
				}
				else
				{
					handler.post(new ShowEmptyTrackInfoRunnable(this, item));
				}
			}
			else
			{
				// Items that are neither streams nor assets are read from their uri by
				// TrackInfoTask.
				TrackInfoTask task = new TrackInfoTask(new TrackInfoReadyCallback(this, item));
				trackInfoTask = task;
				task.execute(item.uri);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		if (id == TRACK_INFO_DIALOG_ID)
		{
			// trackInfoView is kept so onPrepareDialog can fill it each time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.audio_context_menu_track_info)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					// Closing or cancelling clears showingTrackInfo, so a later restore does not
					// bring the dialog back.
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
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate because the lookups report no progress.
			pdialog.setIndeterminate(true);

			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the lookup and removes the dialog. The
					// next request then builds a new one and starts a new lookup.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
					}
					trackInfoItem = null;

					removeDialog(PENDING_TRACK_INFO_DIALOG_ID);
				}
			});

			dialog = pdialog;
		}

		if (dialog != null)
			return dialog;

		// Other ids go to Activity, whose default returns null.
		return super.onCreateDialog(id);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio526654_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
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
		// Names come from a shared resource array; the first one that loads becomes the Up target.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The style argument is not read by isReachable.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		// Called from AndromoActivity.onCreate, before onCreate here looks up R.id.recycler in
		// this layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrack(index);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added, not even the header, while the playlist is still loading or the index
		// is out of range.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// The item id is the track index, which onContextItemSelected reads back. The
				// group id picks the action.
				menu.add(MENU_GROUP_LISTINFO, index, 0, R.string.audio_context_menu_track_info);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items outside the Track info group get the default handling.
		if (item.getGroupId() != MENU_GROUP_LISTINFO)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;
		// The item is read from the current playlist, which may have been replaced since the menu
		// opened.
		if (playlist != null)
			audioItem = playlist.getItem(item.getItemId());

		if (audioItem != null)
		{
			// Display a progress dialog while the track info is retrieved. onPrepareDialog
			// starts the lookup for trackInfoItem.
			trackInfoItem = audioItem;

			showDialog(PENDING_TRACK_INFO_DIALOG_ID);
		}

		// Returns true even when no item was found, so the selection counts as handled.
		return true;
	}

	/**
	 * Readies the track info state for new content: no lookup is pending any more, so a later save
	 * records none, and the dialog opens at the top.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Readies the track info dialog for new content: a dialog kept from an earlier showing goes
	 * back to the saved scroll position, the top after resetTrackInfo.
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
	 * Fills the track info view from the trackInfo fields. Each section is hidden entirely,
	 * heading and rule included, when its text is null or empty. Before dialog 2 is first created
	 * there are no views; onPrepareDialog fills them then.
	 */
	void updateTrackInfoViews()
	{
		if (trackInfoView == null)
			return;

		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null)
		{
			// If there's no title, use 'This track has no title'
			String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
					trackInfoTitle : getString(R.string.track_has_no_title);
			titleText.setText(title);
		}

		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	/**
	 * Shows one section of the track info view with its text, or hides it when the text is null
	 * or empty.
	 */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
	{
		// Example: a year of "" hides the year heading, rule and text, while "1999" shows all
		// three.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;

		View heading = trackInfoView.findViewById(headingId);
		if (heading != null)
			heading.setVisibility(visibility);

		View line = trackInfoView.findViewById(lineId);
		if (line != null)
			line.setVisibility(visibility);

		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if (textView != null)
		{
			// The text is set even when the section is hidden, so old text cannot show up when it
			// is shown again.
			textView.setText(text);
			textView.setVisibility(visibility);
		}
	}

	/**
	 * Shows a stream's track info in dialog 2. With metadata, the title gets a blank line and the
	 * current song appended, and the shoutcast section lists the status, listener counts and
	 * bitrate, one per line. Null or the shared empty metadata shows the item's own fields only.
	 */
	void showTrackInfo(final AudioItem item, final IcyMetadata result)
	{
		// Cleared first so a later save no longer records a pending lookup.
		resetTrackInfo();

		// handler was created with the activity on the UI thread, so the dialog work runs there
		// whatever thread the loader calls back on.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(PENDING_TRACK_INFO_DIALOG_ID);

				// The shared empty metadata is compared by reference and means no stream details.
				if (result != null && result != IcyMetadata.empty())
				{
					// On Android this separator is "\n".
					String lineTerminator = System.getProperty("line.separator");

					// Example: title "Station" and song "Tune" give "Station", a blank line, then
					// "Tune".
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = item.title + lineTerminator + lineTerminator + result.getSongTitle();
					else
						trackInfoTitle = item.title;

					// A streamStatus of 0 is shown as offline, and any other value as online.
					trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineTerminator
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineTerminator
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineTerminator
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineTerminator
							+ getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Stream info has no artist, album or year, so these are always cleared on this
				// path.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Set before showDialog, so a save made while the dialog is up records it as
				// showing.
				showingTrackInfo = true;

				showDialog(TRACK_INFO_DIALOG_ID);
			}
		});
	}

	private boolean isNewHtml(String html)
	{
		// A null url, or the same url as lastBadHtml, is not new.
		return html != null && !html.equals(lastBadHtml);
	}

	private void playTrack(int track)
	{
		if (playlist != null)
		{
			// The tapped index becomes current even when the service is not connected and nothing
			// plays.
			playlist.setCurrentIndex(track);
		}

		// The item is read from the adapter at the same index, so the index must be valid for both
		// the playlist and the adapter.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(track);
		}

		if (item != null && audioService != null)
		{
			// The service is given the playlist before the play request, so it plays the tapped
			// index from this list.
			audioService.setPlaylist(playlist);

			audioService.startPosition = 0;
			audioService.setResumePending(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", track);
			// A started service keeps running after onStop unbinds, so playback can go on without
			// the screen.
			startService(intent);

			// If the activity is not bound yet, it binds with the same intent.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once. Later loads only swap its playlist, which keeps the view's
		// state.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio526654));
		}
		else
		{
			((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	private void loadPlaylist(long maxFileAgeMillis)
	{
		Intent intent = new Intent("com.Miralix.AllSong.Audio526654.PlaylistManager.action.LOAD", null, this, Audio526654_PlaylistManager.class);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Miralix.AllSong.Audio526654.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio526654_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.prefix = "Audio526654/" + "playlist_967578_739462_526654";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.ownerClassName = getClass().getName();

		// The manager reads the playlist from this static holder, so it is set before the service
		// is started.
		Audio526654_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio526654_track_files);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio526654_track_titles);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio526654_track_descriptions);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio526654_track_types);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");
		// The expanded playlist is saved after expansion.
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.Miralix.AllSong.Audio526654.PlaylistManager.action.SAVE", null, this, Audio526654_PlaylistManager.class);
		intent.putExtra("com.Miralix.AllSong.PlaylistManager.extra.FILENAME", "Audio526654_playlist.json");

		// The manager saves whatever is current.
		Audio526654_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so onReceive can change the playlist and
	 * the adapter directly.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
					|| "com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The broadcast carries no playlist; the list is read from the manager's static
				// holder.
				Playlist updatedPlaylist = Audio526654_PlaylistManager.getCurrentPlaylist();
				// A null holder leaves the current list in place.
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist;

					refreshList();
				}
			}
			else if ("com.Miralix.AllSong.Audio526654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too old saved file falls back to rebuilding the playlist from the
				// resource arrays.
				expandPlaylist();
			}
		}
	}
}
