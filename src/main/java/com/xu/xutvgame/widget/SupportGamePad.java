/*
 * Runs as a Runnable: it parses the asset with a SAX handler, then walks every input device id and
 * logs each device that a parsed GamePad equals. Nothing is returned or stored. Any failure
 * opening or parsing the asset is printed and ends the run before any device is checked.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.view.InputDevice;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import debug.XuDebug;

/**
 * Reads the supported gamepads from the gamepad.xml asset and logs each connected input device
 * that matches one of them.
 */
public class SupportGamePad implements Runnable {

	private static final String GAMEPAD_FILE = "gamepad.xml";
	private final String TAG = "SupportGamePad";
	private Context mContext;

	public SupportGamePad(Context context) {
		mContext = context;
	}

	@Override
	public void run() {
		GamePadXmlHandle handle = new GamePadXmlHandle();
		try {
			InputStream in = mContext.getAssets().open(GAMEPAD_FILE);
			try {
				SAXParserFactory.newInstance().newSAXParser().parse(in, handle);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		ArrayList<GamePad> pads = handle.getGamepad();
		XuDebug.d(TAG, "version " + handle.getVersion() + ", " + pads.size() + " gamepads");
		for (int id : InputDevice.getDeviceIds()) {
			InputDevice dev = InputDevice.getDevice(id);
			for (GamePad pad : pads) {
				// getDevice can return null for an id that vanished after getDeviceIds, and such a
				// device is skipped; a device equal to two pads is logged twice.
				if (dev != null && pad.equals(dev)) {
					XuDebug.d(TAG, "supported: " + dev.getName());
				}
			}
		}
	}
}
