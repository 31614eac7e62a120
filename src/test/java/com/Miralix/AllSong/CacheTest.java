/*
 * Drives AudioCacheService through start intents and a direct bind, and reads its results from
 * local broadcasts that a receiver collects into a list. setUp clears the static cache maps and
 * registers the receiver. The helpers send a DOWNLOAD and wait for an answer by action suffix, or
 * find an ERROR by its FILE extra. Tests poll with Device.until because downloads, saves and
 * deletes end on other threads. The later tests exercise AudioCacheMap alone, without the service.
 */
package com.Miralix.AllSong;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with its helpers, started by its intents or bound as the screens bind it, downloading
 * from the Shoutcast stand-in; then the rules of AudioCacheMap the service rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	/**
	 * The track every download test fetches. OTHER serves only as a second key in maps and is
	 * never downloaded here.
	 */
	private static final String TRACK = "http://localhost:8765/media/far_away.ogg";
	private static final String OTHER = "http://localhost:8765/media/night_train.ogg";
	/**
	 * Prefix of every extra name, e.g. EXTRA + "FROM_URI" for the source URI.
	 */
	private static final String EXTRA = "com.Miralix.AllSong.extra.";

	/**
	 * Replaced in cacheSurvivesRestart to stand for the new process after a restart.
	 */
	private Device device;
	/**
	 * Filled in arrival order by the receiver. seen returns the first match, which is why download
	 * clears the list before each request.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		Device.standIn();
		// The maps live in a static field for the app's process; each test starts a new process
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio526658_cache.dat", null);
		// Built after the maps are cleared, so the bound service cannot pick up entries left by an
		// earlier test.
		device = new Device();
		IntentFilter filter = new IntentFilter();
		// One filter takes all five cache answers, and seen and errorFor tell them apart by
		// suffix.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
			filter.addAction("com.Miralix.AllSong.AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(device.app).registerReceiver(receiver, filter);
	}

	@Test
	public void downloadKeepsFileAndAutoplays() throws Exception
	{
		AudioCacheService cache = bind();
		AudioService player = device.service(AudioService.class);
		// Builds the same playlist the screen builds, from the screen's resource arrays and asset
		// prefix, and gives it to the player, so the autoplay intent can refer to it by id and
		// index.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(device.app);
		expander.prefix = "Audio526658/playlist_967578_739462_526658";
		Playlist playlist = expander.addTracks(device.app, R.array.Audio526658_track_files, R.array.Audio526658_track_titles,
				R.array.Audio526658_track_descriptions, R.array.Audio526658_track_types).build();
		player.setPlaylist(playlist);
		// The play intent of the screens' "download and play" (context item 11)
		int index = playlist.indexOfUri(TRACK);
		// TRACK_INDEX, PLAYLIST_ID and TITLE tell the player which track to start once the file is
		// in the cache.
		Intent play = new Intent("com.Miralix.AllSong.audio.action.PLAY", null, device.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0)
				.putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "TITLE", playlist.getItem(index).title);

		// The PendingIntent goes in as AUTOPLAY_INTENT, and download sets AUTOPLAY to true because
		// it is not null.
		Intent downloaded = download(PendingIntent.getService(device.app, 1, play, 0), "DOWNLOADED");
		File file = new File(cache.getFilePath(TRACK));
		// The DOWNLOADED answer's TO_PATH names the final file, and that file sits directly in the
		// cache directory.
		assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(new File(CachePreferences.getDirectory()), file.getParentFile());
		// Equal length with the served file shows the whole body was kept.
		assertEquals(new File("stubs/media/far_away.ogg").length(), file.length());
		assertTrue(cache.getItem(TRACK).isDownloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).status);
		// The progress notification is gone once the download has finished.
		assertNull(downloadNotification());
		device.until("autoplay of the track", () -> player.isPlaying() && TRACK.equals(player.getCurrentItem().uri));
	}

	@Test
	public void secondDownloadIsAlreadyInCache() throws Exception
	{
		AudioCacheService cache = bind();
		download(null, "DOWNLOADED");
		// The same URI asked again answers ALREADY_IN_CACHE with the path of the first download.
		assertEquals(cache.getFilePath(TRACK), download(null, "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(downloadNotification());
	}

	@Test
	public void deleteRemovesFile() throws Exception
	{
		AudioCacheService cache = bind();
		download(null, "DOWNLOADED");
		File file = new File(cache.getFilePath(TRACK));
		// DELETE takes only the source URI, and the service answers with a DELETED broadcast.
		device.app.startService(new Intent("com.Miralix.AllSong.AudioCache.action.DELETE", null, device.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", TRACK));
		device.until("DELETED", () -> seen("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(TRACK));

		// A delete that ends after the service is gone resets the entry of the map it was asked of
		download(null, "DOWNLOADED");
		// The map is fetched before onDestroy, so the test can still inspect it after the service
		// has let it go.
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		// The delete is started and the service destroyed right after it, so the delete finishes
		// with no live service.
		cache.deleteCachedFile(TRACK);
		cache.onDestroy();
		device.until("DELETED after the service ended", () -> seen("DELETED") != null);
		assertFalse(map.isDownloaded(TRACK));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception
	{
		AudioCacheService cache = bind();
		// The live stream never ends, so its download runs until cancelled
		String stream = "http://localhost:8765/stream";
		// The download is started directly on the bound service, without an intent.
		cache.downloadFile(stream);
		File file = new File(cache.getFilePath(stream));
		// Data is written first to a .part file beside the final path, so its growth shows the
		// download is running.
		device.until("data arriving", () -> new File(file.getPath() + ".part").length() > 0);
		cache.cancelDownload(stream);
		device.until("CANCELLED", () -> cache.getItem(stream).status == CacheItem.CacheState.CANCELLED);
		// A cancelled download leaves neither the final file nor the part file.
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
		assertNull(downloadNotification());
	}

	@Test
	public void mergeLeavesOneCacheFile() throws Exception
	{
		// Two cache files are written before binding: the current one with TRACK and the old
		// screen file with OTHER.
		AudioCacheMap current = new AudioCacheMap(null);
		current.setStatus(TRACK, CacheItem.CacheState.READY);
		current.write(device.app, "audio_cache.dat");
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus(OTHER, CacheItem.CacheState.READY);
		old.write(device.app, "Audio526658_cache.dat");

		AudioCacheService cache = bind();
		// bind asks for the merge, and the old file disappears only after its entries are in the
		// current map.
		device.until("old file merged and deleted", () -> cache.containsItem(OTHER) && !device.app.getFileStreamPath("Audio526658_cache.dat").exists());
		assertTrue(cache.containsItem(TRACK));
		// An unconditional SAVE_CACHE then writes the merged map, so both keys are read back from
		// the one file.
		device.app.startService(new Intent("com.Miralix.AllSong.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
		device.until("SAVED", () -> seen("SAVED") != null);
		AudioCacheMap saved = AudioCacheMap.read(device.app, "audio_cache.dat");
		assertTrue(saved.contains(TRACK) && saved.contains(OTHER));
	}

	/** A change made while a save is being written is written by the next save of changes. */
	@Test
	public void changeDuringSaveIsSavedNext() throws Exception
	{
		AudioCacheService cache = bind();
		// Waits for the ERROR answer of the bind's load, because no cache file exists yet in this
		// test.
		device.until("no cache file yet", () -> seen("ERROR") != null);
		cache.setStatus(TRACK, CacheItem.CacheState.READY);
		device.app.startService(new Intent("com.Miralix.AllSong.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
		device.deliver();
		// The saver has written the file; its SAVED waits on the main looper
		while (!saved(TRACK))
			Thread.sleep(5);
		Thread.sleep(5);
		cache.setStatus(OTHER, CacheItem.CacheState.READY);
		device.until("SAVED", () -> seen("SAVED") != null);
		// ONLY_IF_CHANGED writes only when a change is pending, so OTHER reaching the file shows
		// its change stayed marked through the earlier save.
		device.app.startService(new Intent("com.Miralix.AllSong.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		device.until("the change saved", () -> saved(OTHER));
	}

	/**
	 * Reading fails while the file is missing or half written, and that counts as not saved yet,
	 * so callers can poll.
	 */
	private boolean saved(String key)
	{
		try
		{
			return AudioCacheMap.read(device.app, "audio_cache.dat").contains(key);
		}
		catch (Exception notYet)
		{
			return false;
		}
	}

	@Test
	public void cacheSurvivesRestart() throws Exception
	{
		AudioCacheService cache = bind();
		download(null, "DOWNLOADED");
		String path = cache.getFilePath(TRACK);
		// The wait for SAVED makes sure the file holds the download before the service is
		// destroyed.
		device.until("SAVED", () -> seen("SAVED") != null);
		// Android stops the service, and the process ends with it
		cache.onDestroy();
		// Clearing the static map makes the next bind load from the file, as a new process would.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		device = new Device();
		AudioCacheService restarted = bind();
		device.until("cache file loaded", () -> restarted.isDownloaded(TRACK));
		// The restarted service finds the same file path for the key.
		assertEquals(path, restarted.getFilePath(TRACK));
	}

	/** FileDownloader's refused MIME type and HTTP error end as an ERROR with the message, and no file. */
	@Test
	public void refusedTypeAndHttpErrorFail() throws Exception
	{
		AudioCacheService cache = bind();
		// Each case pairs a URL with text its error message must contain: a page served as
		// text/html, and a missing file answered with 404.
		String[][] cases = {{"http://localhost:8765/7.html", "text/html"}, {"http://localhost:8765/media/none.ogg", "HTTP 404"}};
		for (String[] c : cases)
		{
			cache.downloadFile(c[0]);
			// errorFor matches on the FILE extra, so each case waits for the ERROR about its own
			// URL.
			device.until("ERROR of " + c[0], () -> errorFor(c[0]) != null);
			assertTrue(errorFor(c[0]).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(c[1]));
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(c[0]).status);
			// A failed download leaves no file at the entry's path.
			assertFalse(new File(cache.getFilePath(c[0])).exists());
		}
		assertNull(downloadNotification());
	}

	/**
	 * For a key in both maps the merged-in entry wins, unless only the kept one is downloaded; when both
	 * are downloaded to different files, the kept one's file is deleted and the listener told.
	 */
	@Test
	public void mergeRules() throws Exception
	{
		// Sets the cache directory that getFilePath resolves file names against.
		CachePreferences.init(device.app);
		List<String> deleted = new ArrayList<>();
		// The listener records the URI and result of each file the merge deletes.
		AudioCacheMap map = new AudioCacheMap((fromUri, fileName, result) -> deleted.add(fromUri + " " + result));
		AudioCacheMap other = new AudioCacheMap(null);
		// kept: only this map's copy is downloaded, so its entry stays. both: both are downloaded
		// to different files, so the merged-in entry wins and mine.ogg is deleted. new: only in
		// the other map, so it is added.
		String[] keys = {"http://h/kept.ogg", "http://h/both.ogg", "http://h/new.ogg"};
		map.setStatus(keys[0], CacheItem.CacheState.READY);
		map.setFileName(keys[0], "kept.ogg");
		map.setDownloaded(keys[0], true);
		other.setStatus(keys[0], CacheItem.CacheState.READY);
		map.setStatus(keys[1], CacheItem.CacheState.READY);
		map.setFileName(keys[1], "mine.ogg");
		map.setDownloaded(keys[1], true);
		other.setStatus(keys[1], CacheItem.CacheState.DOWNLOADED);
		other.setFileName(keys[1], "theirs.ogg");
		other.setDownloaded(keys[1], true);
		other.setStatus(keys[2], CacheItem.CacheState.QUEUED);
		// The file is really created so that its deletion can be observed.
		File mine = new File(map.getFilePath(keys[1]));
		mine.getParentFile().mkdirs();
		mine.createNewFile();

		map.mergeFrom(other);
		assertEquals("kept.ogg", map.getItem(keys[0]).fileName);
		assertEquals("theirs.ogg", map.getItem(keys[1]).fileName);
		assertEquals(CacheItem.CacheState.QUEUED, map.getStatus(keys[2]));
		// The deletion ends asynchronously, so the test waits for the listener before checking its
		// result.
		device.until("file deleted", () -> !deleted.isEmpty());
		assertEquals(keys[1] + " true", deleted.get(0));
		assertFalse(mine.exists());
	}

	/** A key, an entry's file name (taken in the cache folder) or an absolute path; "" for anything else. */
	@Test
	public void filePathForms()
	{
		CachePreferences.init(device.app);
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(TRACK, CacheItem.CacheState.QUEUED);
		// An entry with no file name yet gives an empty path.
		assertEquals("", map.getFilePath(TRACK));
		map.setFileName(TRACK, map.generateFileName(TRACK));
		String path = new File(CachePreferences.getDirectory(), map.getItem(TRACK).fileName).getPath();
		// The key, the entry's file name and the absolute path all resolve to the same path.
		assertEquals(path, map.getFilePath(TRACK));
		assertEquals(path, map.getFilePath(map.getItem(TRACK).fileName));
		assertEquals(path, map.getFilePath(path));
		// A key that is not in the map gives an empty path.
		assertEquals("", map.getFilePath(OTHER));
	}

	/** A cache file gives back every field; a download running when it was written is queued again. */
	@Test
	public void fileRoundTrip() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
		map.setFileName(TRACK, "a.ogg");
		map.setDownloaded(TRACK, true);
		map.setProgress(TRACK, 4321);
		map.setStatus(OTHER, CacheItem.CacheState.DOWNLOADING);
		map.write(device.app, "audio_cache.dat");
		AudioCacheMap read = AudioCacheMap.read(device.app, "audio_cache.dat");
		CacheItem item = read.getItem(TRACK);
		// All four fields survive a write and read unchanged.
		assertEquals("a.ogg DOWNLOADED true 4321", item.fileName + " " + item.status + " " + item.isDownloaded + " " + item.progress);
		// An entry saved while DOWNLOADING comes back QUEUED, so it can be started again.
		assertEquals(CacheItem.CacheState.QUEUED, read.getStatus(OTHER));
		try
		{
			// A missing cache file makes read throw FileNotFoundException instead of returning an
			// empty map.
			AudioCacheMap.read(device.app, "missing.dat");
			fail("read a missing file");
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	/** Binds the cache service as the screens' cacheConnection does and makes the same two calls. */
	private AudioCacheService bind()
	{
		// onBind gives a LocalBinder, and its serviceReference holds the service instance the
		// screens call directly.
		AudioCacheService cache = (AudioCacheService) ((LocalBinder<?>) device.service(AudioCacheService.class)
				.onBind(new Intent(device.app, AudioCacheService.class))).serviceReference.get();
		// Same order as the screens: switch to the shared cache file first, then merge the old
		// screen file into it and delete that file.
		cache.switchToFile("audio_cache.dat");
		cache.requestMergeAndDelete("Audio526658_cache.dat");
		return cache;
	}

	/** Sends DOWNLOAD of TRACK as the screens do when the service is not bound; waits for the answer. */
	private Intent download(PendingIntent autoplay, String answer) throws Exception
	{
		// Cleared first so seen finds this request's answer, not one from an earlier request.
		broadcasts.clear();
		// AUTOPLAY is true only when a PendingIntent is given; with null, the download only fills
		// the cache.
		device.app.startService(new Intent("com.Miralix.AllSong.AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", TRACK).putExtra(EXTRA + "AUTOPLAY", autoplay != null)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		device.until(answer, () -> seen(answer) != null);
		return seen(answer);
	}

	private Intent seen(String action)
	{
		// Matches on "." plus the action, so only the last part of the action name has to match.
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("." + action))
				return intent;
		return null;
	}

	private Intent errorFor(String uri)
	{
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith(".ERROR") && uri.equals(intent.getStringExtra(EXTRA + "FILE")))
				return intent;
		return null;
	}

	private Object downloadNotification()
	{
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null once the notification with the download id has been removed.
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}
}
