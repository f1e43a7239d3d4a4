package com.xu.xutvgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the replacement server, then StartActivity through the launcher
 * intent until the home screen has loaded from it, drawn to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHarness.reset();
		View window = AppHarness.startLoaded().getWindow().getDecorView();
		long settled = System.currentTimeMillis() + 500;
		AppHarness.waitFor("the focus frame", () -> System.currentTimeMillis() > settled);
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen loaded from " + AppHarness.server().getBaseUrl() + ": target/home.png");
	}
}
