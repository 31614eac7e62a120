/*
 * Drives the three screens in SCREENS through Robolectric: it long-presses a row, picks a sound
 * entry from its context menu, and checks the result in the system settings and the media store.
 * Before each test, phone() mounts storage, roots the public folders under it and makes the
 * telephony service report a GSM phone. open waits for the track list, choose finds a menu entry
 * by its title, and awaitDefault polls until RingtoneManager's default for the type changes before
 * reading the new entry back. The permission test walks the write-settings screen and then the
 * storage request, in that order, feeding each result back into the screen.
 */
package com.Miralix.AllSong;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's ringtone, notification and alarm entries of the screens, with their permission path and
 * refusals, through SetRingtoneService and the media store.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	/**
	 * A generic array can't be created directly, so a raw Class[] is assigned, which needs the
	 * unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	private static final Class<? extends Activity>[] SCREENS = new Class[] {Audio526649.class, Audio526650.class, Audio526658.class};
	/**
	 * ENTRIES, TYPES and FOLDERS are read in step by index: index 2, for example, pairs the alarm
	 * menu title with TYPE_ALARM and DIRECTORY_ALARMS.
	 */
	private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

	/**
	 * The helpers share this device, whose until method polls a named condition while the tests
	 * wait.
	 */
	private final Device device = new Device();

	/** A phone with mounted storage whose public folders lie on it (Robolectric keeps them apart by default). */
	@Before
	public void phone() throws Exception
	{
		Device.standIn();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// awaitDefault compares the written file's parent with
		// getExternalStoragePublicDirectory(folder), so every public folder has to resolve under
		// this one root.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		// ScreenControlsTest shows that without a phone type the ringtone entry drops out of the
		// menu, which would make choose fail on it.
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	@Test
	public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception
	{
		// Storage is granted up front, so each entry goes straight to the sound without the
		// request path that the next test walks.
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			// The entries run one after another on row 0; awaitDefault reads the current default
			// before waiting, so each change is detected even after the earlier ones.
			for (int i = 0; i < ENTRIES.length; i++)
			{
				choose(screen, 0, ENTRIES[i]);
				awaitDefault(screen, 0, TYPES[i], FOLDERS[i]);
			}
		}
	}

	@Test
	public void writeSettingsThenStorageRationaleLeadToTheSound() throws Exception
	{
		shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		for (Class<? extends Activity> type : SCREENS)
		{
			// Reset for every screen, because the previous iteration ends with write settings
			// allowed and storage granted.
			setWriteSettings(AppOpsManager.MODE_ERRORED);
			shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Activity screen = open(type);
			choose(screen, 0, R.string.audio_context_menu_alarm_sound);
			confirm(R.string.write_settings_permission_request);
			// The settings screen is expected as an activity for result, so the result delivered
			// below can be routed back to this screen.
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			assertEquals("package:com.Miralix.AllSong", settings.intent.getDataString());
			// The test fixes this request code at 50; changing it in the screen breaks this check.
			assertEquals(50, settings.requestCode);

			// The mode has to be allowed before the result arrives, because the screen's check on
			// return must see the new mode to go on to the storage request.
			setWriteSettings(AppOpsManager.MODE_ALLOWED);
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
			// The rationale dialog shows rather than an immediate request, because rationale was
			// switched on for this permission at the start of the test.
			confirm(R.string.file_save_permission_request);
			ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
			// The grant has to come before the callback, so that any permission check made while
			// the callback is handled sees it.
			shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
			awaitDefault(screen, 0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
		}
	}

	@Test
	public void liveStreamAndMissingStorageAreRefusedWithAToast() throws Exception
	{
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Audio526650's list has no live stream; row 3 is one on the other two screens.
		for (Class<? extends Activity> type : new Class[] {Audio526649.class, Audio526658.class})
		{
			// Storage is remounted on every loop, because the previous iteration ends with it
			// removed.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Activity screen = open(type);
			// Row 3 is the live stream, and the toast names the refused sound type, here the
			// notification sound.
			choose(screen, 3, R.string.audio_context_menu_notification_sound);
			assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

			// With storage removed, even the stored track on row 0 is refused.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			choose(screen, 0, R.string.audio_context_menu_ringtone);
			assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
			// Neither refusal started a service.
			assertNull(shadowOf(device.app).getNextStartedService());
		}
	}

	/** Starts a screen and waits for its track list. */
	private Activity open(Class<? extends Activity> type) throws Exception
	{
		// setup() takes the screen through create, start and resume, but its rows may fill later,
		// hence the wait.
		Activity screen = Robolectric.buildActivity(type).setup().get();
		device.until("the track list", () -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
		return screen;
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	private static void choose(Activity screen, int row, int title)
	{
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The context menu appears as an AlertDialog whose list items are MenuItems, compared here
		// by title against the string resource.
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++)
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(title)))
			{
				shadowOf(entries).performItemClick(i);
				return;
			}
		// Reached only when no entry matched the title.
		fail("no entry " + screen.getString(title));
	}

	/** Checks the shown dialog's message and presses OK. */
	private static void confirm(int message)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The message view is android.R.id.message, and button1 is the dialog's positive button.
		assertEquals(dialog.getContext().getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.findViewById(android.R.id.button1).performClick();
		// Idling the main looper runs the work the click posted, such as starting the settings
		// screen or the permission request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setWriteSettings(int mode)
	{
		// The op mode is set for this process's uid and package, which is the pair an app-op check
		// for the app looks up.
		shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), device.app.getPackageName(), mode);
	}

	/** Waits until the row's track is the default sound of the type, as a media store entry whose file is in the public folder. */
	private void awaitDefault(Activity screen, int row, int type, String folder) throws Exception
	{
		// String.valueOf turns a null default into the text null, so the first set sound is seen
		// as a change rather than a null comparison.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
		device.until("the new default sound", () -> !String.valueOf(before).equals(String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, type))));
		// The expected title and asset name come from the adapter's item at the row, not from the
		// row view.
		AudioItem track = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
		// The asset path is the screen's simple class name plus the item's uri, e.g. a screen of
		// class Audio526649 reads from the Audio526649 folder of the assets.
		try (Cursor entry = screen.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(screen, type), new String[] {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null);
			InputStream asset = screen.getAssets().open(screen.getClass().getSimpleName() + "/" + track.uri))
		{
			assertTrue(entry.moveToFirst());
			assertEquals(track.title, entry.getString(0));
			File file = new File(entry.getString(1));
			// The new sound's file has to sit directly in the public folder for its type.
			assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
			// Its length is compared with the byte count the asset stream reports available.
			assertEquals(asset.available(), file.length());
		}
	}
}
