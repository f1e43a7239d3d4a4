/*
 * Each test calls reset first, then start or startLoaded, then waitFor while the app works;
 * waitFor is the one place where the main looper and the services move forward. The server is
 * built once and its base URL is published as a system property. reset clears the static
 * singletons by reflection so each test builds fresh ones. Service starts and stops that
 * Robolectric's shadow application records are replayed by hostServices into controllers kept in
 * sServices, which running reads.
 */
package com.xu.xutvgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import storeserver.StoreServer;

/**
 * Test helper: the replacement store server (one per JVM, found by the app through the
 * xutvgame.server setting), the app's start through its launcher intent, and waiting while the
 * main looper runs, the harness playing the host for the services the app starts and stops.
 */
public final class AppHarness {

	/**
	 * A relative path, resolved against the JVM's working directory.
	 */
	public static final File CATALOGUE = new File("stubs/server/catalogue.txt");
	private static StoreServer sServer;
	/** The running services, one per class, as the host would keep them. */
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Grows by one with every delivered start across the JVM, so each startCommand gets a distinct
	 * start id, as it would from the host.
	 */
	private static int sStartId;

	/** The app's singletons, which outlive a test inside one Robolectric sandbox. */
	private static final String[][] SINGLETONS = {
			{ "com.ixvatra.GameApplication", "mInstance" },
			{ "com.ixvatra.RegisterDevice", "mInstance" },
			{ "com.ixvatra.UserInfoInNetwork", "mInstance" },
			{ "com.ixvatra.GameImageCache", "mInstance" },
			{ "com.ixvatra.api.DeviceInfo", "mInstance" },
			{ "com.ixvatra.api.XuStorageManager", "sStorageManager" },
			{ "com.ixvatra.common.ProductInfoParser", "sInstance" },
			{ "com.ixvatra.download.db.GameDBManager", "mInstance" },
			{ "com.xu.xutvgame.widget.StartView", "sStartView" } };

	public static synchronized StoreServer server() {
		if (sServer == null) {
			try {
				sServer = new StoreServer(0, CATALOGUE);
				sServer.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Set only on the first call, so every test in the JVM shares one server address.
			System.setProperty("xutvgame.server", sServer.getBaseUrl());
		}
		return sServer;
	}

	/** Starts the server with its own catalogue and forgets what an earlier test left behind. */
	public static void reset() throws Exception {
		// Reloading the default catalogue undoes a test that loaded a changed one.
		server().load(CATALOGUE);
		sServices.clear();
		for (String[] singleton : SINGLETONS) {
			Class<?> c = Class.forName(singleton[0]);
			Field f = c.getDeclaredField(singleton[1]);
			f.setAccessible(true);
			Object old = f.get(null);
			// Only the application object owns request queues; they are stopped before its field
			// is cleared so their threads end instead of outliving the instance.
			if (old != null && c.getSimpleName().equals("GameApplication")) {
				for (String queue : new String[] { "getRequestQueueData", "getRequestQueuePicture" }) {
					RequestQueue q = (RequestQueue) c.getMethod(queue).invoke(old);
					// A request still on its way is dropped, not answered in the next test.
					q.cancelAll(request -> true);
					q.stop();
				}
			}
			// Every listed field is looked up and cleared, so a listed class or field that cannot
			// be found makes reset throw a reflection exception.
			f.set(null, null);
		}
	}

	public static StartActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.xu.xutvgame");
		// setup drives the activity through create, start, resume and visible, so the returned
		// activity is on screen.
		return (StartActivity) Robolectric.buildActivity(StartActivity.class, launch).setup().get();
	}

	/** Starts the app and waits until the home screen has loaded from the server. */
	public static StartActivity startLoaded() {
		final StartActivity activity = start();
		waitFor("the home screen", () -> activity.findViewById(R.id.StartActivityMainView).isShown()
				&& activity.findViewById(R.id.RecommendItem01) != null);
		return activity;
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The 20-second limit is wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Queued service starts and stops are delivered before each idle, so a service the app
			// asked for runs before the looper moves on.
			hostServices();
			// Idling 10 ms of looper time and then sleeping 10 ms keeps the looper clock near real
			// time, so delays posted by the app and results from background threads arrive in a
			// realistic order.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Delivers the services' stops, then their starts, as the host would: a start creates the
	 * service if it isn't running, and a stop (by the app or by the service itself) destroys it.
	 */
	@SuppressWarnings("unchecked")
	private static void hostServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Stops come first, so a stop and a start queued together leave a fresh service: the old
		// controller is destroyed and the start then creates a new one.
		for (Intent stop; (stop = app.getNextStoppedService()) != null;) {
			ServiceController<? extends Service> service = sServices.remove(stop.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent start; (start = app.getNextStartedService()) != null;) {
			ServiceController<? extends Service> service = sServices.get(start.getComponent().getClassName());
			// A start for a service that is already running only delivers onStartCommand again,
			// without a second create.
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(
							start.getComponent().getClassName()), start).create();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				sServices.put(start.getComponent().getClassName(), service);
			}
			service.withIntent(start).startCommand(0, ++sStartId);
		}
		// A service that called stopSelf is found only here, after its starts were delivered; it
		// is destroyed and forgotten.
		for (Iterator<ServiceController<? extends Service>> i = sServices.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				i.remove();
			}
		}
	}

	/** Whether the app's service of this class is running. */
	public static boolean running(Class<? extends Service> type) {
		// Reflects only what hostServices has handled, so it is current only after a waitFor pass.
		return sServices.containsKey(type.getName());
	}

	/** The activity the app started last, created and shown. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		// Consumes the next start in Robolectric's queue, so each call takes exactly one activity
		// start, and a missing or different start fails the test.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
