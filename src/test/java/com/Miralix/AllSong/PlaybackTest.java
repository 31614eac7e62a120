/*
 * Drives AudioService through real screens. Each test gets a fresh Device and the single
 * AudioService that Device created, opens a screen with open, taps rows and buttons, and moves
 * time with run. The main looper otherwise stays paused, so every check of position or on-screen
 * text follows a run or an until. The static playlist managers and ShadowMediaPlayer's media-info
 * provider keep their state between steps. Tests that change the provider do so before the
 * affected source is prepared.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the screens' playlists through AudioService as a user would: taps rows, the control buttons and
 * the seek bar, lets the 4 s tracks run out, and reads what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Row 2 of Audio526649 (Night Train); the error test matches this exact URI so that only that
	 * track fails.
	 */
	private static final String NIGHT_TRAIN = "http://localhost:8765/media/night_train.ogg";

	private Device device;
	private AudioService service;

	@Before
	public void setUp() throws Exception
	{
		Device.standIn();
		device = new Device();
		// The same instance Device hands to binding screens, so the service state read here is the
		// state the screens show.
		service = device.service(AudioService.class);
	}

	@Test
	public void controlsOn49() throws Exception
	{
		controls(Audio526649.class, "First Light", "Slow River");
	}

	@Test
	public void controlsOn50() throws Exception
	{
		controls(Audio526650.class, "Green Hills", "Blue Harbor");
	}

	@Test
	public void controlsOn58() throws Exception
	{
		controls(Audio526658.class, "Sunrise", "Warm Rain");
	}

	/** Tap, pause, play, next, previous, seek and stop on one screen. */
	private void controls(Class<? extends Activity> screen, String first, String second) throws Exception
	{
		Activity activity = open(screen);
		tap(activity, 0);
		device.until("playing", () -> service.isPlaying());
		// 1.5 s of the 4 s track passes before the labels are read; the total time shows the 4000
		// ms duration as 0:04.
		run(1500);
		assertEquals(first, text(activity, R.id.track_title));
		assertEquals("0:04", text(activity, R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		int progress = seekBar.getProgress();
		// Another second must move the seek bar forward from the value read before it.
		run(1000);
		assertTrue("seek bar moves", seekBar.getProgress() > progress);

		activity.findViewById(R.id.pause).performClick();
		device.until("paused", () -> service.isPaused());
		int pausedAt = service.getCurrentPosition();
		run(500);
		// Visibility is read twice, 500 ms apart, and the two reads must differ while paused.
		int visibility = activity.findViewById(R.id.time_current).getVisibility();
		run(500);
		assertNotEquals("time blinks", visibility, activity.findViewById(R.id.time_current).getVisibility());

		activity.findViewById(R.id.play).performClick();
		device.until("resumed", () -> service.isPlaying());
		// Greater or equal, because the position may already have moved between the resume and
		// this read.
		assertTrue("resumed where paused", service.getCurrentPosition() >= pausedAt);

		activity.findViewById(R.id.next).performClick();
		device.until("next", () -> service.isPlaying() && second.equals(service.getNowPlayingText()));
		// The title is read only after a short run, so the screen has handled the service's
		// update.
		run(10);
		assertEquals(second, text(activity, R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		device.until("previous", () -> service.isPlaying() && first.equals(service.getNowPlayingText()));

		// Calls the listener directly with fromUser true, as a drag to 3000 ms would; the current
		// time must then read 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		run(10);
		assertTrue("seeked", service.getCurrentPosition() >= 3000);
		assertEquals("0:03", text(activity, R.id.time_current));

		// Stop is a menu item rather than a button, so it is clicked through the activity's
		// shadow.
		shadowOf(activity).clickMenuItem(R.id.stop);
		device.until("stopped", () -> service.isStopped());
		run(10);
		assertEquals("", text(activity, R.id.track_title));
	}

	@Test
	public void tapPlaysOn54() throws Exception
	{
		tap(open(Audio526654.class), 0);
		device.until("playing", () -> service.isPlaying() && "Old Radio".equals(service.getNowPlayingText()));
	}

	/** Leaving the screen keeps the paused track; the notification opens the screen, which shows it. */
	@Test
	public void notificationReopensScreenWithServiceState() throws Exception
	{
		ActivityController<Audio526649> first = Robolectric.buildActivity(Audio526649.class).setup();
		rows(first.get());
		// Row 1 is Slow River, the title the reopened screen must show.
		tap(first.get(), 1);
		device.until("playing", () -> service.isPlaying());
		run(1500);
		// The intent inside the notification's PendingIntent is read while the track plays; the
		// second screen is built from exactly this intent.
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		first.get().findViewById(R.id.pause).performClick();
		device.until("paused", () -> service.isPaused());
		// The first screen is fully destroyed, so whatever the second screen shows can only come
		// from the service.
		first.pause().stop().destroy();

		assertTrue(open.getBooleanExtra("fromNotification", false));
		Activity activity = rows(Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get());
		run(1000);
		assertEquals(Audio526649.class, activity.getClass());
		assertEquals("Slow River", text(activity, R.id.track_title));
		// About 1.5 s had played before the pause, and that reads as 0:01.
		assertEquals("0:01", text(activity, R.id.time_current));
		// Paused, the play control is the one shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertTrue(service.isPaused());
	}

	/** A player that fails while playing, or a source that can't be opened, shows in the title. */
	@Test
	public void playerErrorReachesTitle() throws Exception
	{
		// Every source lasts 4000 ms; only NIGHT_TRAIN also gets an error 1000 ms into playback,
		// which run(1100) then passes.
		ShadowMediaPlayer.setMediaInfoProvider(source ->
		{
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
			if (source.equals(DataSource.toDataSource(NIGHT_TRAIN)))
				info.scheduleErrorAtOffset(1000, 1, 0);
			return info;
		});
		Activity activity = open(Audio526649.class);
		tap(activity, 2);
		device.until("playing", () -> service.isPlaying());
		run(1100);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Night Train", text(activity, R.id.track_title));

		// From here the same URI throws IOException when set as the data source. Row 0 is played
		// first because the service is still stopped from the first error; without it, the wait
		// for isStopped below would pass at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(NIGHT_TRAIN), new IOException("no route"));
		tap(activity, 0);
		device.until("playing", () -> service.isPlaying());
		tap(activity, 2);
		device.until("error", () -> service.isStopped());
		run(10);
		assertEquals("Unable to play Night Train", text(activity, R.id.track_title));
	}

	/**
	 * "Download and play" (context group 11) of screen 50 while another list plays: once cached, the
	 * PLAY intent names the list by id; the service has it loaded by the manager. The saved list is gone,
	 * so the manager expands it again first.
	 */
	@Test
	public void autoplayAfterDownloadLoadsTheList() throws Exception
	{
		// Another screen's list is already playing, so the autoplay must replace a running list
		// rather than start on an idle service.
		tap(open(Audio526649.class), 0);
		device.until("playing", () -> service.isPlaying());
		Activity activity = open(Audio526650.class);
		// With the saved file gone, the manager has to expand the arrays again before the PLAY can
		// be served.
		activity.deleteFile("Audio526650_playlist.json");
		// Item id 1 goes with Blue Harbor, the second row of this screen.
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(11);
		activity.onContextItemSelected(item);
		device.until("autoplay", () -> service.isPlaying() && "Blue Harbor".equals(service.getNowPlayingText()));
		// Only the prefix is checked; the rest of the id is whatever the manager gives the list.
		assertTrue(service.getPlaylist().id.startsWith("Audio526650/"));
		run(10);
		assertEquals("Blue Harbor", text(activity, R.id.track_title));
	}

	/** An autoplay PLAY waiting for its list takes the list that the list's manager expands, saved or not. */
	@Test
	public void pendingAutoplayTakesTheExpandedList() throws Exception
	{
		// Run once per screen, so every manager class is shown to hand its expanded list to a
		// waiting PLAY.
		expandWhileAutoplayWaits("Audio526649", Audio526649_PlaylistManager::setCurrentPlaylist);
		expandWhileAutoplayWaits("Audio526650", Audio526650_PlaylistManager::setCurrentPlaylist);
		expandWhileAutoplayWaits("Audio526654", Audio526654_PlaylistManager::setCurrentPlaylist);
		expandWhileAutoplayWaits("Audio526658", Audio526658_PlaylistManager::setCurrentPlaylist);
	}

	/**
	 * For one screen: sets a list built without tracks under id and sends a PLAY naming that id
	 * before the list has tracks. It then starts an EXPAND of the screen's four arrays. The wait
	 * passes only when the service plays the list with that id, so the waiting PLAY must pick up
	 * the list the manager expands.
	 */
	private void expandWhileAutoplayWaits(String screen, Consumer<Playlist> setCurrent) throws Exception
	{
		// For example, Audio526650/expanded.
		String id = screen + "/expanded";
		setCurrent.accept(new Playlist.PlaylistExpander(id, null).build());
		device.app.startService(new Intent("com.Miralix.AllSong.audio.action.PLAY", null, device.app, AudioService.class)
				.putExtra("com.Miralix.AllSong.extra.TRACK_INDEX", 0).putExtra("com.Miralix.AllSong.extra.PLAYLIST_ID", id));
		Intent expand = new Intent("com.Miralix.AllSong." + screen + ".PlaylistManager.action.EXPAND")
				.setClassName(device.app, "com.Miralix.AllSong." + screen + "_PlaylistManager");
		// Each pair names an extra and an array suffix; getIdentifier looks up
		// R.array.<screen>_track_<suffix> by name and yields 0 if no such array exists.
		for (String[] array : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			expand.putExtra("com.Miralix.AllSong.PlaylistManager.extra." + array[0] + "_RES_ID",
					device.app.getResources().getIdentifier(screen + "_track_" + array[1], "array", device.app.getPackageName()));
		device.app.startService(expand);
		device.until(screen + " autoplay", () -> service.isPlaying() && id.equals(service.getPlaylist().id));
	}

	/** A screen opened with an autoplay track plays it once: turning the screen does not start it over. */
	@Test
	public void autoplayTrackIsNotPlayedAgainOnRotation() throws Exception
	{
		for (Class<? extends Activity> screen : Arrays.asList(Audio526649.class, Audio526658.class))
		{
			// AutoPlayTrack 1 asks the screen to play its second row on start.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(device.app, screen).putExtra("AutoPlayTrack", 1)).setup();
			// The list must belong to this screen, whose class name starts the id, and stand at
			// index 1.
			device.until("autoplay", () -> service.isPlaying() && service.getPlaylist().id.startsWith(screen.getSimpleName())
					&& service.getPlaylist().getCurrentIndex() == 1);
			run(1500);
			// recreate restarts the activity with the same intent, so AutoPlayTrack arrives again.
			// A position of at least 1500 ms shows the track went on instead of starting over.
			controller.recreate();
			run(10);
			assertTrue(screen.getSimpleName() + " played on", service.isPlaying() && service.getCurrentPosition() >= 1500);
			// Destroyed so the next screen in the loop runs without this one.
			controller.pause().stop().destroy();
		}
	}

	/** The end of a track moves on as repeat says; next and previous follow the shuffled order. */
	@Test
	public void endOfTrackFollowsRepeatAndShuffle() throws Exception
	{
		Activity activity = open(Audio526649.class);
		tap(activity, 2);
		device.until("playing", () -> service.isPlaying());
		// Each track ends at 4000 ms; 4100 leaves 100 ms for the completion to be handled.
		run(4100);
		// With repeat off, row 2 is followed by row 3, the last one, after which playback stops.
		assertEquals("off: next track", "Stand-in Radio", service.getNowPlayingText());
		run(4100);
		assertTrue("off: the list ends", service.isStopped());

		activity.findViewById(R.id.indicator_repeat).performClick();
		tap(activity, 3);
		device.until("playing", () -> service.isPlaying());
		run(4100);
		assertEquals("one: same track", 3, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		activity.findViewById(R.id.indicator_repeat).performClick();
		run(4100);
		// With repeat on all tracks, the end of index 3, the last, wraps to 0.
		assertEquals("all: back to the first", 0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// Shuffle is turned on while index 0 is current.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		int[] order = new int[4];
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 4; i++)
		{
			activity.findViewById(R.id.next).performClick();
			run(10);
			order[i] = service.getPlaylist().getCurrentIndex();
			seen.add(order[i]);
		}
		assertEquals("every track once", 4, seen.size());
		// Four nexts over four tracks must visit each once and return to index 0, the track that
		// was current when shuffle was turned on.
		assertEquals("then around to the first", 0, order[3]);
		activity.findViewById(R.id.prev).performClick();
		run(10);
		// From order[3], previous must step back to order[2] rather than to the index just below.
		assertEquals("previous goes back along the order", order[2], service.getPlaylist().getCurrentIndex());
	}

	/** A tapped row starts the paused track over; a pause while the track prepares holds it when ready. */
	@Test
	public void tapRestartsPausedTrackAndPauseHoldsPreparingTrack() throws Exception
	{
		Activity activity = open(Audio526649.class);
		tap(activity, 0);
		device.until("playing", () -> service.isPlaying());
		run(2000);
		activity.findViewById(R.id.pause).performClick();
		device.until("paused", () -> service.isPaused());
		tap(activity, 0);
		device.until("playing", () -> service.isPlaying());
		// The track was paused near 2000 ms, so a position under 1000 ms shows it started again
		// from the beginning.
		assertTrue("restarted", service.getCurrentPosition() < 1000);

		// Each source now takes 500 ms to prepare, so the pause click lands while row 1 is still
		// preparing; run(600) lets preparation finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 500));
		tap(activity, 1);
		activity.findViewById(R.id.pause).performClick();
		run(600);
		assertTrue("held when prepared", service.isPaused());
		assertEquals("Slow River", service.getNowPlayingText());
	}

	/**
	 * Builds the screen through create, start and resume, then waits until its list shows at least
	 * one row.
	 */
	private Activity open(Class<? extends Activity> screen) throws Exception
	{
		return rows(Robolectric.buildActivity(screen).setup().get());
	}

	private Activity rows(Activity activity) throws Exception
	{
		device.until("rows", () -> ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount() > 0);
		return activity;
	}

	/**
	 * row must be among the list's laid-out children; getChildAt returns null for any other index.
	 */
	private static void tap(Activity activity, int row)
	{
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
	}

	/** Lets the clock run, then hands over what was started meanwhile. */
	private void run(long millis) throws Exception
	{
		// Intents left from the last step are served before time moves. The until with an
		// always-true condition then delivers and idles once more.
		device.deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.until("idle", () -> true);
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
