package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvatra.SearchGameList;
import com.ixvatra.api.GameInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	static SearchActivity openSearch() {
		AppHarness.startLoaded().findViewById(R.id.ImvRecommendSearch).performClick();
		return AppHarness.next(SearchActivity.class);
	}

	static String firstResult(SearchActivity a) {
		View slot = a.findViewById(R.id.CategoryUpPageItem01);
		return slot == null ? null : Screens.text(slot, R.id.TxvBaseGameItemText);
	}

	@Test
	public void searchActionAndIconListTheMatchingGames() {
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		input.setText("bubble pop");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor("Bubble Pop", () -> "Bubble Pop".equals(firstResult(a)));
		assertEquals(View.GONE, a.findViewById(R.id.CategoryUpPageItem02).getVisibility());

		input.setText("象棋");
		a.findViewById(R.id.ImvSearchActivitySearchIcon).performClick();
		AppHarness.waitFor("中国象棋", () -> "中国象棋".equals(firstResult(a)));
		assertEquals(View.GONE, a.findViewById(R.id.CategoryUpPageItem02).getVisibility());
	}

	@Test
	public void blankInputSendsNothingAndNoMatchWarns() {
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		View warning = a.findViewById(R.id.SearchActivityWarningLayout);
		input.setText("   ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		long later = System.currentTimeMillis() + 1000;
		AppHarness.waitFor("a second", () -> System.currentTimeMillis() > later);
		assertFalse(warning.isShown());
		assertNull(((ViewPager) a.findViewById(R.id.SearchActivityViewPager01)).getAdapter());

		input.setText("zzz");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor("no match", warning::isShown);
		assertEquals(a.getString(R.string.search_no_game), Screens.text(a, R.id.TxvWarningLayoutText));
	}

	@Test
	public void failedSearchWarnsAndEachSearchListsOnlyItsGames() {
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		AppHarness.server().failing.add("/api/client/search_tv.php");
		try {
			input.setText("bubble pop");
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			AppHarness.waitFor("the net error", a.findViewById(R.id.SearchActivityWarningLayout)::isShown);
			assertEquals(a.getString(R.string.warning_net_error), Screens.text(a, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().failing.clear();
		}

		SearchGameList search = new SearchGameList(a);
		HomeScreenTest.<List<GameInfo>>answer(l -> {
			search.setOnResponseListener(l);
			search.startSearch("bubble");
		});
		List<GameInfo> ninja = HomeScreenTest.answer(l -> {
			search.setOnResponseListener(l);
			search.startSearch("ninja");
		});
		assertEquals(1, ninja.size());
		assertEquals("Ninja Run", ninja.get(0).getGameName());
	}
}
