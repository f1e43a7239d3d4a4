/*
 * Checks that StartActivity, started by AppHarness.start, first shows its loading view with text
 * beginning "Loading… " and already holds the footer bar with its Manager button.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherIntentOpensStartScreen() throws Exception {
		AppHarness.reset();
		StartActivity activity = AppHarness.start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.StartActivityLoadingView).getVisibility());
		TextView text = (TextView) activity.findViewById(R.id.TxvLadingViewText);
		assertTrue(text.getText().toString().startsWith("Loading… "));
		assertNotNull(activity.findViewById(R.id.StartActivityFooterBar).findViewById(R.id.BtnFooterBarManager));
	}
}
