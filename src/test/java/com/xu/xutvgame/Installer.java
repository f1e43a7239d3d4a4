/*
 * Fakes, through Robolectric shadows, the device around the app under test, all on the one
 * Application from RuntimeEnvironment. It registers free space with ShadowStatFs and sets the
 * running task list so the app sees its own StartActivity on top. It also reads the install
 * request the app starts and installs or removes packages in the shadow package manager, each time
 * sending the matching package broadcast to PackageStateReceiver. A download test typically calls
 * storage and appOnTop first, waits in installerAsked for the APK path, hands that path to
 * install, and reads toasts at the end.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.ixvatra.receiver.PackageStateReceiver;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test helper: the host's parts around a download, played by the test: free space, the app on top,
 * the package installer and uninstaller (which deliver the package broadcasts to the app's manifest
 * receiver), and the toasts shown.
 */
final class Installer {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Gives the app's files, external files and the external storage root this many free 4 KB blocks. */
	static void storage(int freeBlocks) {
		for (File dir : new File[] { app().getFilesDir(), app().getExternalFilesDir(null),
				Environment.getExternalStorageDirectory() }) {
			// Each directory gets 100000 blocks in total, with freeBlocks both free and available;
			// at 4 KB a block, storage(256) gives each one 1 MB.
			ShadowStatFs.registerStats(dir, 100000, freeBlocks, freeBlocks);
		}
	}

	/** Puts the app's window on top, as the host reports it to the app. */
	static void appOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), StartActivity.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Waits for the app to start an activity, which must be the installer asked for an APK; returns the APK's path. */
	static String installerAsked() {
		// Peeking leaves the intent queued, so getNextStartedActivity on the next line still takes
		// it.
		AppHarness.waitFor("the installer", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		return view.getData().getPath();
	}

	/** Installs the APK as the installer would, with a launcher activity, and tells the app; returns it. */
	static PackageInfo install(String apk) {
		// The package name and version come from the manifest inside the archive at that path, so
		// the path must point at a real APK.
		PackageInfo info = app().getPackageManager().getPackageArchiveInfo(apk, 0);
		shadowOf(app().getPackageManager()).installPackage(info);
		// An activity named <package>.Main with a MAIN/LAUNCHER filter lets launcher-intent
		// queries find the package; for example, com.example.chess gets com.example.chess.Main.
		ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		packageBroadcast(Intent.ACTION_PACKAGE_ADDED, info.packageName);
		return info;
	}

	/** Removes the package as the uninstaller would, and tells the app. */
	static void uninstall(String packageName) {
		shadowOf(app().getPackageManager()).removePackage(packageName);
		packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, packageName);
	}

	private static void packageBroadcast(String action, String packageName) {
		// Robolectric registers the manifest receiver without its data scheme, so the host's
		// broadcast is addressed to it.
		app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
				.setClassName(app(), PackageStateReceiver.class.getName()));
		// Delivers the queued broadcast, and anything the receiver posts to the main looper,
		// before control returns to the test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the toasts shown so far. */
	static List<String> toasts() {
		// Works only for toasts built with a custom view that holds a TextView with id
		// TxvXuToastText.
		return shadowOf(app()).getShownToasts().stream()
				.map(t -> ((TextView) t.getView().findViewById(R.id.TxvXuToastText)).getText().toString())
				.collect(Collectors.toList());
	}
}
