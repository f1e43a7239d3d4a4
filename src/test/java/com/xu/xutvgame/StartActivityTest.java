package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void launcherIntentOpensStartScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.xu.xutvgame");
		StartActivity activity = (StartActivity) Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.StartActivityLoadingView).getVisibility());
		TextView text = (TextView) activity.findViewById(R.id.TxvLadingViewText);
		assertEquals("Loading… 0%", text.getText().toString());
		assertNotNull(activity.findViewById(R.id.StartActivityFooterBar).findViewById(R.id.BtnFooterBarManager));
	}
}
