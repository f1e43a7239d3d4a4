/*
 * Base activity that turns game-controller buttons into Enter and Back keys and keeps a count of
 * attached gamepads for its subclass. onCreate builds the worker thread, input manager and device
 * list that every other method uses, so it must run first. Each resume rebuilds the gamepad list
 * and listens for device changes until pause. While listening, each add or remove of a gamepad
 * reports the new count through onGameHandleCountChange. Translated keys are rebuilt with a new
 * key code and injected on the worker thread.
 */
package com.xu.xutvgame.base;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;

import debug.XuDebug;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity extends Activity implements InputManager.InputDeviceListener {

	private final String mXuDianhunDec = "b830273c9a9b953c29b1eb6848931a6694e0c760";
	private final String mXuXiaoheiDec = "af24d47e3fc0703f7faeb5a0121882d53a558cff";
	private ExecutorService mExecutorService;
	/**
	 * When false, dispatchKeyEvent passes every event straight on, repeats included.
	 */
	private boolean mTranslateKey = true;

	private InputManager mInputManager;
	private Vector<InputDevice> mInputDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mExecutorService = Executors.newSingleThreadExecutor();
		mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		mInputDevices = new Vector<InputDevice>();
	}

	/**
	 * Clears the list and refills it from every device id the input manager currently knows,
	 * keeping only gamepads; it does not call onGameHandleCountChange.
	 */
	private void getInputDevs() {
		mInputDevices.clear();
		int[] devIds = mInputManager.getInputDeviceIds();
		for (int i = 0; i < devIds.length; i++) {
			InputDevice dev = mInputManager.getInputDevice(devIds[i]);
			if (isGamePad(dev)) {
				mInputDevices.add(dev);
				XuDebug.d("BaseFragmentActivity", "name: " + dev.getName());
			}
		}
		XuDebug.d("BaseActivity", "dev count: " + mInputDevices.size());
	}

	// 手柄需同时具备键盘、手柄按键和摇杆
	private boolean isGamePad(InputDevice dev) {
		int gamepadSources = InputDevice.SOURCE_KEYBOARD
				| InputDevice.SOURCE_GAMEPAD
				| InputDevice.SOURCE_JOYSTICK;
		// All three source bits must be set: a device reporting gamepad and joystick but not
		// keyboard keeps only two bits after the mask and is rejected.
		return gamepadSources == (dev.getSources() & gamepadSources);
	}

	public int getGameHandleCount() {
		return mInputDevices.size();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// No add or remove callbacks arrive while paused, so the list is rebuilt right after
		// listening starts.
		mInputManager.registerInputDeviceListener(this, null);
		getInputDevs();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		mInputManager.unregisterInputDeviceListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No key is translated after destroy. Keys already handed over are still sent.
		mExecutorService.shutdown();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (!mTranslateKey) {
			handled = super.dispatchKeyEvent(event);
		} else {
				// With translation on, an event whose repeat count is above zero is neither
				// translated nor passed on, yet is still reported as handled.
				if (event.getRepeatCount() == 0) {
					switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_BUTTON_START:
					case KeyEvent.KEYCODE_BUTTON_A:
					case KeyEvent.KEYCODE_BUTTON_X:
						// The injected Enter or Back is not in this switch, so when it comes back
						// through this method it takes the default branch and is not translated
						// again.
						sendKeyCode(KeyEvent.KEYCODE_ENTER, event);
						break;
					case KeyEvent.KEYCODE_BUTTON_B:
					case KeyEvent.KEYCODE_BUTTON_Y:
						sendKeyCode(KeyEvent.KEYCODE_BACK, event);
						break;
					default:
						handled = super.dispatchKeyEvent(event);
						break;
					}
				}

		}
		return handled;

	}
	
	public void translateKey(boolean enable) {
		mTranslateKey = enable;
	}

	private void sendKeyCode(int keyCode, KeyEvent event) {
		KeyEvent keyevent = new KeyEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(), keyCode,
				event.getRepeatCount(), event.getMetaState(),
				event.getDeviceId(), event.getScanCode(), event.getFlags());
		sendKeyCode(keyevent);
	}

	protected void sendKeyCode(final KeyEvent event) {
		// Instrumentation refuses to inject keys from the main thread, so the single worker thread
		// does it and keeps down and up events in the order they were handed over; failures are
		// only logged.
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeySync(event);

				} catch (Exception e) {
					Log.e("Exception when sendPointerSync", e.toString());
				}
			}
		});
	}

	// 手柄添加
	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDevice dev = mInputManager.getInputDevice(deviceId);
		if (dev != null && isGamePad(dev)) {
			mInputDevices.add(dev);
			onGameHandleCountChange(mInputDevices.size());
		}
	}

	// 手柄移除
	@Override
	public void onInputDeviceRemoved(int deviceId) {
		// Linear search by id; a removed device that was never stored as a gamepad leaves the list
		// and the subclass untouched.
		int index = -1;
		for (int i = 0; i < mInputDevices.size(); i++) {
			if (deviceId == mInputDevices.get(i).getId()) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			mInputDevices.remove(index);
			onGameHandleCountChange(mInputDevices.size());
		}
	}

	public abstract void onGameHandleCountChange(int gameHandleCount);

	@Override
	public void onInputDeviceChanged(int deviceId) {
	}
}
