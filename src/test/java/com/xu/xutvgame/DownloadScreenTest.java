/*
 * Drives game downloads end to end through the detail screen's button: each test opens a game from
 * the home tiles, presses Enter, waits on the download database and the screen's message, then
 * plays the package installer through Installer. The GameDBManager taken in openDetail is the
 * record the tests read after each step; the code shows state 8 displayed as install_apk and state
 * 18 as start_game. setUp resets the harness and sets a free-space figure before every test, and
 * the failure test lowers it to 0. Pausing and resuming the activity is how a test makes the
 * screen reread a changed state.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixvatra.api.Util;
import com.ixvatra.download.DownloadService;
import com.ixvatra.download.db.GameDBManager;
import com.ixvatra.install.InstallService;
import com.xu.xutvgame.dialog.UpdateDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads from the game detail button, the installer played by the test. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

	/**
	 * Set by openDetail, which every test calls before pressing, since press and message both act
	 * on this activity.
	 */
	private GameDetailActivity mDetail;
	private GameDBManager mDb;

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
		Installer.storage(10000);
	}

	/** Opens a recommended game's detail from the home screen and waits for its button. */
	private void openDetail(int tile, String name) {
		StartActivity home = AppHarness.startLoaded();
		home.findViewById(tile).performClick();
		mDetail = AppHarness.next(GameDetailActivity.class);
		// The button's focus shows that the detail request has answered and the screen is built,
		// so the name check comes only after it.
		AppHarness.waitFor(name, () -> mDetail.findViewById(R.id.BtnGameDetailActivityDownload).isFocused());
		assertEquals(name, Screens.text(mDetail, R.id.TxvGameDetailActiviyGameName));
		mDb = GameDBManager.getInstance(mDetail);
	}

	private void press() {
		// Enter on the focused download button; the tests show its effect follows the stored
		// state: start, pause, resume or launch.
		Screens.press(mDetail, KeyEvent.KEYCODE_ENTER);
	}

	private String message() {
		return Screens.text(mDetail, R.id.TxvGameDetailActivityMsg);
	}

	@Test
	public void apkGameDownloadsInstallsAndStarts() throws Exception {
		openDetail(R.id.RecommendItem04, "Star Racer");
		press();
		// The message turning to install_apk marks the finished download; game 1 is Star Racer's
		// ID in the database.
		AppHarness.waitFor("the download", () -> message().equals(mDetail.getString(R.string.install_apk)));
		assertEquals(8, mDb.getGameState(1));
		assertEquals(100, mDb.getGamePercent(1));
		assertEquals(100, ((ProgressBar) mDetail.findViewById(R.id.PrbGameDetailActivityProgressBar)).getProgress());
		File apk = new File(mDb.getGamePath(1));
		// The apk is saved in an apk folder under the game's ID.
		assertTrue(apk.getPath(), apk.getPath().endsWith("/apk/1.apk") && apk.isFile());
		assertEquals("com.example.tvgame.starracer", mDb.getGamePckName(1));
		assertEquals("[Downloading: Star Racer, Star Racer: download finished]", Installer.toasts().toString());
		// The icon path is filled in after the download itself, and DownloadService stops on its
		// own afterwards, so both are awaited before the file checks.
		AppHarness.waitFor("the icon and the service's stop", () -> mDb.getIconPath(1) != null
				&& !AppHarness.running(DownloadService.class));
		assertTrue(new File(mDb.getIconPath(1)).length() > 0);
		// The downloaded apk must not be writable by other users before it goes to the installer.
		assertFalse(othersMayWrite(apk.getPath()));

		// installerAsked gives the path the app handed to the installer; install then plays the
		// installation and returns the installed package's info.
		assertEquals(apk.getPath(), Installer.installerAsked());
		assertEquals(12, Installer.install(apk.getPath()).versionCode);
		assertEquals(18, mDb.getGameState(1));
		// Installing records state 18 and deletes the apk.
		assertFalse(apk.exists());
		// Pausing and resuming makes the activity reread the state, which is when the message
		// changes to start_game.
		new Instrumentation().callActivityOnPause(mDetail);
		new Instrumentation().callActivityOnResume(mDetail);
		assertEquals(mDetail.getString(R.string.start_game), message());
		press();
		// Pressing in state 18 starts the game's launcher activity, taken from the application's
		// queue of started activities.
		Intent launch = shadowOf(Installer.app()).getNextStartedActivity();
		assertEquals("com.example.tvgame.starracer", launch.getComponent().getPackageName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void dataGameUnpacksIntoItsCfgDirectoryAndInstalls() throws Exception {
		// External storage must read as mounted for the data to be unpacked under Android/obb.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Installer.appOnTop();
		openDetail(R.id.RecommendItem02, "Dungeon Quest");
		press();
		// State 16 is what game 3 reaches once unpacked; the install_apk message comes with it.
		AppHarness.waitFor("the unpacked game", () -> mDb.getGameState(3) == 16
				&& message().equals(mDetail.getString(R.string.install_apk)));
		File data = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.tvgame.dungeon");
		assertEquals(data.getPath(), mDb.getDataStoreDir(3));
		// An exact 4096-byte length shows level1.dat was unpacked whole.
		assertEquals(4096, new File(data, "data/level1.dat").length());
		assertTrue(new File(data, "data/readme.txt").isFile());
		String apk = Installer.installerAsked();
		// For a data game the apk comes out of the package into apk/3.apk in the app's external
		// files folder, and the database path points at it.
		assertEquals(new File(Installer.app().getExternalFilesDir(null), "apk/3.apk").getPath(), apk);
		assertEquals(apk, mDb.getGamePath(3));
		assertEquals("[Downloading: Dungeon Quest, Dungeon Quest: download finished, Dungeon Quest: unpacking, "
				+ "Dungeon Quest: unpacked]", Installer.toasts().toString());
		// The .opk lies beside the apk under the same name; its removal and both services' stop
		// come after the state change, hence this second wait.
		AppHarness.waitFor("the .opk's removal and the services' stop", () -> !new File(apk.replace(".apk", ".opk")).exists()
				&& !AppHarness.running(DownloadService.class) && !AppHarness.running(InstallService.class));
		assertFalse(othersMayWrite(apk));

		assertEquals("com.example.tvgame.dungeon", Installer.install(apk).packageName);
		assertEquals(18, mDb.getGameState(3));
		assertFalse(new File(apk).exists());
	}

	private static boolean othersMayWrite(String path) throws Exception {
		// Files.getPosixFilePermissions throws UnsupportedOperationException on a file system
		// without POSIX attributes, so this check needs such a host.
		return Files.getPosixFilePermissions(new File(path).toPath()).contains(PosixFilePermission.OTHERS_WRITE);
	}

	@Test
	public void cfgWithABlankResPathUnpacksIntoTheDefaultFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Installer.appOnTop();
		int size;
		// The server's cfg for game 3 is fetched once, only to learn its byte count.
		try (InputStream in = new URL(AppHarness.server().getBaseUrl() + "/api/store/cfg.php?gameid=3").openStream()) {
			size = in.readAllBytes().length;
		}
		// An earlier run left the whole cfg, whose res_path holds only spaces.
		File cfg = new File(Installer.app().getExternalFilesDir(null), "cfg/3.cfg.tmp");
		cfg.getParentFile().mkdirs();
		// The markup around the spaces is 15 + 17 = 32 characters, so the spaces make the file
		// exactly as long as the server's cfg; a 200-byte cfg, for example, gets 168 spaces.
		Files.writeString(cfg.toPath(), "<cfg><res_path>" + " ".repeat(size - 32) + "</res_path></cfg>");
		GameDBManager db = GameDBManager.getInstance(Installer.app());
		// The game is registered and given the leftover cfg path before the screen opens, so that
		// record exists when the button is pressed.
		db.addDownloadGame(3, "Dungeon Quest", "", "", 4, 1);
		db.updateCfgPath(3, cfg.getPath());
		openDetail(R.id.RecommendItem02, "Dungeon Quest");
		press();
		AppHarness.waitFor("the unpacked game", () -> mDb.getGameState(3) == 16);
		// A res_path of only spaces leads to Util's default data package folder.
		assertEquals(Util.getDownloadDataPackageDir(Installer.app()), mDb.getDataStoreDir(3));
		db.closeDB();
	}

	private int downloadIcon() {
		ImageView icon = (ImageView) mDetail.findViewById(R.id.ImvGameDetailActivityDownloadIcon);
		// getCreatedFromResId gives the resource the drawable was made from, so the icons compare
		// as resource IDs.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void buttonPausesARunningDownloadAndResumesIt() {
		openDetail(R.id.RecommendItem04, "Star Racer");
		// The server's files are too small to pause in flight: the started download waits at its
		// free-space check (Util's lock) while the test holds it.
		synchronized (Util.class) {
			press();
			// State 2 with the download icon marks the started download, which then stays blocked
			// on the held lock.
			AppHarness.waitFor("the start", () -> mDb.getGameState(1) == 2 && downloadIcon() == R.drawable.ico_download_type_download);
			press();
			// Waits until no started service intent is pending, which the test takes as the pause
			// press having been taken up while the download is still blocked.
			AppHarness.waitFor("the pause's delivery", () -> shadowOf(Installer.app()).peekNextStartedService() == null);
		}
		AppHarness.waitFor("the pause", () -> downloadIcon() == R.drawable.ico_download_type_pause);
		// Once the lock is released the download meets the pause: state 4, the pause icon and a 0%
		// message.
		assertEquals(4, mDb.getGameState(1));
		assertEquals("0%", message());
		assertEquals("[Downloading: Star Racer, Star Racer: download paused]", Installer.toasts().toString());
		// The third press resumes, and the download runs on to the installer.
		press();
		AppHarness.waitFor("the download", () -> message().equals(mDetail.getString(R.string.install_apk)));
		assertEquals(mDb.getGamePath(1), Installer.installerAsked());
	}

	@Test
	public void olderInstalledVersionUpdates() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.example.tvgame.starracer";
		old.versionCode = 11;
		// Version 11 is put into the shadow package manager, one below the downloadable apk's 12,
		// and the database records the game as installed with state 18.
		shadowOf(Installer.app().getPackageManager()).installPackage(old);
		GameDBManager db = GameDBManager.getInstance(Installer.app());
		db.addDownloadedGame(1, "Star Racer", old.packageName, "", 18, 1);
		openDetail(R.id.RecommendItem04, "Star Racer");
		// An installed version below the download's makes the button read update instead of
		// start_game.
		assertEquals(mDetail.getString(R.string.update), message());
		press();
		// The press downloads again up to state 8; installing that apk gives version 12, and after
		// a resume the button shows start_game.
		AppHarness.waitFor("the new version", () -> mDb.getGameState(1) == 8);
		assertEquals(12, Installer.install(Installer.installerAsked()).versionCode);
		new Instrumentation().callActivityOnPause(mDetail);
		new Instrumentation().callActivityOnResume(mDetail);
		assertEquals(mDetail.getString(R.string.start_game), message());
		db.closeDB();
	}

	@Test
	public void withoutNetworkOrSpaceTheDownloadFails() {
		openDetail(R.id.RecommendItem04, "Star Racer");
		// The active network is saved and then set to null; the press checks it itself, so only
		// the warning toast appears and no service is started.
		ConnectivityManager cm = (ConnectivityManager) Installer.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		press();
		assertEquals("[" + mDetail.getString(R.string.warning_net_error) + "]", Installer.toasts().toString());
		assertNull(shadowOf(Installer.app()).getNextStartedService());

		// With the network back but free space at 0, the download service starts and fails its
		// space check: state 5, the error icon and download_file_error.
		shadowOf(cm).setActiveNetworkInfo(network);
		Installer.storage(0);
		press();
		AppHarness.waitFor("the failure", () -> message().equals(mDetail.getString(R.string.download_file_error)));
		assertEquals(5, mDb.getGameState(1));
		assertEquals(R.drawable.ico_download_type_error, downloadIcon());
		// Index 2 because the net-error toast and the Downloading toast come first.
		assertEquals("Star Racer: download failed, not enough space", Installer.toasts().get(2));
		AppHarness.waitFor("the service's stop", () -> !AppHarness.running(DownloadService.class));
	}

	@Test
	public void updateDialogDownloadsTheNewAppForTheInstaller() {
		AppHarness.startLoaded();
		// The update dialog comes from the start-up version check; its update image starts the
		// app's own download.
		AppHarness.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.ImvUpdateDialogUpdate).performClick();
		GameDBManager db = GameDBManager.getInstance(Installer.app());
		// The app's own apk is stored under game ID -2, and state 8 marks it as downloaded and
		// handed to the installer.
		AppHarness.waitFor("the app's download", () -> db.getGameState(-2) == 8);
		String apk = Installer.installerAsked();
		assertTrue(apk, apk.endsWith("/apk/-2.apk"));
		// getPackageArchiveInfo reads the downloaded archive itself, which shows it is the app's
		// own package in version 2.
		PackageInfo update = Installer.app().getPackageManager().getPackageArchiveInfo(apk, 0);
		assertEquals("com.xu.xutvgame", update.packageName);
		assertEquals(2, update.versionCode);
		db.closeDB();
	}
}
