package com.xu.xutvgame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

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
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric draws no frames, so the focus frame's move is drawn here, a frame at a time.
		Field attachInfo = View.class.getDeclaredField("mAttachInfo");
		attachInfo.setAccessible(true);
		Object info = attachInfo.get(window);
		// Views draw their children at getDrawingTime, which reads this field, so it is set to the
		// current uptime before each draw to move the focus frame's animation forward.
		Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
		drawingTime.setAccessible(true);
		long end = SystemClock.uptimeMillis() + 500;
		// Each round draws over the same bitmap and then advances the looper by 16 ms, about 32
		// rounds for 500 ms; only the last frame stays in the saved image.
		while (SystemClock.uptimeMillis() < end) {
			drawingTime.setLong(info, SystemClock.uptimeMillis());
			window.draw(new Canvas(shot));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Home screen loaded from " + AppHarness.server().getBaseUrl() + ": target/home.png");
	}
}
