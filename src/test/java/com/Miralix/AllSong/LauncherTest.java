/*
 * Walks every launcher row in turn. A click on row i must start an activity, which is then built
 * from that intent and waited on until its list shows more than two rows. Each screen is
 * screenshotted and then checked for its title, its play control and Up. The one launcher activity
 * is reused for every row, so each click's started intent is taken before the next click.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher lists the audio screens by title and opens the one tapped, which shows its title, its
 * rows and (but for Audio526654, which has none) its controls; Up goes back to the launcher.
 * Screenshots: target/screenshots/Audio5266xx.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest
{
	@Test
	public void opensEachScreenAndGoesUp() throws Exception
	{
		Device.standIn();
		Device device = new Device();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// The loop passes getChildAt(i) as the clicked view, so all four rows must be laid out as
		// children of the list.
		assertEquals(4, list.getCount());
		for (int i = 0; i < list.getCount(); i++)
		{
			list.performItemClick(list.getChildAt(i), i, i);
			Intent open = shadowOf(launcher).getNextStartedActivity();
			AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
					Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
			RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
			// More than two rows means the screen's list has been filled; until keeps delivering
			// service intents and idling the main looper meanwhile.
			device.until("the rows of " + screen.getTitle(), () -> rows.getChildCount() > 2);
			AppStart.screenshot(screen, screen.getClass().getSimpleName());

			// The screen's title must equal the text of the row that opened it.
			assertEquals(((TextView) list.getChildAt(i)).getText(), screen.getTitle());
			// True only when the play control exists and is shown; it must be false for
			// Audio526654 and true for every other screen.
			assertEquals(!(screen instanceof Audio526654), screen.findViewById(R.id.play) != null && screen.findViewById(R.id.play).isShown());
			assertNotEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			shadowOf(screen).clickMenuItem(android.R.id.home);
			// Up is checked through the intent it starts, which must name MainActivity.
			assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
