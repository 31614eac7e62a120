/*
 * Tests the per-screen playlist managers through their local broadcasts, then Playlist, its loader
 * and its expander directly. One recorder receiver adds each broadcast of a registered manager to
 * events, so whole sequences can be compared as strings. start builds a screen and lets Device run
 * once; stop destroys it and waits for its save. record must come after the Device is built,
 * because the Device resets the broadcast manager, and before the events it should catch.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' track lists and the playlist managers that load, expand and save them, then the
 * rules of Playlist, its loader and its expander.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Prefix shared by the STATUS extra and the array resource extras of every manager.
	 */
	private static final String EXTRA = "com.Miralix.AllSong.PlaylistManager.extra.";
	/** The broadcasts of the recorded manager, with their STATUS extra when they carry one. */
	private final List<String> events = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// For example, an action ending in .broadcast.PLAYLIST_NOT_LOADED with STATUS
			// NOT_FOUND is recorded as PLAYLIST_NOT_LOADED:NOT_FOUND.
			events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
		}
	};
	private Device device;

	@Test
	public void screensListTheTracksOfTheirArrays() throws Exception
	{
		Device.standIn();
		device = new Device();
		// Texts are joined with a '|' after each, so contains checks both the order of the rows
		// and that they are adjacent.
		assertTrue(texts(start(Audio526649.class).get()).contains("First Light|Slow River|Night Train|Stand-in Radio|"));
		assertTrue(texts(start(Audio526658.class).get()).contains("Sunrise|Warm Rain|Far Away|Stand-in Radio|"));
		// Audio526654's "playlist" entry is expanded into a remote file and a stream, then loaded back on the next start
		record("Audio526654");
		ActivityController<? extends Activity> first = start(Audio526654.class);
		device.until("expanded and saved", () -> events.contains("PLAYLIST_SAVED"));
		assertTrue(texts(first.get()).contains("Old Radio|Stand-in Radio|Last Dance|Stand-in Radio|"));
		stop(first);
		Activity second = start(Audio526654.class).get();
		device.until("loaded", () -> events.contains("PLAYLIST_LOADED"));
		// readStatus must report FRESH for the list the second start loaded from the file the
		// first start saved.
		assertEquals(PlaylistStatus.FRESH, Audio526654_PlaylistManager.readStatus(second));
		assertTrue(texts(second).contains("Old Radio|Stand-in Radio|Last Dance|Stand-in Radio|"));
	}

	@Test
	public void expandedListIsSavedAndLoadedBackWithTheModes() throws Exception
	{
		Device.standIn();
		device = new Device();
		record("Audio526650");
		ActivityController<? extends Activity> first = start(Audio526650.class);
		device.until("expanded and saved", () -> events.contains("PLAYLIST_SAVED"));
		// With no saved file, the first start gives NOT_FOUND, then the expansion, then the save,
		// in that exact order.
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
		assertTrue(texts(first.get()).contains("Green Hills|Blue Harbor|Quiet Street|"));
		assertTrue(device.app.getFileStreamPath("Audio526650_playlist.json").exists());
		// One click each: shuffle on and repeat set to one track, the values the saved file must
		// keep.
		first.get().findViewById(R.id.indicator_shuffle).performClick();
		first.get().findViewById(R.id.indicator_repeat).performClick();
		stop(first);

		Activity second = start(Audio526650.class).get();
		device.until("loaded", () -> events.contains("PLAYLIST_LOADED"));
		assertEquals(PlaylistStatus.FRESH, Audio526650_PlaylistManager.readStatus(second));
		assertTrue(texts(second).contains("Green Hills|Blue Harbor|Quiet Street|"));
		Playlist loaded = Audio526650_PlaylistManager.getCurrentPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
	}

	@Test
	public void staleFileAndRefreshExpandAgain() throws Exception
	{
		Device.standIn();
		device = new Device();
		record("Audio526650");
		File file = device.app.getFileStreamPath("Audio526650_playlist.json");
		// Writes a real saved list for this screen, then moves its timestamp back two days (2 ×
		// 86400000 ms), so the manager reports it as STALE and expands again.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio526650/playlist_967578_739462_526650", null).build()).write(device.app, file.getName());
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

		Activity screen = start(Audio526650.class).get();
		device.until("expanded and saved", () -> events.contains("PLAYLIST_SAVED"));
		assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
		assertTrue(texts(screen).contains("Green Hills|Blue Harbor|Quiet Street|"));
		// Cleared so that refresh's own sequence is compared on its own; it holds no load step,
		// only the expansion and the save.
		events.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		device.until("expanded and saved again", () -> events.contains("PLAYLIST_SAVED"));
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
	}

	/** A saved file that is not a playlist ends a load as ERROR_LOADING, so the manager is not left loading. */
	@Test
	public void unreadableFileFailsTheLoad() throws Exception
	{
		// No standIn here: loading reads only the local file.
		device = new Device();
		Files.write(device.app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
		// Audio526658's manager builds its load intent with newLoadIntent; the other three use
		// createLoadIntent.
		for (Intent load : new Intent[] {Audio526649_PlaylistManager.createLoadIntent(device.app, "bad.json"),
				Audio526650_PlaylistManager.createLoadIntent(device.app, "bad.json"), Audio526654_PlaylistManager.createLoadIntent(device.app, "bad.json"),
				Audio526658_PlaylistManager.newLoadIntent(device.app, "bad.json")})
		{
			// Index 3 after splitting on dots is the screen name, since the package name has three
			// dotted parts.
			String screen = load.getAction().split("\\.")[3];
			events.clear();
			// The same recorder is registered again with this screen's actions; the filters from
			// earlier rounds stay in place.
			record(screen);
			device.app.startService(load);
			device.until(screen + " not loaded", () -> !events.isEmpty());
			assertEquals(screen, "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", events.toString());
		}
	}

	@Test
	public void cancelStopsARunningExpand() throws Exception
	{
		// A port chosen by the system that accepts but sends data only when the test writes, so
		// the expansion can be held mid-fetch.
		try (ServerSocket slow = new ServerSocket(0))
		{
			device = new Device();
			record("Audio526650");
			// The seed's own "playlist" entry comes first; the screen's arrays would follow it
			Playlist seed = new Playlist();
			seed.id = "Audio526650/slow";
			seed.sourceFiles = new String[] {"http://localhost:" + slow.getLocalPort() + "/slow.m3u"};
			seed.sourceTypes = new String[] {"playlist"};
			Audio526650_PlaylistManager.setCurrentPlaylist(seed);
			Intent expand = managerIntent("action.EXPAND");
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio526650_track_files);
			expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio526650_track_titles);
			expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio526650_track_descriptions);
			expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio526650_track_types);
			// The arrays would follow the seed's own entry, so the fetch of that entry comes
			// first.
			device.app.startService(expand);
			// Delivering the EXPAND makes the manager start fetching the seed's entry from the
			// slow socket.
			device.deliver();
			// accept gives up after 5 s if the fetch never connects.
			slow.setSoTimeout(5000);
			try (Socket fetch = slow.accept())
			{
				// Reading the request line shows the fetch has arrived. The header and the M3U
				// first line go out, then CANCEL is delivered while the body is still open, and a
				// late entry is written after it.
				new BufferedReader(new InputStreamReader(fetch.getInputStream(), "UTF-8")).readLine();
				fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n".getBytes("UTF-8"));
				device.app.startService(managerIntent("action.CANCEL"));
				device.deliver();
				fetch.getOutputStream().write("late.ogg\n".getBytes("UTF-8"));
			}
			device.until("cancelled", () -> !events.isEmpty());
			// Only the cancellation error is broadcast: no PLAYLIST_EXPANDED and no
			// PLAYLIST_SAVED.
			assertEquals("[ERROR:CANCELLED_EXPANDING]", events.toString());
		}
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		// Three tracks a, b and c; repeat and shuffle start at their defaults, which the first
		// asserts show to be repeat off.
		Playlist list = new Playlist.PlaylistExpander("Audio526649/p", "P").addTracks(new String[] {"a", "b", "c"}, null, null, null).build();
		list.setCurrentIndex(2);
		assertFalse("repeat off stops at the end", list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals("a manual next wraps", 0, list.getCurrentIndex());
		list.previous();
		assertEquals("previous wraps", 2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 2 on completion, yet a manual next still moves on, from 2 to 0.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, list.getCurrentIndex());

		// Shuffled, the current track comes first and every track plays once per round, back and forth
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With index 1 current when shuffled, 1 comes first in the order. The loop adds an index
		// before each COMPLETED next, so after three steps all three tracks are recorded.
		// ALL_TRACKS is still set, so the third next wraps back to 1.
		list.setCurrentIndex(1);
		list.shuffle();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < 3; i++, list.next(Playlist.AdvanceReason.COMPLETED))
			order.add(list.getCurrentIndex());
		assertEquals(1, list.getCurrentIndex());
		assertEquals(3, new HashSet<>(order).size());
		list.previous();
		// Previous from the start of the round goes to the last track of the order, order.get(2).
		assertEquals(order.get(2), Integer.valueOf(list.getCurrentIndex()));
		// The player's handle on the screen's list shares its order; a copy of the same playlist is shuffled on its own
		Playlist copy = new Playlist.PlaylistExpander("Audio526649/p", "P").addTracks(new String[] {"a", "b", "c"}, null, null, null).build();
		assertTrue(list.isSameInstance(list) && list.isSamePlaylist(copy));
		assertFalse(list.isSameInstance(copy));
	}

	@Test
	public void loaderReadsBackWhatItWroteAndRejectsMissingOrBrokenFiles() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// A file entry and a stream entry, with index 1 current and both modes changed, so the
		// round trip covers all of them.
		Playlist list = new Playlist.PlaylistExpander("Audio526650/p", "P").addTracks(new String[] {"tone.ogg", "http://h/s"}, new String[] {"Tone", "Live"}, new String[] {"d", "e"}, new String[] {"file", "stream"}).build();
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		new Playlist.PlaylistLoader(list).write(app, "p.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(app, "p.json");
		Playlist back = loader.getPlaylist(app);
		assertTrue(back.matches(list));
		// For example, folder is Audio526650, the id's part before '/', and the type "stream"
		// reads back as STREAM.
		assertEquals("Audio526650 SHUFFLE ALL_TRACKS STREAM", back.folder + " " + back.shuffleMode + " " + back.repeatMode + " " + back.getItem(1).type);
		// The timestamp is set when the file is written, so it lies within the last minute.
		assertTrue(System.currentTimeMillis() - loader.timestampMillis < 60000);

		try
		{
			// A missing file makes read itself throw FileNotFoundException, whereas the broken
			// file below does not throw.
			new Playlist.PlaylistLoader().read(app, "missing.json");
			fail("a missing file is NOT_FOUND to the managers");
		}
		catch (FileNotFoundException expected)
		{
		}
		// Truncated JSON: read returns normally, hasFailed is set, and getPlaylist gives null.
		Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"items\": [".getBytes("UTF-8"));
		loader = new Playlist.PlaylistLoader();
		loader.read(app, "broken.json");
		assertTrue(loader.hasFailed());
		assertNull(loader.getPlaylist(app));
	}

	@Test
	public void expanderReadsM3uEntriesAndFailsOnAFailedFetch() throws Exception
	{
		// Port 0 lets the system pick a free port; the handler always serves the same M3U body.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// Holds an EXTINF of -1 titled Live One before an absolute URL, an EXTINF of 30 with
			// no title before a relative path, a blank line, and a bare relative name.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Live One\nhttp://radio/live\n#EXTINF:30,\nsongs/first.ogg\n\nsecond.ogg\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://localhost:" + server.getAddress().getPort() + "/";
			Playlist list = new Playlist.PlaylistExpander("Audio526650/p", "P").addTracks(new String[] {"tone.ogg", base + "list.m3u"},
					new String[] {"Tone", "List"}, new String[] {"", ""}, new String[] {"file", "playlist"}).build();
			StringBuilder items = new StringBuilder();
			for (int i = 0; i < list.size(); i++)
				items.append(list.getItem(i).type).append(' ').append(list.getItem(i).title).append(' ').append(list.getItem(i).uri).append('\n');
			// The -1 entry becomes a STREAM titled Live One. The relative entries resolve against
			// the list's directory, base, and become REMOTE items titled by file name. The blank
			// line gives no item.
			assertEquals("FILE Tone tone.ogg\nSTREAM Live One http://radio/live\nREMOTE first.ogg " + base + "songs/first.ogg\nREMOTE second.ogg " + base + "second.ogg\n", items.toString());
			// No handler serves missing.m3u, so the server answers 404, and build returns null for
			// a list whose playlist entry cannot be fetched.
			assertNull(new Playlist.PlaylistExpander("Audio526650/p", "P").addTracks(new String[] {base + "missing.m3u"}, null, null, new String[] {"playlist"}).build());
		}
		finally
		{
			server.stop(0);
		}
	}

	private ActivityController<? extends Activity> start(Class<? extends Activity> screen) throws Exception
	{
		// setup runs create, start and resume and makes the screen visible; the until with an
		// always-true condition then delivers intents and idles once.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		device.until("shown", () -> true);
		return controller;
	}

	/** Stops the screen, waits for the save it asks for, and forgets the events so far. */
	private void stop(ActivityController<? extends Activity> screen) throws Exception
	{
		// Cleared first so that a PLAYLIST_SAVED from an earlier step cannot satisfy the wait.
		events.clear();
		screen.pause().stop().destroy();
		device.until("saved on stop", () -> events.contains("PLAYLIST_SAVED"));
		events.clear();
	}

	private void record(String screen)
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
			filter.addAction("com.Miralix.AllSong." + screen + ".PlaylistManager.broadcast." + name);
		// The default category is added as well; a filter that lists categories still matches
		// intents that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(recorder, filter);
	}

	private Intent managerIntent(String action)
	{
		// An explicit intent to Audio526650's manager, with the action built from that manager's
		// own prefix.
		return new Intent(Audio526650_PlaylistManager.getActionPrefix() + action, null, device.app, Audio526650_PlaylistManager.class);
	}

	/** The texts on the screen, each followed by '|'. */
	private static String texts(Activity activity)
	{
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/**
	 * Depth-first over the view tree, so texts come in tree order. A view can add its own text and
	 * also recurse if it is both a TextView and a ViewGroup.
	 */
	private static void texts(View view, StringBuilder out)
	{
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
