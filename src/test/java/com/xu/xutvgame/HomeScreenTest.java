package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	@Test
	public void homeLoadsTheServersGames() {
		StartActivity activity = AppHarness.startLoaded();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.StartActivityLoadingView).getVisibility());
	}
}
