/*
 * Dialog base that turns game-controller buttons into Enter and Back keys by injecting rebuilt key
 * events from a single worker thread. The worker is created in the constructor, shut down when the
 * dialog stops and recreated when it starts again.
 */
package com.xu.xutvgame.dialog;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseDialog extends Dialog {

	private ExecutorService mExecutorService;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	public BaseDialog(Context context) {
		super(context);
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A dialog shown again after a dismiss gets a new worker thread.
		if (mExecutorService.isShutdown()) {
			mExecutorService = Executors.newSingleThreadExecutor();
		}
	}

	@Override
	protected void onStop() {
		// Dismissing ends the worker thread once the keys already handed over are sent.
		mExecutorService.shutdown();
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// An event with a repeat count above zero is neither translated nor passed on, yet is
		// reported as handled.
		if (event.getRepeatCount() == 0) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_X:
				// Key codes handed to sendKeyCode are not in this switch, so when the injected
				// event comes back here it takes the default branch instead of being translated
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
		return handled;
	}

	private void sendKeyCode(int keyCode, KeyEvent event) {
		KeyEvent keyevent = new KeyEvent(event.getDownTime(),
				event.getEventTime(), event.getAction(), keyCode,
				event.getRepeatCount(), event.getMetaState(),
				event.getDeviceId(), event.getScanCode(), event.getFlags());
		sendKeyCode(keyevent);
	}

	protected void sendKeyCode(final KeyEvent event) {
		// Instrumentation cannot inject keys from the main thread, so injection runs on the
		// worker, whose single thread keeps down and up events in arrival order; failures are only
		// logged.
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
}
