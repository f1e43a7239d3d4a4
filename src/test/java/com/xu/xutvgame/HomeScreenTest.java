/*
 * Tests the home screen: the tiles and pages built from the server's catalogue, the pager's
 * shoulder-button and footer navigation, the update and quit dialogs, and the start's net-error
 * screen with its key retry. answer and callbacks wrap a request class in an OnResponseListener
 * and wait until it has called back, which lets the last tests run the network classes directly
 * against AppHarness.server(), including with paths on its failing list. Every test starts from
 * AppHarness.reset, and tests that make paths fail clear the list in finally.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.ixvatra.ApkUpdate;
import com.ixvatra.Category;
import com.ixvatra.GameGuide;
import com.ixvatra.GameList;
import com.ixvatra.GameStartup;
import com.ixvatra.OnResponseListener;
import com.ixvatra.Startup;
import com.ixvatra.UserInfoInNetwork;
import com.ixvatra.api.ApkVersionInfo;
import com.ixvatra.api.CategoryInfo;
import com.ixvatra.api.GameGuideInfo;
import com.ixvatra.api.GameInfo;
import com.ixvatra.api.UserInfo;
import com.xu.xutvgame.dialog.QuitDialog;
import com.xu.xutvgame.dialog.UpdateDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/**
	 * Clicks a tile and returns the intent it started, taken from the application's queue of
	 * started activities; null if the click started none.
	 */
	static Intent clicked(StartActivity activity, int tile) {
		activity.findViewById(tile).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homeShowsTheServersGamesAndCollections() {
		StartActivity activity = AppHarness.startLoaded();
		// The most downloaded hot game, then the recent games and the collections in server order.
		assertEquals(3, clicked(activity, R.id.RecommendItem02).getLongExtra("game_id", -1));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.StartActivityViewPager);
		// The page is set on the pager directly, and its tiles are awaited because they exist only
		// after the page change.
		pager.setCurrentItem(2);
		AppHarness.waitFor("the latest page", () -> activity.findViewById(R.id.LatestItem01) != null);
		TextView latest = (TextView) activity.findViewById(R.id.LatestItem01).findViewById(R.id.TxvBaseTextItemText);
		assertEquals("Football Night", latest.getText().toString());
		pager.setCurrentItem(3);
		AppHarness.waitFor("the collection page", () -> activity.findViewById(R.id.CollectionItem02) != null);
		Intent collection = clicked(activity, R.id.CollectionItem02);
		assertEquals(CollectionActivity.class.getName(), collection.getComponent().getClassName());
		// A collection tile opens CollectionActivity with the collection's ID in the ID extra.
		assertEquals(2, collection.getLongExtra("ID", -1));
	}

	@Test
	public void shoulderButtonsAndFooterTurnThePages() {
		StartActivity activity = AppHarness.startLoaded();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.StartActivityViewPager);
		// R1 from page 0 goes to 1; two L1 presses go from 1 to 0 and then wrap to the last page,
		// 4.
		Screens.press(activity, KeyEvent.KEYCODE_BUTTON_R1);
		assertEquals(1, pager.getCurrentItem());
		Screens.press(activity, KeyEvent.KEYCODE_BUTTON_L1);
		Screens.press(activity, KeyEvent.KEYCODE_BUTTON_L1);
		assertEquals(4, pager.getCurrentItem());
		// Footer buttons of pages not shown are not focusable, so the Latest button is made
		// focusable before it takes focus; focusing it turns the pager to page 2.
		activity.findViewById(R.id.BtnFooterBarLatest).setFocusable(true);
		activity.findViewById(R.id.BtnFooterBarLatest).requestFocus();
		AppHarness.waitFor("the footer", () -> true);
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void aShoulderButtonAfterTheShownPagesFooterButtonEntersTheNewPage() {
		StartActivity activity = AppHarness.startLoaded();
		View tile = activity.findViewById(R.id.RecommendItem01);
		AppHarness.waitFor("the first tile's focus", tile::hasFocus);
		// Focus goes to the footer button and back to the tile, so R1 is pressed just after the
		// shown page's footer button had focus.
		activity.findViewById(R.id.BtnFooterBarRecommend).requestFocus();
		tile.requestFocus();
		Screens.press(activity, KeyEvent.KEYCODE_BUTTON_R1);
		// The new category page puts its focus on CategoryItem07.
		AppHarness.waitFor("the category page's focus", () -> activity.findViewById(R.id.CategoryItem07).hasFocus());
		// The footer bar is rebuilt for the new page: only its button stays focusable.
		assertFalse(activity.findViewById(R.id.BtnFooterBarRecommend).isFocusable());
		assertTrue(activity.findViewById(R.id.BtnFooterBarCategory).isFocusable());
	}

	@Test
	public void updateDialogOnlyForANewerVersion() throws Exception {
		AppHarness.startLoaded();
		AppHarness.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		AppHarness.reset();
		ShadowDialog.reset();
		// A copy of the catalogue has the app line's version lowered from 2 to 1 and is loaded
		// into the server; the harness and dialogs are reset first so the earlier dialog does not
		// count.
		File older = File.createTempFile("catalogue", ".txt");
		String catalogue = new String(Files.readAllBytes(AppHarness.CATALOGUE.toPath()), StandardCharsets.UTF_8);
		Files.write(older.toPath(), catalogue.replace("app\txygame_tv\t2\t", "app\txygame_tv\t1\t").getBytes(StandardCharsets.UTF_8));
		AppHarness.server().load(older);
		AppHarness.startLoaded();
		// A PageManager log marks the version check as done, so a missing dialog then means none
		// was made.
		AppHarness.waitFor("the version check", () -> ShadowLog.getLogsForTag("PageManager").size() > 0);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutNetworkTheStartSaysSoAndAKeyRetries() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The saved network is set to null before the start, so loading stops at the net-error
		// text; putting it back and pressing Enter loads the main view.
		shadowOf(cm).setActiveNetworkInfo(null);
		StartActivity activity = AppHarness.start();
		TextView text = (TextView) activity.findViewById(R.id.TxvLadingViewText);
		assertEquals(activity.getString(R.string.loading_net_error), text.getText().toString());
		shadowOf(cm).setActiveNetworkInfo(network);
		Screens.press(activity, KeyEvent.KEYCODE_ENTER);
		AppHarness.waitFor("the home screen", () -> activity.findViewById(R.id.StartActivityMainView).isShown());
	}

	@Test
	public void serverErrorsAtTheStartSayNetErrorAndAKeyRetries() throws Exception {
		// Each start-up request fails in turn: device registration, the game list and the
		// collections. Any of them gives the net error, and once the list is cleared Enter must
		// load the full home with the game 3 tile.
		for (String path : new String[] { "/api/client/register_device.php", "/api/games/gamelist_tv.php",
				"/api/xiaou/collection.php" }) {
			AppHarness.reset();
			AppHarness.server().failing.add(path);
			try {
				StartActivity activity = AppHarness.start();
				TextView text = (TextView) activity.findViewById(R.id.TxvLadingViewText);
				AppHarness.waitFor("the net error for " + path,
						() -> activity.getString(R.string.loading_net_error).equals(text.getText().toString()));
				AppHarness.server().failing.clear();
				Screens.press(activity, KeyEvent.KEYCODE_ENTER);
				AppHarness.waitFor("the home screen", () -> activity.findViewById(R.id.StartActivityMainView).isShown());
				assertEquals(3, clicked(activity, R.id.RecommendItem02).getLongExtra("game_id", -1));
			} finally {
				AppHarness.server().failing.clear();
			}
		}
	}

	@Test
	public void backAfterLoadingAsksBeforeQuitting() {
		StartActivity activity = AppHarness.startLoaded();
		activity.onBackPressed();
		Dialog quit = ShadowDialog.getLatestDialog();
		assertTrue(quit instanceof QuitDialog && quit.isShowing());
		quit.findViewById(R.id.ImvQuitDialogCancel).performClick();
		// Cancel only closes the dialog; a second back and quit finishes the activity.
		assertFalse(quit.isShowing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.ImvQuitDialogQuit).performClick();
		assertTrue(activity.isFinishing());
	}

	static <T> T answer(java.util.function.Consumer<OnResponseListener<T>> request) {
		// An AtomicReference carries the result out of the callback, since the lambda can only
		// capture effectively final variables.
		AtomicReference<T> result = new AtomicReference<T>();
		request.accept(new OnResponseListener<T>() {
			@Override
			public void onComplete(T t) {
				result.set(t);
			}

			@Override
			public void onError(int code, VolleyError error) {
				// An error throws instead of giving a result; a null completion would leave
				// waitFor waiting, since null counts as no answer yet.
				throw new AssertionError("error " + code);
			}
		});
		AppHarness.waitFor("the answer", () -> result.get() != null);
		return result.get();
	}

	/** The callbacks a request gives, once it has given one. */
	static <T> List<String> callbacks(java.util.function.Consumer<OnResponseListener<T>> request) {
		List<String> calls = new ArrayList<String>();
		request.accept(new OnResponseListener<T>() {
			@Override
			public void onComplete(T t) {
				calls.add("complete " + t);
			}

			@Override
			public void onError(int code, VolleyError error) {
				calls.add("error " + code);
			}
		});
		// Returns after the first callback; the same list is handed back, so a callback arriving
		// later would still be added to it.
		AppHarness.waitFor("the answer", () -> !calls.isEmpty());
		return calls;
	}

	@Test
	public void failedAnswersGiveOnlyTheError() {
		StartActivity activity = AppHarness.startLoaded();
		AppHarness.server().failing.addAll(Arrays.asList("/api/xiaou/category.php", "/api/games/gameguide.php",
				"/api/xiaou/version_info.php"));
		try {
			// Each request must give only error 1 when its path fails, with no completion before
			// it.
			assertEquals(Arrays.asList("error 1"), HomeScreenTest.<List<CategoryInfo>>callbacks(l -> {
				Category c = new Category(activity);
				c.setOnResponseListener(l);
				c.startGetCategory();
			}));
			assertEquals(Arrays.asList("error 1"), HomeScreenTest.<List<GameGuideInfo>>callbacks(l -> {
				GameGuide g = new GameGuide(activity);
				g.setOnResponseListener(l);
				g.startGetGameGuide(3);
			}));
			assertEquals(Arrays.asList("error 1"), HomeScreenTest.<ApkVersionInfo>callbacks(l -> {
				ApkUpdate u = new ApkUpdate(activity);
				u.setOnResponseListener(l);
				u.startCheckApkUpdate();
			}));
		} finally {
			AppHarness.server().failing.clear();
		}
	}

	@Test
	public void theRequestsTheScreensDontMakeGetTheirAnswers() {
		StartActivity activity = AppHarness.startLoaded();
		List<CategoryInfo> categories = answer(l -> {
			Category c = new Category(activity);
			c.setOnResponseListener(l);
			c.startGetCategory();
		});
		assertEquals("big", categories.get(0).getArg());
		List<GameGuideInfo> guides = answer(l -> {
			GameGuide g = new GameGuide(activity);
			g.setOnResponseListener(l);
			g.startGetGameGuide(3);
		});
		assertEquals(2, guides.size());
		// The same GameList asks for the hot list twice after setDownloadInfo(1, 2); only the
		// second answer is checked, and it must hold four distinct game IDs.
		GameList hot = new GameList(activity);
		hot.setDownloadInfo(1, 2);
		HomeScreenTest.<List<GameInfo>>answer(l -> {
			hot.setOnResponseListener(l);
			hot.startGetGameList("hot");
		});
		List<GameInfo> pages = answer(l -> {
			hot.setOnResponseListener(l);
			hot.startGetGameList("hot");
		});
		assertEquals(4, pages.stream().mapToLong(GameInfo::getGameID).distinct().count());
		// Startup and GameStartup give no callback, so their server answers are read from their
		// log tags, each of which needs a message containing "ok".
		new Startup(activity).InformStartup("tv");
		new GameStartup(activity).InformGameStartup("tv", 3);
		AppHarness.waitFor("both reports", () -> ShadowLog.getLogsForTag("Startup").stream().anyMatch(l -> l.msg.contains("\"ok\""))
				&& ShadowLog.getLogsForTag("GameStartup").stream().anyMatch(l -> l.msg.contains("\"ok\"")));
		UserInfo user = answer(l -> {
			UserInfoInNetwork u = UserInfoInNetwork.getInstance(activity);
			u.setOnResponseListener(l);
			u.startGetUserInfo(100001);
		});
		// The expected sex follows the user ID's parity: 100001 % 2 is 1.
		assertEquals(100001 % 2, user.getSex());
	}
}
