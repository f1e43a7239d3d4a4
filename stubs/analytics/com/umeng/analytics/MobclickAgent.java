/*
 * Stand-in for the analytics SDK's MobclickAgent (no served version has the calls the app makes).
 * The app's session and event calls are accepted and dropped; nothing is sent anywhere.
 */
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;

public final class MobclickAgent {
	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
	}
}
