/*
 * Robolectric tests that drive the Manager page, its More screen and the app manager behind it the
 * way a remote would. press sends key events through the window's ViewRootImpl so D-pad focus
 * really moves, and managerPage, more and appManager chain such presses from the loaded home
 * screen. Each test first seeds the shadows it needs (installed packages, the game database,
 * storage stats, memory info, running processes) and only then navigates. AppHarness.reset runs
 * before every test, and other test classes also use install and press.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.ListView;

import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.dialog.CopyrightDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The Manager page's tiles, the More screen and the app manager behind it. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/** A key pressed on the remote: through the window, which moves focus on the D-pad. */
	static void press(Activity activity, int keyCode) {
		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		// ViewRootImpl drops key events while its window lacks focus, so focus is given once
		// before the first press.
		if (!activity.hasWindowFocus()) {
			root.windowFocusChanged(true);
		}
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Runs the focus moves and whatever the keys posted, so the caller can check the screen
		// straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home, then L1 (which wraps from Recommend to Manager), focus on the downloads tile. */
	static StartActivity managerPage() {
		StartActivity home = AppHarness.startLoaded();
		press(home, KeyEvent.KEYCODE_BUTTON_L1);
		AppHarness.waitFor("the manager page", () -> home.findViewById(R.id.ManagerDownalodManager) != null
				&& home.findViewById(R.id.ManagerDownalodManager).hasFocus());
		return home;
	}

	/**
	 * Registers a bare package with no activities; flags decide between a system app and a user
	 * app. The label is the last part of the name, so com.example.chess is labelled chess.
	 */
	static void install(String pkg, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void managerPageCountsGamesAndStorage() {
		// Game 900 is a download still in progress and 901 a finished one whose package is
		// installed; the counts checked below rest on these two rows.
		install("com.example.chess", 0);
		GameDBManager db = GameDBManager.getInstance(app);
		db.addDownloadGame(900, "Paused", "http://g/900.apk", "http://g/900.png", 4, 1);
		db.addDownloadedGame(901, "Chess", "com.example.chess", "http://g/901.png", 18, 2);
		db.closeDB();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Internal storage gets 1000 blocks with 400 free, and the mounted external storage 2000
		// with 500 free: these are the two storage devices counted below.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 400);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 500, 500);

		StartActivity home = managerPage();
		assertEquals("1", Screens.text(home, R.id.TxvManagerGameCount));
		assertEquals("Downloading: 1", Screens.text(home, R.id.TxvManagerDownloadCount));
		assertEquals("Storage devices: 2", Screens.text(home, R.id.TxvManagerStorageDevCount));
		assertEquals("Local storage", Screens.text(home.findViewById(R.id.ManagerStorageLocal), R.id.TxvStorageItemTitle));
		assertEquals("SD card", Screens.text(home.findViewById(R.id.ManagerStorageSD), R.id.TxvStorageItemTitle));

		// Focus on the storage tile swaps the two rows for the list of every storage.
		press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(home.findViewById(R.id.ManagerStorageManager).hasFocus());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ManagerStoragDetail).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.ManagerStorageShootcut).getVisibility());
		ListView list = home.findViewById(R.id.ltvManagerStorageDetailList);
		// The list fills through its adapter after layout, so the rows are waited for rather than
		// asserted at once.
		AppHarness.waitFor("two storage rows", () -> list.getChildCount() == 2);
		assertEquals("Local storage", Screens.text(list.getChildAt(0), R.id.TxvStorageItemTitle));

		// A USB volume is mounted, then removed.
		File usb = new File(app.getCacheDir(), "usb");
		usb.mkdirs();
		// The USB directory needs its own stats and a mounted StorageVolume in the shadow
		// StorageManager before the broadcast makes the app recount.
		ShadowStatFs.registerStats(usb, 100, 50, 50);
		StorageManager sm = app.getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolume.Builder("usb", usb, "USB", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
		AppHarness.waitFor("three storages", () -> Screens.text(home, R.id.TxvManagerStorageDevCount).equals("Storage devices: 3")
				&& list.getChildCount() == 3);
		// The volume leaves the shadow list before the removal broadcast, so the recount finds two
		// storages again.
		shadowOf(sm).resetStorageVolumeList();
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(usb)));
		AppHarness.waitFor("two storages", () -> Screens.text(home, R.id.TxvManagerStorageDevCount).equals("Storage devices: 2"));
	}

	private static void avail(ActivityManager am, long kb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// availMem is in bytes, so the kilobyte figure is multiplied by 1024.
		info.availMem = kb * 1024;
		shadowOf(am).setMemoryInfo(info);
	}

	/** Manager page, then its More tile. */
	static MoreActivity more() {
		StartActivity home = managerPage();
		press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(home, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(home, KeyEvent.KEYCODE_ENTER);
		MoreActivity more = AppHarness.next(MoreActivity.class);
		AppHarness.waitFor("focus on clear memory", () -> more.findViewById(R.id.MoreClearMemory).hasFocus());
		return more;
	}

	@Test
	public void moreScreenClearsMemoryAndShowsCopyright() throws Exception {
		long total;
		// The first line of /proc/meminfo is MemTotal in kB; a line like "MemTotal: 16318384 kB"
		// splits to give 16318384. The percentages on screen are taken against this total of the
		// host running the test.
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
			total = Long.parseLong(in.readLine().split("\\s+")[1]);
		}
		ActivityManager am = app.getSystemService(ActivityManager.class);
		// (total * 40 + 99) / 100 rounds 40% of the total up to a whole kB; for example, a total
		// of 1001 gives 401.
		avail(am, (total * 40 + 99) / 100);
		// A cached-importance process for the chess package is the one a clear is expected to
		// kill, as getBackgroundPackage checks below.
		RunningAppProcessInfo idle = new RunningAppProcessInfo("com.example.chess", 2, new String[] { "com.example.chess" });
		idle.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Arrays.asList(idle));

		MoreActivity more = more();
		assertEquals("40%", Screens.text(more, R.id.TxvMoreActivityMemory));
		assertEquals(View.VISIBLE, more.findViewById(R.id.TxvMoreActivityMemory).getVisibility());

		// Clearing counts down to 0%, kills the idle package and counts up to the new figure.
		avail(am, (total * 25 + 99) / 100);
		press(more, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("0%", () -> Screens.text(more, R.id.TxvMoreActivityMemory).equals("0%"));
		AppHarness.waitFor("25%", () -> Screens.text(more, R.id.TxvMoreActivityMemory).equals("25%"));
		assertEquals("com.example.chess", shadowOf(am).getBackgroundPackage());

		// A clear that frees memory counts up to the higher figure.
		long later = System.currentTimeMillis() + 500;
		AppHarness.waitFor("the clear's end", () -> System.currentTimeMillis() > later);
		avail(am, (total * 55 + 99) / 100);
		press(more, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("0% again", () -> Screens.text(more, R.id.TxvMoreActivityMemory).equals("0%"));
		AppHarness.waitFor("55%", () -> Screens.text(more, R.id.TxvMoreActivityMemory).equals("55%"));

		press(more, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(more, KeyEvent.KEYCODE_ENTER);
		Dialog copyright = ShadowDialog.getLatestDialog();
		assertTrue(copyright instanceof CopyrightDialog && copyright.isShowing());
		copyright.dismiss();
	}

	/** Manager page, More tile, then the App-manager tile on the More screen. */
	private static AppManagerActivity appManager() {
		MoreActivity more = more();
		// Two steps right from the clear-memory tile reach the App-manager tile.
		press(more, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(more, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(more, KeyEvent.KEYCODE_ENTER);
		return AppHarness.next(AppManagerActivity.class);
	}

	@Test
	public void appManagerUninstallsTheSelectedApp() {
		install("com.example.chess", 0);
		install("com.example.go", 0);
		// The FLAG_SYSTEM package is not listed, so three installs give a count of 2.
		install("com.example.settings", ApplicationInfo.FLAG_SYSTEM);
		AppManagerActivity manager = appManager();
		ListView list = manager.findViewById(R.id.LtvAppManagerList);
		assertEquals(2, list.getCount());
		assertEquals(View.GONE, manager.findViewById(R.id.AppManagerActivityWarningLayout).getVisibility());

		// One step down selects the second row. Its order is not assumed: its title, the label set
		// by install, is read back and must match the uninstall intent's package, so a title of go
		// gives package:com.example.go.
		press(manager, KeyEvent.KEYCODE_DPAD_DOWN);
		press(manager, KeyEvent.KEYCODE_ENTER);
		String title = Screens.text(list.getSelectedView(), R.id.TxvAppManagerItemTitle);
		Intent uninstall = shadowOf(app).getNextStartedActivity();
		assertEquals(1, list.getSelectedItemPosition());
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example." + title, uninstall.getDataString());
	}

	@Test
	public void uninstallAsksTheUninstallerFromTheApplicationContext() {
		// Called with the Application rather than an activity; the uninstall intent must still be
		// started, as the shadow application records it.
		XuActivityManager.uninstallApk(app, "com.example.chess");
		assertEquals("package:com.example.chess", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void appManagerWithNoAppsShowsWarning() {
		// With no packages installed the list is empty, and the warning layout shows in its place.
		AppManagerActivity manager = appManager();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.AppManagerActivityWarningLayout).getVisibility());
		assertEquals("No apps to uninstall.", Screens.text(manager, R.id.TxvWarningLayoutText));
	}
}
