package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixvatra.SearchGameList;
import com.ixvatra.api.GameInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
		// The slot does not exist until the results pager has built its first page, hence the
		// null.
		return slot == null ? null : Screens.text(slot, R.id.TxvBaseGameItemText);
	}

	@Test
	public void searchActionAndIconListTheMatchingGames() {
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		input.setText("bubble pop");
		// onEditorAction stands in for the keyboard's search key.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor("Bubble Pop", () -> "Bubble Pop".equals(firstResult(a)));
		// Only one game matches, so the second slot stays hidden.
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
		// Nothing should arrive for blank input, so a second of real time passes before the test
		// checks that no warning shows and the upper pager has no adapter.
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
	public void aFailedSearchWarnsAndIsSentAgain() {
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		// The server answers a path in failing with ret 1; finally clears the set so that the
		// retry below and later tests get normal answers, even when an assertion throws.
		AppHarness.server().failing.add("/api/client/search_tv.php");
		try {
			input.setText("bubble pop");
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			AppHarness.waitFor("the net error", a.findViewById(R.id.SearchActivityWarningLayout)::isShown);
			assertEquals(a.getString(R.string.warning_net_error), Screens.text(a, R.id.TxvWarningLayoutText));
		} finally {
			AppHarness.server().failing.clear();
		}
		// The same text is sent again, now answered normally, and its results must show.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.waitFor("Bubble Pop", () -> "Bubble Pop".equals(firstResult(a)));
	}

	@Test
	public void oneSearchListHoldsOnlyItsLastAnswer() {
		SearchActivity a = openSearch();
		// Two searches run in turn on one SearchGameList, each with a fresh listener; the second
		// answer must hold only the one ninja match, with nothing left from the bubble search.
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

	@Test
	public void newResultsTurnFromTheirFirstPage() throws Exception {
		// Each game twice, the copy named "<name> II": 20 names with an "e", 16 with "ii".
		File twice = File.createTempFile("catalogue", ".txt");
		List<String> lines = new ArrayList<>(Files.readAllLines(AppHarness.CATALOGUE.toPath()));
		for (String l : Files.readAllLines(AppHarness.CATALOGUE.toPath())) {
			// A limit of -1 keeps trailing empty fields, so each copy has as many fields as its
			// original.
			String[] f = l.split("\t", -1);
			if (f[0].equals("game")) {
				// Each copy's id is the original's plus 100, so id 3 gets a copy with id 103.
				f[1] = String.valueOf(Integer.parseInt(f[1]) + 100);
				f[2] = f[2] + " II";
				lines.add(String.join("\t", f));
			}
		}
		Files.write(twice.toPath(), lines);
		// load replaces the server's catalogue with the doubled file.
		AppHarness.server().load(twice);
		SearchActivity a = openSearch();
		EditText input = (EditText) a.findViewById(R.id.EdtSearchActivityInput);
		ViewPager lower = (ViewPager) a.findViewById(R.id.SearchActivityViewPager02);
		for (String text : new String[] { "e", "ii" }) {
			// The adapter from before each search is kept, so the wait ends only on the new
			// adapter, not on the previous text's two pages.
			PagerAdapter before = lower.getAdapter();
			input.setText(text);
			input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			AppHarness.waitFor("two lower pages for " + text, () -> lower.getAdapter() != before
					&& lower.getAdapter().getCount() == 2 && lower.getChildCount() == 2);
			// The new results must open on page 0, even though the previous round left the pager
			// on page 1.
			assertEquals(0, lower.getCurrentItem());
			// R1 turns the lower row while no row has been entered with the D-pad.
			Screens.press(a, KeyEvent.KEYCODE_BUTTON_R1);
			assertEquals(1, lower.getCurrentItem());
		}
	}
}
