/*
 * Seeds GameDBManager rows and files as an earlier run would leave them, then opens the download
 * manager or My games from a loaded home screen and drives rows with key presses. Installer
 * provides the storage, the fake installs and uninstalls, and the toasts; AppHarness hosts
 * DownloadService and moves the looper. Two tests hold Util's class lock so a download stays
 * blocked at its free-space check while the test pauses or cancels it, which fixes the order of
 * events instead of racing the download thread.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatra.api.Util;
import com.ixvatra.download.DownloadService;
import com.ixvatra.download.db.GameDBManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** The download manager's rows and My games, with games an earlier run of the app left behind. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerScreenTest {

	private GameDBManager mDb;
	private StartActivity mHome;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		// Called before startLoaded, so the app starts with this storage already in place.
		Installer.storage(10000);
		// The same singleton the app uses, so rows added here are the ones the manager lists.
		mDb = GameDBManager.getInstance(Installer.app());
		mHome = AppHarness.startLoaded();
	}

	private static byte[] serverFile(long id) throws Exception {
		// Fetches the same bytes the app's download would, so a test can write part of them or
		// compare them with the finished file.
		try (InputStream in = new URL(AppHarness.server().getBaseUrl() + "/api/store/download_game.php?gameid=" + id).openStream()) {
			return in.readAllBytes();
		}
	}

	private GameManagerActivity openManager() {
		Screens.showPage(mHome, R.id.BtnFooterBarManager, R.id.ManagerDownalodManager);
		mHome.findViewById(R.id.ManagerDownalodManager).performClick();
		return AppHarness.next(GameManagerActivity.class);
	}

	private static View row(GameManagerActivity m, int i) {
		ListView list = (ListView) m.findViewById(R.id.LtvGameManagerList);
		// Builds the row view from the adapter with no view to recycle.
		return list.getAdapter().getView(i, null, list);
	}

	private static int stateIcon(View row) {
		// Compares the resource id the icon was loaded from, so each row state is identified by
		// its ico_download_type drawable.
		return shadowOf(((ImageView) row.findViewById(R.id.ImvGameManagerItemDownloadIcon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void rowPausesAndResumesAHalfDownloadedGame() throws Exception {
		byte[] apk = serverFile(1);
		File part = new File(Installer.app().getFilesDir(), "apk/1.apk.tmp");
		part.getParentFile().mkdirs();
		// Half of the server's bytes in the .tmp file, together with a stored percent of 50, stand
		// for a download stopped midway.
		Files.write(part.toPath(), Arrays.copyOf(apk, apk.length / 2));
		// Added with state 4, the state the killed-run test waits for after its pause, so the row
		// opens paused.
		mDb.addDownloadGame(1, "Star Racer", "", "", 4, 1);
		mDb.updateGamePath(1, part.getPath());
		mDb.updateGamePercent(1, 50);

		GameManagerActivity m = openManager();
		View row = row(m, 0);
		assertEquals("Star Racer", Screens.text(row, R.id.TxvGameManagerItemDownloadTitle));
		assertEquals("50%", Screens.text(row, R.id.TxvGameManagerItemDownloadProgress));
		assertEquals(R.drawable.ico_download_type_pause, stateIcon(row));
		// The resumed download waits at its free-space check (Util's lock) while the test holds it.
		synchronized (Util.class) {
			Screens.press(m, KeyEvent.KEYCODE_ENTER);
			// The icon switches to downloading while the download thread is still held at the
			// lock.
			AppHarness.waitFor("the resumed download", () -> stateIcon(row) == R.drawable.ico_download_type_download);
			Screens.press(m, KeyEvent.KEYCODE_ENTER);
			// Waiting until no started service is queued ensures the pause has reached the service
			// before the lock is released, so the download sees the pause first.
			AppHarness.waitFor("the pause's delivery", () -> shadowOf(Installer.app()).peekNextStartedService() == null);
		}
		AppHarness.waitFor("the pause", () -> stateIcon(row) == R.drawable.ico_download_type_pause);
		// The part file still holds exactly half, so the paused download wrote nothing more.
		assertEquals(apk.length / 2, part.length());
		// With the lock free, the next Enter resumes, and the finished file must sit beside the
		// part as 1.apk with the server's full bytes.
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		String path = Installer.installerAsked();
		assertEquals(new File(part.getParent(), "1.apk").getPath(), path);
		assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
		AppHarness.waitFor("the downloaded row", () -> stateIcon(row) == R.drawable.ico_download_type_install);
		// A downloaded game's row shows the install text in place of a percentage.
		assertEquals(m.getString(R.string.install_apk), Screens.text(row, R.id.TxvGameManagerItemDownloadProgress));
	}

	@Test
	public void rowCancelsARunningDownloadAndItsIcon() throws Exception {
		mDb.addDownloadGame(1, "Star Racer", "", AppHarness.server().getBaseUrl() + "/img/icon/1.png", 4, 1);
		GameManagerActivity m = openManager();
		View row = row(m, 0);
		// The download and its icon wait at their free-space checks (Util's lock) while the test holds it.
		synchronized (Util.class) {
			Screens.press(m, KeyEvent.KEYCODE_ENTER);
			AppHarness.waitFor("the started download", () -> stateIcon(row) == R.drawable.ico_download_type_download);
			// Right moves to the row's second button, which cancels a download.
			Screens.press(m, KeyEvent.KEYCODE_DPAD_RIGHT);
			Screens.press(m, KeyEvent.KEYCODE_ENTER);
			AppHarness.waitFor("the cancel's delivery", () -> shadowOf(Installer.app()).peekNextStartedService() == null);
		}
		// Both must hold: the row's state is -1 and DownloadService has stopped itself, which
		// hostServices notices through isStoppedBySelf.
		AppHarness.waitFor("the cancel and the service's stop", () -> mDb.getGameState(1) == -1
				&& !AppHarness.running(DownloadService.class));
	}

	@Test
	public void rowPausesADownloadThatAKilledRunLeftRunning() {
		// State 2 with no service running is a download whose run was killed; Enter must turn it
		// into the paused state 4, and the service must then stop.
		mDb.addDownloadGame(2, "Cloud Bird", "", "", 2, 2);
		GameManagerActivity m = openManager();
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("the pause and the service's stop", () -> mDb.getGameState(2) == 4
				&& !AppHarness.running(DownloadService.class));
	}

	/** An earlier run downloaded the game and the installer installed it. */
	private void installed(long id, String name) throws Exception {
		// The apk is written directly to the files directory, and its package name is read back
		// from it, so the row and the fake install name the same package.
		File apk = new File(Installer.app().getFilesDir(), id + ".apk");
		Files.write(apk.toPath(), serverFile(id));
		String pkg = Installer.app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName;
		mDb.addDownloadedGame(id, name, pkg, "", 18, id);
		Installer.install(apk.getPath());
	}

	@Test
	public void rowsCancelDeleteAndHearOfUninstalls() throws Exception {
		installed(1, "Star Racer");
		mDb.addDownloadGame(2, "Cloud Bird", "", "", 4, 2);
		File downloaded = new File(Installer.app().getFilesDir(), "apk/5.apk");
		downloaded.getParentFile().mkdirs();
		Files.write(downloaded.toPath(), serverFile(5));
		mDb.addDownloadGame(5, "Bubble Pop", "", "", 8, 5);
		mDb.updateGamePath(5, downloaded.getPath());

		GameManagerActivity m = openManager();
		ListView list = (ListView) m.findViewById(R.id.LtvGameManagerList);
		// The rows come paused (game 2), downloaded (game 5), then installed (game 1), as the icon
		// checks below show.
		assertEquals(3, list.getCount());
		assertEquals(R.drawable.ico_download_type_pause, stateIcon(row(m, 0)));
		assertEquals(R.drawable.ico_download_type_install, stateIcon(row(m, 1)));
		assertEquals(R.drawable.ico_download_type_start_game, stateIcon(row(m, 2)));
		assertEquals(View.VISIBLE, row(m, 2).findViewById(R.id.GameManagerItemGameInfo).getVisibility());

		// Focus starts on the first row, so Right then Enter presses the paused game's cancel
		// button.
		Screens.press(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("the cancel", () -> list.getCount() == 2);
		assertEquals(-1, mDb.getGameState(2));
		// The toast names the cancelled game.
		assertEquals("[Cloud Bird: download cancelled]", Installer.toasts().toString());
		AppHarness.waitFor("the download service's stop", () -> !AppHarness.running(DownloadService.class));

		// The downloaded game is now first; its second button removes the row and deletes its apk.
		Screens.press(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("the deletion", () -> list.getCount() == 1);
		assertEquals(-1, mDb.getGameState(5));
		assertFalse(downloaded.exists());

		// The host's uninstaller, asked by the row's delete button, removes the last game.
		Installer.uninstall("com.example.tvgame.starracer");
		// After the uninstall the database row remains, with state 20, while the list drops it and
		// shows the empty-manager warning.
		assertEquals(20, mDb.getGameState(1));
		AppHarness.waitFor("the uninstalled row's removal", () -> list.getCount() == 0);
		assertEquals(m.getString(R.string.warning_manager_none), Screens.text(m, R.id.TxvWarningLayoutText));
		assertTrue(m.findViewById(R.id.GameManagerActivityWarningLayout).isShown());
	}

	@Test
	public void endKeyJumpsToTheLastRow() {
		for (int id = 1; id <= 12; id++) {
			mDb.addDownloadGame(id, "Game " + id, "", "", 4, id);
		}
		GameManagerActivity m = openManager();
		ListView list = (ListView) m.findViewById(R.id.LtvGameManagerList);
		ManagerTest.press(m, KeyEvent.KEYCODE_MOVE_END);
		// With twelve rows, the end key must select index 11, the last row.
		assertEquals(11, list.getSelectedItemPosition());
		// The selected view must be the last row itself, not just carry the right index.
		assertEquals(Screens.text(row(m, 11), R.id.TxvGameManagerItemDownloadTitle),
				Screens.text(list.getSelectedView(), R.id.TxvGameManagerItemDownloadTitle));
	}

	@Test
	public void enterOnARowLaunchesOnceAndAsksTheUninstallerOnce() throws Exception {
		installed(1, "Star Racer");
		GameManagerActivity m = openManager();
		ShadowApplication host = shadowOf(Installer.app());
		// One Enter must start exactly one activity, so the following assertNull fails if the
		// launch fires twice.
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		assertEquals("com.example.tvgame.starracer", host.getNextStartedActivity().getComponent().getPackageName());
		assertNull(host.getNextStartedActivity());
		Screens.press(m, KeyEvent.KEYCODE_DPAD_RIGHT);
		Screens.press(m, KeyEvent.KEYCODE_ENTER);
		// Deleting asks the system uninstaller through ACTION_DELETE with a package URI instead of
		// removing the game directly.
		Intent delete = host.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.tvgame.starracer", delete.getDataString());
		assertNull(host.getNextStartedActivity());
	}

	@Test
	public void myGamesShowsInstalledGamesStartsThemAndDropsThem() throws Exception {
		mHome.findViewById(R.id.RecommendItem01).performClick();
		MyGameActivity my = AppHarness.next(MyGameActivity.class);
		// With nothing installed, My games opens on the empty warning.
		assertEquals(my.getString(R.string.warning_manager_none), Screens.text(my, R.id.TxvWarningLayoutText));
		assertTrue(my.findViewById(R.id.MyGameActivityWarningLayout).isShown());

		installed(1, "Star Racer");
		installed(5, "Bubble Pop");
		// Pausing and resuming makes the screen reload its games, as coming back to it would.
		new Instrumentation().callActivityOnPause(my);
		new Instrumentation().callActivityOnResume(my);
		AppHarness.waitFor("the tiles", () -> my.findViewById(R.id.MyGamePageItem02) != null);
		assertFalse(my.findViewById(R.id.MyGameActivityWarningLayout).isShown());
		View first = my.findViewById(R.id.MyGamePageItem01);
		// The game installed later comes first.
		assertEquals("Bubble Pop", Screens.text(first, R.id.TxvBaseGameItemText));
		assertEquals("Star Racer", Screens.text(my.findViewById(R.id.MyGamePageItem02), R.id.TxvBaseGameItemText));
		first.findViewById(R.id.TxvBaseGameItemText).performClick();
		Intent launch = shadowOf(Installer.app()).getNextStartedActivity();
		assertEquals("com.example.tvgame.bubblepop", launch.getComponent().getPackageName());

		// Both games are uninstalled while the game runs.
		Installer.uninstall("com.example.tvgame.starracer");
		Installer.uninstall("com.example.tvgame.bubblepop");
		new Instrumentation().callActivityOnPause(my);
		new Instrumentation().callActivityOnResume(my);
		// Resuming after both uninstalls must clear the tiles and show the warning again.
		assertTrue(my.findViewById(R.id.MyGameActivityWarningLayout).isShown());
		assertNull(my.findViewById(R.id.MyGamePageItem01));
	}

	/** Installs games 1 to count and opens My games from Recommend tile 01. */
	private MyGameActivity myGames(int count) {
		// Each game gets a fake install under its own package and a downloaded row that also
		// receives its id as the last value.
		for (int id = 1; id <= count; id++) {
			ManagerTest.install("com.example.game" + id, 0);
			mDb.addDownloadedGame(id, "Game " + id, "com.example.game" + id, "", 18, id);
		}
		mHome.findViewById(R.id.RecommendItem01).performClick();
		return AppHarness.next(MyGameActivity.class);
	}

	@Test
	public void myGamesTurnsThroughThreePagesAndBack() {
		// Newest first, the upper row holds games 22-18, 12-8 and 2-1, five to a page.
		MyGameActivity my = myGames(22);
		// R1 turns forward and L1 back: two forward turns reach the third page, and two back turns
		// return to the first.
		int[] keys = { KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1 };
		Supplier<View> focus = () -> my.getWindow().getDecorView().findFocus();
		// The focused title expected on each page; it is checked before the next key, so a press
		// never lands halfway through a turn.
		String[] firsts = { "Game 22", "Game 12", "Game 2", "Game 12", "Game 22" };
		for (int page = 0; page < firsts.length; page++) {
			String first = firsts[page];
			// The focused view, not the pager's index, shows that focus followed the turn.
			AppHarness.waitFor(first + "'s page", () -> focus.get() instanceof TextView
					&& ((TextView) focus.get()).getText().toString().equals(first));
			if (page < keys.length) {
				Screens.press(my, keys[page]);
			}
		}
	}

	@Test
	public void myGamesRebuildsItsPagesOnALaterPage() {
		MyGameActivity my = myGames(22);
		ViewPager up = (ViewPager) my.findViewById(R.id.MyGameActivityViewPager01);
		for (int page = 1; page <= 2; page++) {
			// Each press waits for a focused tile first, so the pager has settled before it turns
			// again.
			AppHarness.waitFor("a focused game", () -> my.getWindow().getDecorView().findFocus() instanceof TextView);
			Screens.press(my, KeyEvent.KEYCODE_BUTTON_R1);
		}
		AppHarness.waitFor("the third page", () -> up.getCurrentItem() == 2);
		// Game 1, on the third page, is uninstalled while My games is away.
		Installer.uninstall("com.example.game1");
		new Instrumentation().callActivityOnPause(my);
		new Instrumentation().callActivityOnResume(my);
		// After the rebuild, the test waits for pages and then idles, so any delayed page change
		// has run before the pager is checked to be still on the third page.
		AppHarness.waitFor("the rebuilt third page", () -> up.getChildCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, up.getCurrentItem());
	}
}
