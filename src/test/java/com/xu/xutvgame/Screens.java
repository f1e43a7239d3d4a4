/*
 * Shared screen-test helpers. They read a TextView's text from an activity or a view, hand a key
 * straight to an activity, check the game names on pager tiles, open a game's detail screen, and
 * move to a home page by focusing footer buttons.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/** Test helper: texts on a screen, and the home pages behind the footer bar. */
final class Screens {

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A key pressed on the remote, handed to the activity. */
	static void press(Activity a, int keyCode) {
		// Unlike ManagerTest.press, this bypasses ViewRootImpl and does not idle the looper: the
		// activity's own key handling sees the key, but D-pad focus search is not run.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** The game names on a pager page's tiles, in order. */
	static void assertTiles(Activity a, String[] names, int... tiles) {
		// Names and tiles are paired by index, so names needs at least as many entries as tiles.
		for (int i = 0; i < tiles.length; i++) {
			assertEquals(names[i], text(a.findViewById(tiles[i]), R.id.TxvBaseGameItemText));
		}
	}

	/** Clicks a game's tile and waits for the game detail screen it opens to show that game. */
	static GameDetailActivity openDetail(View tile, String name) {
		tile.performClick();
		GameDetailActivity detail = AppHarness.next(GameDetailActivity.class);
		AppHarness.waitFor(name + "'s detail", () -> text(detail, R.id.TxvGameDetailActiviyGameName).equals(name));
		return detail;
	}

	/** Moves along the footer bar, from its first button, to a page's button and waits for its tile. */
	static void showPage(StartActivity home, int footerButton, int tile) {
		// Every call starts from the Recommend button, so the second request is a focus change
		// even when the target page was already showing.
		home.findViewById(R.id.BtnFooterBarRecommend).requestFocus();
		home.findViewById(footerButton).requestFocus();
		AppHarness.waitFor("the page with " + home.getResources().getResourceEntryName(tile),
				() -> home.findViewById(tile) != null);
	}
}
