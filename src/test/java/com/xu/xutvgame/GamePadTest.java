/*
 * Drives the home screen's gamepad prompt by plugging shadow input devices in and out, and checks
 * that the prompt icon counts the connected gamepads. plug changes the device list in the shadow
 * InputManager and then calls InputManagerGlobal's listener dispatch through reflection, which is
 * what reaches the app's listener. The start-up match against the gamepad list is read from the
 * SupportGamePad log.
 */
package com.xu.xutvgame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.widget.ImageView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The gamepad prompt and the start-up match against the gamepad list asset. */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {

	/**
	 * A gamepad here reports keyboard, gamepad and joystick sources; a device with the keyboard
	 * source alone is not counted.
	 */
	private static final int PAD = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
	private final InputManager im = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);

	@Before
	public void setUp() throws Exception {
		AppHarness.reset();
	}

	/** Plugs a device in or out and tells the registered listeners, as the input service does. */
	private void plug(boolean in, int id, String name, String descriptor, int sources) throws Exception {
		if (in) {
			shadowOf(im).addInputDevice(new InputDevice.Builder().setId(id).setName(name)
					.setDescriptor(descriptor).setSources(sources).build());
		} else {
			shadowOf(im).removeInputDevice(id);
		}
		// The dispatch method is not public, hence getDeclaredMethod and setAccessible; the first
		// argument picks the added (1) or removed (2) message.
		Method send = InputManagerGlobal.class.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", int.class, int.class);
		send.setAccessible(true);
		send.invoke(InputManagerGlobal.getInstance(), in ? 1 : 2, id);
	}

	private static int shown(StartActivity home) {
		ImageView icon = home.findViewById(R.id.StartActivityPromptView).findViewById(R.id.ImvPromptHandleIcon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void promptFollowsConnectedGamepads() throws Exception {
		plug(true, 7, "Generic USB Gamepad", "0c2b6f0e3d5a1b9c8e7f6a5b4c3d2e1f00112233", PAD);
		StartActivity home = AppHarness.startLoaded();
		// The pad plugged in before the start is counted at once: one pad shows handle_count_01.
		assertEquals(R.drawable.handle_count_01, shown(home));
		AppHarness.waitFor("the supported pad in the log", () -> ShadowLog.getLogsForTag("SupportGamePad").stream()
				.anyMatch(log -> log.msg.contains("supported: Generic USB Gamepad")));

		plug(true, 8, "Pad", "8", PAD);
		AppHarness.waitFor("two pads", () -> shown(home) == R.drawable.handle_count_02);
		// A keyboard is no gamepad.
		plug(true, 9, "Keyboard", "9", InputDevice.SOURCE_KEYBOARD);
		// Removing pad 7 leaves pad 8 and the keyboard, so the count drops back to one.
		plug(false, 7, null, null, 0);
		AppHarness.waitFor("one pad", () -> shown(home) == R.drawable.handle_count_01);
	}
}
