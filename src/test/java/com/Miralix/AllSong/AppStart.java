/*
 * A host-side smoke run. It resolves the launcher intent from the manifest, builds and sets up
 * that activity with Robolectric, and runs pending main-looper work. It then prints the visible
 * texts and writes a PNG of the window. print walks the view tree recursively, and screenshot
 * draws the decor view into a bitmap.
 */
package com.Miralix.AllSong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app on the host as Android would: the manifest's launcher activity is resolved and created,
 * a screenshot is written to target/screenshots/launcher.png and the texts on the screen are printed.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Fails with this message when the manifest declares no launcher activity, before
		// getComponent would throw on null.
		assertNotNull("no launcher activity in the manifest", launch);
		// asSubclass throws ClassCastException when the named component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, post-create, resume and visible, so the
		// layout exists before it is read.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs tasks posted to the main looper during setup, so views filled in afterwards are
		// printed too.
		ShadowLooper.idleMainLooper();
		System.out.println("Screen: " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
		System.out.println("Screenshot: " + screenshot(activity, "launcher"));
	}

	/** Prints every visible text under a view. */
	static void print(View view)
	{
		// A view that is not visible hides its whole subtree, so none of its texts are printed.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	/** Draws the activity's window into target/screenshots/NAME.png and returns the file. */
	static File screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a width or height of 0, so a window that was never laid out
		// still gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// Makes target/screenshots when needed; the result is ignored because a folder that
		// already exists is fine.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}
}
