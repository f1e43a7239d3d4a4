/*
 * Checks what the game detail screen shows: the game's data, screenshots and storage bars once the
 * detail request answers, a warning when that request fails, and a button message that follows the
 * download state stored in GameDBManager. Each test starts from AppHarness.reset, loads the home
 * screen and reaches the detail through a tile. installFootball puts a package into the shadow
 * package manager, and the installed version compared with the catalogue's decides between update
 * and the message for the stored state.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvatra.download.db.GameDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameDetailScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	@Test
	public void recommendTileShowsTheGameWithScreenshotsAndStorage() {
		// registerStats takes total, free and available blocks: 100 total with 40 free is 60%
		// used, so the local bar reads 60, and 70 free on external storage gives 30.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 40, 40);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 70, 70);
		StartActivity home = AppHarness.startLoaded();
		home.findViewById(R.id.RecommendItem02).performClick();
		GameDetailActivity a = AppHarness.next(GameDetailActivity.class);
		View button = a.findViewById(R.id.BtnGameDetailActivityDownload);
		// The icon is loaded on its own, so it is awaited together with the button's focus.
		AppHarness.waitFor("Dungeon Quest", () -> button.isFocused()
				&& ((ImageView) a.findViewById(R.id.ImvGameDetailActivityGameIcon)).getDrawable() != null);
		assertEquals("Dungeon Quest", Screens.text(a, R.id.TxvGameDetailActiviyGameName));
		// The count and size fields carry a leading space before their value.
		assertEquals(" 40120", Screens.text(a, R.id.TxvGameDetailActivityDownloadCount));
		// 367001600 bytes is 350 × 1048576; the expected text comes from Formatter, so it matches
		// the locale's units.
		assertEquals(" " + Formatter.formatFileSize(a, 367001600),
				Screens.text(a, R.id.TxvGameDetailActivityGameSize));
		assertTrue(Screens.text(a, R.id.TxvGameDetailActivityDescript).startsWith("Explore forty dungeon levels"));
		// The handle icon shows while the remote icon stays invisible, following the game's
		// supported devices.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ImvGameDetailActivitySupportDevHandler).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ImvGameDetailActivitySupportDevRemoter).getVisibility());
		assertEquals(a.getString(R.string.download), Screens.text(a, R.id.TxvGameDetailActivityMsg));

		View local = a.findViewById(R.id.GameDetailActivityStorageLocal);
		View sd = a.findViewById(R.id.GameDetailActivityStorageSD);
		// The storage bars fill in after the screen, so the SD title being set is awaited.
		AppHarness.waitFor("the storage bars", () -> !Screens.text(sd, R.id.TxvStorageItemTitle).isEmpty());
		assertEquals(a.getString(R.string.local_storeage), Screens.text(local, R.id.TxvStorageItemTitle));
		assertEquals(60, ((ProgressBar) local.findViewById(R.id.PrbStorageItemProgressBar)).getProgress());
		assertEquals(30, ((ProgressBar) sd.findViewById(R.id.PrbStorageItemProgressBar)).getProgress());

		ViewPager screenshots = (ViewPager) a.findViewById(R.id.GameDetailActivityViewPager);
		assertEquals(3, screenshots.getAdapter().getCount());
		// Focus must be on a screenshot for R1 and L1 to move the pager: R1 from page 0 gives page
		// 1 and shows the left arrow, L1 goes back to 0.
		a.findViewById(R.id.GameDetailPicItem02).requestFocus();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
		assertEquals(1, screenshots.getCurrentItem());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ImvGameDetailActivityArrowLeft).getVisibility());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		assertEquals(0, screenshots.getCurrentItem());
	}

	@Test
	public void failedRequestWarns() {
		StartActivity home = AppHarness.startLoaded();
		// The path is made to fail after the home screen has loaded, so only the detail request
		// fails, and it is cleared in finally so a failed assertion cannot leave it failing.
		AppHarness.server().failing.add("/api/games/gamedetail.php");
		try {
			home.findViewById(R.id.RecommendItem02).performClick();
			GameDetailActivity a = AppHarness.next(GameDetailActivity.class);
			AppHarness.waitFor("the net error", () -> a.findViewById(R.id.GameDetailActivityWarningLayout).isShown());
			assertEquals(a.getString(R.string.warning_net_error), Screens.text(a, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().failing.clear();
		}
	}

	/** Football Night's package, installed in the given version (the catalogue's is 11). */
	static void installFootball(int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.tvgame.football";
		p.versionCode = versionCode;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	@Test
	public void buttonFollowsTheStoredDownloadState() {
		installFootball(10);
		StartActivity home = AppHarness.startLoaded();
		Screens.showPage(home, R.id.BtnFooterBarLatest, R.id.LatestItem01);
		GameDetailActivity a = Screens.openDetail(home.findViewById(R.id.LatestItem01), "Football Night");
		// Installed version 10 is below the catalogue's 11, so the message reads update.
		assertEquals(a.getString(R.string.update), Screens.text(a, R.id.TxvGameDetailActivityMsg));

		GameDBManager db = GameDBManager.getInstance(a);
		Instrumentation instrumentation = new Instrumentation();
		Object[][] states = { { 18, R.string.start_game }, { 1, R.string.wait_download_queue }, { 2, "40%" },
				{ 8, R.string.install_apk } };
		// With version 11 installed the message follows the stored state alone; percent 40 is what
		// state 2 shows.
		installFootball(11);
		db.updateGamePercent(8, 40);
		// Each state is written to game 8, Football Night's ID, and the activity is paused and
		// resumed so it rereads the database; an entry's text is either a literal or a string
		// resource ID.
		for (Object[] state : states) {
			db.updateGameState(8, (Integer) state[0]);
			instrumentation.callActivityOnPause(a);
			instrumentation.callActivityOnResume(a);
			Object shown = state[1] instanceof String ? state[1] : a.getString((Integer) state[1]);
			assertEquals(shown, Screens.text(a, R.id.TxvGameDetailActivityMsg));
		}
		// After the last state, 8, the progress bar stands at 100.
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.PrbGameDetailActivityProgressBar)).getProgress());
		db.closeDB();
	}
}
