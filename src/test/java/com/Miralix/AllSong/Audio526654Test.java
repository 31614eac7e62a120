/*
 * Follows the path from the launcher list to this screen and into the player. Device.until waits
 * for the work that finishes off the test thread.
 */
package com.Miralix.AllSong;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Audio526654 screen ("Radio Mix"): opened from the launcher it lists its tracks, the playlist entry expanded,
 * and a tapped track plays. Its "Track info" paths are in TrackInfoTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio526654Test
{
	@Test
	public void opensFromTheLauncherWithItsTracksAndATapPlays() throws Exception
	{
		Device.standIn();
		Device device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The third row of the launcher list opens this screen, as the next assertion checks.
		shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(2);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio526654.class.getName(), intent.getComponent().getClassName());

		// The started intent itself builds the screen, so the screen gets exactly the extras the
		// launcher put in.
		Audio526654 screen = Robolectric.buildActivity(Audio526654.class, intent).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rows appear only after the playlist is expanded, so the test waits for all four before
		// reading titles.
		device.until("the expanded track list", () -> list.getChildCount() == 4);
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		// The expected string pins the titles' order and their repeat, not just the set of titles.
		assertEquals("[Old Radio, Stand-in Radio, Last Dance, Stand-in Radio]", titles.toString());

		// Tapping the first row starts the player service on that track.
		list.getChildAt(0).performClick();
		AudioService player = device.service(AudioService.class);
		// Playback starts asynchronously, so the wait checks both that the player runs and that
		// its current item is the tapped one.
		device.until("Old Radio playing", () -> player.isPlaying() && "Old Radio".equals(player.getCurrentItem().title));
	}
}
