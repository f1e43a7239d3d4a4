/*
 * Opens the second collection tile from the home screen's collection page and checks the screen's
 * background, game tiles and detail. It then checks the warning shown when the list request fails
 * at the server and when no connection can be made.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/** Opens the second Collection tile (collection 2, "Family Fun") from the home screen. */
	static CollectionActivity openFamilyFun(StartActivity home) {
		// The tile is clicked only after the collection page holding it is shown.
		Screens.showPage(home, R.id.BtnFooterBarCollection, R.id.CollectionItem02);
		home.findViewById(R.id.CollectionItem02).performClick();
		return AppHarness.next(CollectionActivity.class);
	}

	@Test
	public void collectionTileListsItsGamesOverItsBackground() {
		CollectionActivity a = openFamilyFun(AppHarness.startLoaded());
		ImageView background = (ImageView) a.findViewById(R.id.CollectionActivityMain);
		AppHarness.waitFor("the background", () -> background.getDrawable() != null);
		// A width of 160 checks the decoded image itself, not just that some drawable was set.
		assertEquals(160, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
		Screens.assertTiles(a, new String[] { "Bubble Pop", "农场消消乐", "欢乐麻将", "中国象棋" }, R.id.CollectionPageItem01,
				R.id.CollectionPageItem02, R.id.CollectionPageItem03, R.id.CollectionPageItem04);
		// Four games leave the fifth tile GONE.
		assertEquals(View.GONE, a.findViewById(R.id.CollectionPageItem05).getVisibility());

		Screens.openDetail(a.findViewById(R.id.CollectionPageItem03).findViewById(R.id.TxvBaseGameItemText), "欢乐麻将");
	}

	@Test
	public void failedRequestWarns() throws Exception {
		StartActivity home = AppHarness.startLoaded();
		// The list request's path is put in the server's failing set while connections still
		// succeed; clearing it in finally keeps it from affecting later steps and tests.
		AppHarness.server().failing.add("/api/xiaou/coll_gamelist.php");
		try {
			CollectionActivity a = openFamilyFun(home);
			AppHarness.waitFor("the server's error", () -> a.findViewById(R.id.CollectionActivityWarningLayout).isShown());
			assertEquals(a.getString(R.string.warning_net_error), Screens.text(a, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().failing.clear();
		}
		// The same warning must appear when the server is down and no connection can be made at
		// all.
		AppHarness.server().stop();
		try {
			CollectionActivity a = openFamilyFun(home);
			AppHarness.waitFor("the net error", () -> a.findViewById(R.id.CollectionActivityWarningLayout).isShown());
			assertEquals(a.getString(R.string.warning_net_error), Screens.text(a, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().start();
		}
	}
}
