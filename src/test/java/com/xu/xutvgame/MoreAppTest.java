/*
 * Robolectric tests of the More apps screen, which hangs below tile 01 of the Recommend page once
 * TotalDevType.sTotalDevType is MEGO. setUp sets that static, and tearDown puts COMMON back so the
 * value does not carry over into other tests in the same JVM. launchable installs a package with a
 * MAIN/LAUNCHER activity, the kind the grid lists, while ManagerTest.install alone gives one
 * without. The tests check what the grid shows, that Enter launches and a long Enter uninstalls,
 * and that a removed package leaves the grid on resume.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvatra.common.TotalDevType;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More apps: the Recommend page's second tile on MEGO builds. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		TotalDevType.sTotalDevType = TotalDevType.DevType.MEGO;
	}

	@After
	public void tearDown() {
		TotalDevType.sTotalDevType = TotalDevType.DevType.COMMON;
	}

	/** Installs an app with a launcher activity, the kind More apps lists. */
	private static ComponentName launchable(String pkg) {
		ManagerTest.install(pkg, 0);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** Opens More apps from its home tile, below tile 01. */
	private static MoreAppActivity openMoreApps() {
		StartActivity home = AppHarness.startLoaded();
		AppHarness.waitFor("focus on tile 01", () -> home.findViewById(R.id.RecommendItem01).hasFocus());
		ManagerTest.press(home, KeyEvent.KEYCODE_DPAD_DOWN);
		ManagerTest.press(home, KeyEvent.KEYCODE_ENTER);
		return AppHarness.next(MoreAppActivity.class);
	}

	@Test
	public void moreAppsLaunchesAndUninstalls() throws Exception {
		ComponentName main = launchable("com.example.chess");
		// This package has no launcher activity, so it stays out of the grid and the count is 1.
		ManagerTest.install("com.example.service", 0);

		MoreAppActivity more = openMoreApps();
		GridView grid = more.findViewById(R.id.GdvMoreAppActivity);
		assertEquals(1, grid.getCount());
		assertEquals("chess", ((TextView) grid.getChildAt(0).findViewById(R.id.TxvMoreAppListItemTitle)).getText().toString());

		// Enter on the focused first tile must start the chess package's launcher activity.
		ManagerTest.press(more, KeyEvent.KEYCODE_ENTER);
		assertEquals(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

		// A long press: the key is held past the long-press timeout.
		ViewRootImpl root = more.getWindow().getDecorView().getViewRootImpl();
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Advancing the looper a whole second while the key is down lets the long-press timeout
		// (500 ms by default) fire before the key is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		shadowOf(Looper.getMainLooper()).idle();
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.chess", uninstall.getDataString());
		// The long press must start only the uninstaller; a launch on key up would leave a second
		// intent queued here.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aRemovedAppLeavesTheGridOnResume() {
		launchable("com.example.chess");
		launchable("com.example.go");
		MoreAppActivity more = openMoreApps();
		GridView grid = more.findViewById(R.id.GdvMoreAppActivity);
		// Grid order is not assumed: both titles are read back, and the one shown first is
		// uninstalled.
		String first = Screens.text(grid.getChildAt(0), R.id.TxvMoreAppListItemTitle);
		String second = Screens.text(grid.getChildAt(1), R.id.TxvMoreAppListItemTitle);
		Installer.uninstall("com.example." + first);
		// Pausing and then resuming through Instrumentation runs the activity's resume path, where
		// the test expects the list to be rebuilt without the removed package.
		new Instrumentation().callActivityOnPause(more);
		new Instrumentation().callActivityOnResume(more);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getCount());
		assertEquals(second, Screens.text(grid.getChildAt(0), R.id.TxvMoreAppListItemTitle));
	}
}
