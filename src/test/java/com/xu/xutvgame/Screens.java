package com.xu.xutvgame;

import android.app.Activity;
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

	/** Moves along the footer bar, from its first button, to a page's button and waits for its tile. */
	static void showPage(StartActivity home, int footerButton, int tile) {
		home.findViewById(R.id.BtnFooterBarRecommend).requestFocus();
		home.findViewById(footerButton).requestFocus();
		AppHarness.waitFor("the page with " + home.getResources().getResourceEntryName(tile),
				() -> home.findViewById(tile) != null);
	}
}
