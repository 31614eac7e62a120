/*
 * Exercises the play, shuffle and repeat controls, the options menu, the long-press context menu
 * and sharing on three screens, the way a user would. open runs Device.standIn, builds a screen
 * and waits for at least three rows. The tests then check icons through their colour filter and
 * source resource, toasts through ShadowToast, and shared text through the next started
 * ACTION_SEND intent. Shuffle and repeat are checked again on a second instance of the screen
 * after the first is destroyed, so the modes have to outlive the activity. One test plays a row
 * and reads the playing service through device.service.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rows, controls and menus of the three screens that have controls, used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenControlsTest
{
	/**
	 * All three screens get the same checks in each test.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio526649.class, Audio526650.class, Audio526658.class);

	/** The toolbar theme (a dark overlay) has white text; a mode that is off is dimmed to its secondary text alpha. */
	private static final int ON = 0xFFFFFFFF, OFF = 0xB3FFFFFF;

	private final Device device = new Device();

	@Test
	public void shuffleAndRepeatShowTheirIconsAndToastsAndStaySet() throws Exception
	{
		for (Class<? extends Activity> screen : SCREENS)
		{
			ActivityController<? extends Activity> controller = open(screen);
			Activity activity = controller.get();
			assertIcon(activity, R.id.play, ON, R.drawable.ic_play_arrow_black_24dp);
			assertEquals(ON, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
			// Shuffle starts off, so its icon has the dimmed colour.
			assertIcon(activity, R.id.indicator_shuffle, OFF, R.drawable.ic_shuffle_black_24dp);

			// Each click cycles a mode, and the toast reports the new one: shuffle on, then repeat
			// of a single song.
			activity.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			activity.findViewById(R.id.indicator_repeat).performClick();
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			// The screen is taken down completely, so the checks that follow read the modes from a
			// new instance.
			controller.pause().stop().destroy();

			// Shuffle on and repeat-one have to reappear on the fresh screen, shown by the
			// repeat_one drawable.
			activity = open(screen).get();
			assertIcon(activity, R.id.indicator_shuffle, ON, R.drawable.ic_shuffle_black_24dp);
			assertIcon(activity, R.id.indicator_repeat, ON, R.drawable.ic_repeat_one_black_24dp);
			Menu menu = shadowOf(activity).getOptionsMenu();
			// The options menu is prepared by hand so that its checked items reflect the current
			// modes.
			activity.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());

			// The menu sets the modes directly: repeat all keeps the plain repeat icon at full
			// colour, and repeat off dims that same icon.
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
			shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
			assertIcon(activity, R.id.indicator_shuffle, OFF, R.drawable.ic_shuffle_black_24dp);
			assertIcon(activity, R.id.indicator_repeat, ON, R.drawable.ic_repeat_black_24dp);
			shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
			assertIcon(activity, R.id.indicator_repeat, OFF, R.drawable.ic_repeat_black_24dp);

			// With nothing playing, going to the current track only toasts.
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void longPressOffersTheTrackEntriesAndSharesTheTrack() throws Exception
	{
		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen).get();
			// Row 2 is used, which is why open waits for more than two rows.
			View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2);
			// The entries are listed in menu order, so the Share entry sits at index 4.
			assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", entries(row).toString());
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
			// The shared text carries the row's title followed by a media link.
			assertTrue(sharedText(activity).startsWith("Listening to " + title(row) + " http://localhost:8765/media/"));

			// Without a phone type the ringtone entry is left out of the menu; GSM is set back
			// afterwards.
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", entries(row).toString());
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		}
	}

	@Test
	public void shareTellsWhatPlaysOrTheSelectedTrackOrTheStation() throws Exception
	{
		for (Class<? extends Activity> screen : SCREENS)
		{
			Activity activity = open(screen).get();
			shadowOf(activity).clickMenuItem(R.id.share);
			// With nothing selected, the share names only the app.
			assertEquals("Listening to AllSong", sharedText(activity));

			View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2);
			// Clicking a row starts playback; the service is then fetched from the device to wait
			// until it plays.
			row.performClick();
			AudioService service = device.service(AudioService.class);
			device.until("playing", () -> service.isPlaying());
			assertEquals(title(row), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
			// The total time shows the track's length of four seconds, formatted as minutes and
			// seconds.
			assertEquals("0:04", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
			shadowOf(activity).clickMenuItem(R.id.share);
			assertTrue(sharedText(activity).startsWith("Listening to " + title(row) + " "));

			// After a stop, sharing still names the last track.
			shadowOf(activity).clickMenuItem(R.id.stop);
			device.until("stopped", () -> service.isStopped());
			shadowOf(activity).clickMenuItem(R.id.share);
			assertTrue(sharedText(activity).startsWith("Listening to " + title(row) + " "));
		}
	}

	/** Starts a screen and waits for its rows. */
	private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception
	{
		// Runs before every screen, since open is called several times within one test.
		Device.standIn();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Rows 0 to 2 are used by the tests, so at least three children must be laid out.
		device.until("the rows of " + screen.getSimpleName(), () -> rows.getChildCount() > 2);
		return controller;
	}

	private static void assertIcon(Activity activity, int id, int color, int drawable)
	{
		ImageView button = (ImageView) activity.findViewById(id);
		// The filter is compared by value against a newly built filter of the expected colour.
		assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), button.getColorFilter());
		// The drawable is identified by the resource it was created from, which tells the shuffle,
		// repeat and repeat-one icons apart.
		assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	/** Long-presses a row and gives the entries of the context menu it opens. */
	private static List<CharSequence> entries(View row)
	{
		row.performLongClick();
		// The entries come from the latest dialog's list adapter, which is the context menu the
		// long-press just opened.
		ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<CharSequence> entries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			entries.add(adapter.getItem(i).toString());
		return entries;
	}

	private static String sharedText(Activity activity)
	{
		// Takes the next started activity and requires it to be a send intent before returning its
		// text extra.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String title(View row)
	{
		// The title as shown in the row's view.
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}
}
