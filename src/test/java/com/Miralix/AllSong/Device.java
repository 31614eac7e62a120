/*
 * Sets up a fresh Robolectric device for each test. It resets the process-wide local broadcast
 * manager and makes every shadow media player report a 4000 ms source that prepares at once. It
 * also creates AudioService so that binds to it get its binder. Services are kept by class name,
 * one controller each. deliver drains the shadow application's started-service queue into them,
 * and until repeats deliver and a main-looper idle so that work queued by one step reaches the
 * next.
 */
package com.Miralix.AllSong;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: it delivers the intents the app starts services with to one running
 * instance per service, hands AudioService's binder to whoever binds it, gives every media source a
 * playable length, and runs the main looper while the app's background work goes on.
 */
final class Device
{
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts up across every delivered intent, so each onStartCommand gets a new start id: 1, 2, 3
	 * and so on.
	 */
	private int startId;

	Device()
	{
		// The support library keeps one LocalBroadcastManager per process; a new one per test keeps the
		// receivers of screens and services from earlier tests away.
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		// 4000 ms long with no preparation delay; tests that want a slow prepare or a playback
		// error install their own provider after building the Device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		AudioService audioService = service(AudioService.class);
		// A bind to AudioService now returns this same instance's binder, so screens and tests act
		// on one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Makes sure the Shoutcast stand-in serves on localhost:8765, where the track arrays point. */
	static void standIn() throws IOException
	{
		// A successful connect means something already listens on the port, so the server is
		// started only when the connect is refused.
		try (Socket probe = new Socket("localhost", 8765))
		{
			return;
		}
		catch (IOException notRunning)
		{
			stubs.ShoutcastStub.start(8765);
		}
	}

	/** The running instance of a service, created as Android would on its first use. */
	<T extends Service> T service(Class<T> type)
	{
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null)
		{
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/** Hands every intent started so far to its service, as Android would. */
	@SuppressWarnings("unchecked")
	void deliver() throws Exception
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// The class comes from the intent's explicit component; service(type) creates the
			// service first if no earlier intent or test has used it.
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			service(type);
			services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Delivers started services and runs the main looper until the condition holds; fails after the time-out. */
	void until(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			deliver();
			// idle runs only what is due now on the paused main looper; the 20 ms sleep below
			// gives background threads time before the next round.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
