package com.Miralix.AllSong;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * "Track info" from a row's context menu, on the screens that have it: a bundled track's tags, a live stream's status
 * from the Shoutcast stand-in, what shows when the stand-in can't be reached, the dialog across rotations, then the
 * rules underneath (the status page, the codes a failed lookup reports).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Android's own managed dialogs: Robolectric's removeDialog leaves the dialog up, and its showDialog keeps none for a
	 * recreated screen. Registered for every test in robolectric.properties, so all tests share one shadow map.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		/**
		 * The activity this shadow belongs to, which the reflector calls into.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Real.class, real).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id)
		{
			// The real removeDialog dismisses the dialog and drops it from the managed set, so a
			// recreated screen doesn't bring it back.
			reflector(Real.class, real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}

	/** The screens with a live stream, and its row on each. */
	private static final Class<?>[] STREAM_SCREENS = { Audio526649.class, Audio526654.class, Audio526658.class };
	/**
	 * Read in step with STREAM_SCREENS: the stream is row 3 on Audio526649 and Audio526658, and
	 * row 1 on Audio526654.
	 */
	private static final int[] STREAM_ROWS = { 3, 1, 3 };

	/**
	 * Replaced for every test in setUp.
	 */
	private Device device;

	@Before
	public void setUp() throws Exception
	{
		Device.standIn();
		device = new Device();
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception
	{
		// Each entry holds the screen class, the asset under that screen's folder, the title, the
		// album, the year and the expected description.
		String[][] screens = { { "Audio526650", "green_hills.ogg", "Green Hills", "Open Air", "2019", "A bright bundled tone." },
				{ "Audio526654", "old_radio.ogg", "Old Radio", "Radio Days", "2017", "A bundled tone." },
				{ "Audio526658", "sunrise.ogg", "Sunrise", "Weather", "2020", "A high bundled tone." } };
		for (String[] screen : screens)
		{
			// The screen class is built from its simple name in the program's package.
			Activity activity = open(Class.forName("com.Miralix.AllSong." + screen[0]).asSubclass(Activity.class)).get();
			// The tags have to be registered before the lookup, because the retriever reads them
			// when the dialog is built.
			tag(activity, screen[0] + "/" + screen[1], screen[2], screen[3], screen[4]);
			Dialog dialog = trackInfo(activity, 0);
			// The artist always comes from tag(), and the stream field is hidden for a bundled
			// track, hence the null.
			assertEquals(Arrays.asList(screen[2], "AllSong Tones", screen[3], screen[4], null, screen[5]), texts(dialog));
		}
	}

	@Test
	public void liveStreamShowsTheStandInsStatus() throws Exception
	{
		for (int i = 0; i < STREAM_SCREENS.length; i++)
		{
			Activity activity = open(STREAM_SCREENS[i].asSubclass(Activity.class)).get();
			IcyMetadata before = standInStatus();
			Dialog dialog = trackInfo(activity, STREAM_ROWS[i]);
			IcyMetadata after = standInStatus();

			// The title field holds the station name, a blank line and the song, so it is split
			// once on two line breaks.
			String[] title = text(dialog, R.id.title_text).split("\\R\\R", 2);
			assertEquals("Stand-in Radio", title[0]);
			assertTrue(title[1], title[1].equals(before.getSongTitle()) || title[1].equals(after.getSongTitle()));
			String status = text(dialog, R.id.shoutcast_text);
			// The listener counts vary, so they are matched as digits; the maximum of 32 and the
			// bitrate's unit are fixed.
			assertTrue(status, status.matches("Status: online\\RListeners: \\d+ \\(unique \\d+\\)\\RPeak listeners: \\d+\\R"
					+ "Max listeners: 32\\RBitrate: (" + before.bitrate + "|" + after.bitrate + ") kbps"));
			assertEquals("A live stream.", text(dialog, R.id.description_text));
		}
	}

	@Test
	public void standInDownShowsTheItemsOwnTitleAndDescription() throws Exception
	{
		// The port was free when it was picked, so nothing answers the lookup on it.
		int port = closedPort();
		// When the lookup fails, only the item's own title and description show; the other four
		// fields are hidden.
		List<String> itemsOwn = Arrays.asList("Stand-in Radio", null, null, null, null, "A live stream.");
		for (int i = 0; i < STREAM_SCREENS.length; i++)
		{
			Activity activity = open(STREAM_SCREENS[i].asSubclass(Activity.class)).get();
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(STREAM_ROWS[i])).uri = "http://localhost:" + port + "/stream";
			String screen = STREAM_SCREENS[i].getSimpleName();
			assertEquals(screen, itemsOwn, texts(trackInfo(activity, STREAM_ROWS[i])));
			// The failed stream isn't asked again, though something listens there now.
			try (ServerSocket listening = new ServerSocket(port))
			{
				assertEquals(screen, itemsOwn, texts(trackInfo(activity, STREAM_ROWS[i])));
				// Even with a listener now on the port, the second lookup shows the same texts,
				// and a 1 ms accept timeout proves no connection was made.
				listening.setSoTimeout(1);
				assertThrows(screen, SocketTimeoutException.class, listening::accept);
			}
		}
	}

	/**
	 * The small qualifiers keep the viewport short, so the dialog's content can scroll in both
	 * orientations.
	 */
	@Test
	@Config(qualifiers = "w240dp-h320dp")
	public void dialogKeepsItsContentAndScrollAcrossARotation() throws Exception
	{
		// The stream's status, or Audio526650's bundled track with its tags: enough to scroll either way round.
		Class<?>[] screens = { Audio526649.class, Audio526650.class, Audio526654.class, Audio526658.class };
		// Read in step with screens: the stream rows, and row 0 for Audio526650's bundled track.
		int[] rows = { 3, 0, 1, 3 };
		for (int i = 0; i < screens.length; i++)
		{
			ActivityController<? extends Activity> controller = open(screens[i].asSubclass(Activity.class));
			// Only Audio526650's track needs tags, since the other rows are streams.
			if (screens[i] == Audio526650.class)
				tag(controller.get(), "Audio526650/green_hills.ogg", "Green Hills", "Open Air", "2019");
			Dialog dialog = trackInfo(controller.get(), rows[i]);
			List<String> texts = texts(dialog);
			// Scrolled to 40 px so the check after recreation can tell whether the position was
			// kept.
			dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
			assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());

			// The qualifiers change before recreate so that the new screen starts in the other
			// orientation.
			turn();
			controller.recreate();
			Dialog after = shownTrackInfo();
			// The dialog must be a new instance built by the new screen, yet hold the same texts
			// and scroll position.
			assertNotSame(dialog, after);
			assertEquals(texts, texts(after));
			assertEquals(40, after.findViewById(R.id.scrollview).getScrollY());
			// Dismissed, so the next screen's progress and info dialogs are the only ones showing.
			after.dismiss();
		}
	}

	@Test
	public void rotationDuringALookupStillClosesTheProgressDialog() throws Exception
	{
		// A bundled track: the new screen looks again, or shows the item's own title while its playlist still loads.
		Class<?>[] screens = { Audio526649.class, Audio526650.class, Audio526654.class, Audio526658.class };
		String[] titles = { "First Light", "Green Hills", "Old Radio", "Sunrise" };
		for (int i = 0; i < screens.length; i++)
		{
			ActivityController<? extends Activity> controller = open(screens[i].asSubclass(Activity.class));
			// The orientation is turned before the pick, so recreate applies it while the lookup
			// may still be running.
			turn();
			pick(controller.get(), 0);
			controller.recreate();
			// Row 0 is a bundled track on each screen, and its title matches titles in index
			// order.
			assertEquals(titles[i], text(shownTrackInfo(), R.id.title_text));
		}

		// Audio526654's stream answers just before the screen is recreated: the new screen's progress dialog has no
		// lookup left, so the error toast.
		ActivityController<Audio526654> controller = open(Audio526654.class);
		Audio526654 old = controller.get();
		turn();
		pick(old, 1);
		// The main looper is run one task at a time for up to 15 s, and sleeps 10 ms when idle so
		// the background lookup can post its result, until the old screen clears trackInfoItem.
		long end = System.currentTimeMillis() + 15000;
		while (old.trackInfoItem != null && System.currentTimeMillis() < end)
		{
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		controller.recreate();
		// The new screen's progress dialog must still close, with the error toast, since no lookup
		// is left to end it.
		device.until("the error toast", () -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast())
				&& !progressShowing());
	}

	@Test
	public void statusPageIsReadFieldByField()
	{
		// The body holds comma-separated fields in this order: current, status, peak, max, unique,
		// bitrate, then the song title, which keeps its own commas.
		IcyMetadata status = IcyMetadata.parse("<html><body>2,1,3,32,5,128,Artist - Song, Live</body></html>");
		assertEquals("2 1 3 32 5 128 Artist - Song, Live", status.currentListeners + " " + status.streamStatus + " "
				+ status.peakListeners + " " + status.maxListeners + " " + status.uniqueListeners + " " + status.bitrate + " "
				+ status.getSongTitle());
		// A body without the numeric fields gives null rather than a partial status.
		assertNull(IcyMetadata.parse("<html><body>Stream unavailable</body></html>"));
		// A bitrate that isn't a number also gives null.
		assertNull(IcyMetadata.parse("<html><body>2,1,3,32,5,n/a,Song</body></html>"));
	}

	@Test
	public void failedLookupReportsItsCodeAndUrlThenNothing() throws Exception
	{
		// Each failed lookup reports a code with the url and then onLoaded(null): -1 when nothing
		// answers, the HTTP code for a 404, and -3 for a 200 that starts an Ogg stream.
		String closed = "http://localhost:" + closedPort() + "/stream";
		assertEquals(Arrays.asList("-1 " + closed, "loaded null"), lookUp(closed));
		HttpServer refusing = answering(404);
		HttpServer v1 = answering(200);
		try
		{
			String url = "http://localhost:" + refusing.getAddress().getPort() + "/stream";
			assertEquals(Arrays.asList("404 " + url, "loaded null"), lookUp(url));
			url = "http://localhost:" + v1.getAddress().getPort() + "/stream";
			assertEquals(Arrays.asList("-3 " + url, "loaded null"), lookUp(url));
		}
		finally
		{
			// Stopped with no delay, even when an assertion fails.
			refusing.stop(0);
			v1.stop(0);
		}
	}

	/** A server on this machine that answers anything with the code and the start of an Ogg stream (as v1 servers do). */
	private static HttpServer answering(int code) throws Exception
	{
		// Port 0 lets the system pick a free port, which getAddress reports afterwards.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// ISO-8859-1 gives one byte per character, so the body is these six bytes, including
			// the two control bytes.
			byte[] stream = "OggS\0\2".getBytes("ISO-8859-1");
			// The fixed length makes the reply a complete body of exactly these bytes.
			exchange.sendResponseHeaders(code, stream.length);
			exchange.getResponseBody().write(stream);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Runs a stream status lookup and lists what its listener is told. */
	private List<String> lookUp(String url) throws Exception
	{
		// Collects the calls in order; the lookup has to make exactly two, the error and then the
		// load.
		List<String> told = new ArrayList<>();
		new StreamCheckTask(new StreamCheckTask.LoadListener()
		{
			@Override
			public void onLoaded(IcyMetadata m)
			{
				told.add("loaded " + m);
			}

			@Override
			public void onErrorMessage(String msg, int code)
			{
				told.add(code + " " + msg);
			}
		}).execute(url);
		// Waits until both listener calls have arrived.
		device.until("the lookup of " + url, () -> told.size() == 2);
		return told;
	}

	/** Opens a screen and waits for its rows. */
	private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception
	{
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Waits until at least one row is laid out.
		device.until(screen.getSimpleName() + "'s rows", () -> list.getChildCount() > 0);
		return controller;
	}

	/** Long-presses a row and picks "Track info" from its context menu. */
	private void pick(Activity screen, int row) throws Exception
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rows off screen have no view, so the list scrolls first and waits for the row's view.
		list.scrollToPosition(row);
		device.until("row " + row, () -> list.getLayoutManager().findViewByPosition(row) != null);
		list.getLayoutManager().findViewByPosition(row).performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int entry = 0;
		// The entry is found by its text, since its position differs between menus.
		while (!"Track info".equals(menu.getAdapter().getItem(entry).toString()))
			entry++;
		shadowOf(menu).performItemClick(entry);
	}

	/** Picks "Track info" on a row; the progress dialog shows, then makes way for the track info dialog. */
	private Dialog trackInfo(Activity screen, int row) throws Exception
	{
		pick(screen, row);
		// The progress dialog must be the latest dialog right after the pick, before the lookup
		// ends.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return shownTrackInfo();
	}

	/** Waits until no progress dialog is up and the track info dialog is, and returns it. */
	private Dialog shownTrackInfo() throws Exception
	{
		// The title_text check tells the track info dialog apart from the context menu and the
		// progress dialog.
		device.until("the track info dialog", () -> !progressShowing() && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static boolean progressShowing()
	{
		// Any progress dialog that is still showing counts, not only the latest dialog.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	/** A port nothing listens on. */
	private static int closedPort() throws Exception
	{
		// The port is freed when the socket closes, so it stays free only until something else
		// binds it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** Turns the device; Android then recreates the screen (ActivityController.recreate). */
	private static void turn()
	{
		Configuration configuration = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		// The orientation is flipped between portrait and landscape by adding a qualifier, which
		// leaves the test's other qualifiers in place.
		RuntimeEnvironment.setQualifiers(configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? "+land" : "+port");
	}

	/** Gives a bundled file the tags it carries (soxi) for the retriever, which reads an asset through its descriptor. */
	private static void tag(Activity screen, String asset, String title, String album, String date) throws Exception
	{
		// Keys each descriptor by its offset, so the retriever's later read of the same asset
		// through its own descriptor finds the metadata registered here.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor fd = screen.getAssets().openFd(asset))
		{
			// The key is built from the asset's descriptor, start offset and length, as the
			// retriever will see them.
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			// The artist is the same for every bundled track.
			addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "AllSong Tones");
			addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
			addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, date);
		}
	}

	/** The stand-in's status page, as the program reads it. */
	private static IcyMetadata standInStatus() throws Exception
	{
		try (Scanner page = new Scanner(new URL("http://localhost:8765/7.html").openStream(), "UTF-8"))
		{
			// The \A delimiter makes next() return the whole page in one piece.
			return IcyMetadata.parse(page.useDelimiter("\\A").next());
		}
	}

	/** The title, artist, album, year, stream and description texts of the track info dialog; null for a hidden one. */
	private static List<String> texts(Dialog dialog)
	{
		List<String> texts = new ArrayList<>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
				R.id.description_text })
			texts.add(text(dialog, id));
		return texts;
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field gives null, so lists of texts compare visibility as well as content.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
