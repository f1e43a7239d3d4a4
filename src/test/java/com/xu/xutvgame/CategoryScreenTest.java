/*
 * Drives the category screen from home-screen tiles against the harness's store server. One case
 * checks the casual tile's game list, the info panel that follows focus, and opening a detail. The
 * other reloads the server with a filtered catalogue and then stops it, to see the empty-list and
 * network-error warnings and the load dialog's dismissal.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import com.xu.xutvgame.dialog.LoadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryScreenTest {

	@Before
	public void setUp() throws Exception {
		// Every case starts from the default catalogue and freshly built singletons.
		AppHarness.reset();
	}

	@Test
	public void casualTileListsQipaiThenXiuxianAndOpensAGame() {
		StartActivity home = AppHarness.startLoaded();
		home.findViewById(R.id.CategoryItem01).performClick();
		CategoryActivity a = AppHarness.next(CategoryActivity.class);
		// The panel is read only after it turns visible, so the following assertions see loaded
		// text.
		AppHarness.waitFor("the first game's info",
				() -> a.findViewById(R.id.CategoryActivityGameInfo).getVisibility() == View.VISIBLE);
		assertEquals("欢乐麻将", Screens.text(a, R.id.TxvCategoryActiviyGameName));
		// The count is compared with its leading space, exactly as the view shows it.
		assertEquals(" 12050", Screens.text(a, R.id.TxvCategoryActivityDownloadCount));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ImvCategoryActivitySupportDevHandler).getVisibility());
		Screens.assertTiles(a, new String[] { "欢乐麻将", "中国象棋", "农场消消乐", "Bubble Pop" }, R.id.CategoryUpPageItem01,
				R.id.CategoryUpPageItem02, R.id.CategoryUpPageItem03, R.id.CategoryUpPageItem04);
		// With four games, the fifth tile is GONE.
		assertEquals(View.GONE, a.findViewById(R.id.CategoryUpPageItem05).getVisibility());
		// Focusing the third tile's text must move the info panel to that game without a click.
		a.findViewById(R.id.CategoryUpPageItem03).findViewById(R.id.TxvBaseGameItemText).requestFocus();
		assertEquals("农场消消乐", Screens.text(a, R.id.TxvCategoryActiviyGameName));
		// The lower pager must hold no pages when the category has only four games.
		assertEquals(0, ((ViewPager) a.findViewById(R.id.CategoryActivityViewPager02)).getAdapter().getCount());

		Screens.openDetail(a.findViewById(R.id.CategoryUpPageItem04).findViewById(R.id.TxvBaseGameItemText), "Bubble Pop");
	}

	@Test
	public void emptyAndFailedCategoriesWarnAndCasualShowsItsOtherHalf() throws Exception {
		File noRemoteNorQipai = File.createTempFile("catalogue", ".txt");
		// Dropping every line with a tab-delimited remote or qipai field leaves the second tile's
		// category empty and the casual tile with only its xiuxian games.
		List<String> lines = Files.readAllLines(AppHarness.CATALOGUE.toPath()).stream()
				.filter(l -> !l.contains("\tremote\t") && !l.contains("\tqipai\t")).collect(Collectors.toList());
		Files.write(noRemoteNorQipai.toPath(), lines);
		AppHarness.server().load(noRemoteNorQipai);
		StartActivity home = AppHarness.startLoaded();
		home.findViewById(R.id.CategoryItem02).performClick();
		CategoryActivity empty = AppHarness.next(CategoryActivity.class);
		AppHarness.waitFor("no games", () -> empty.findViewById(R.id.CategoryActivityWarningLayout).isShown());
		assertEquals(empty.getString(R.string.warning_no_game), Screens.text(empty, R.id.TxvWarningLayoutText));
		// The load dialog must be closed once the empty warning shows.
		assertFalse(loadDialogShowing());

		// With no qipai games, the casual tile shows its xiuxian games alone.
		home.findViewById(R.id.CategoryItem01).performClick();
		CategoryActivity casual = AppHarness.next(CategoryActivity.class);
		AppHarness.waitFor("the xiuxian games", () -> casual.findViewById(R.id.CategoryUpPageItem02) != null);
		Screens.assertTiles(casual, new String[] { "农场消消乐", "Bubble Pop" }, R.id.CategoryUpPageItem01, R.id.CategoryUpPageItem02);
		assertFalse(loadDialogShowing());

		// With the server stopped, the request cannot connect; the finally restarts the server so
		// later tests find it running.
		AppHarness.server().stop();
		try {
			home.findViewById(R.id.CategoryItem07).performClick();
			CategoryActivity failed = AppHarness.next(CategoryActivity.class);
			AppHarness.waitFor("the net error", () -> failed.findViewById(R.id.CategoryActivityWarningLayout).isShown());
			assertEquals(failed.getString(R.string.warning_net_error), Screens.text(failed, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().start();
		}
	}

	/** The home screen's update dialog may open after a category's load dialog, so each is looked at. */
	private static boolean loadDialogShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof LoadDialog && d.isShowing());
	}
}
