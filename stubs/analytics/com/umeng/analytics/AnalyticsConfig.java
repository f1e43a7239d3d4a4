/*
 * Stand-in for the analytics SDK's AnalyticsConfig (no served version has the calls the app makes).
 * It only keeps the channel; nothing is sent anywhere.
 */
package com.umeng.analytics;

public final class AnalyticsConfig {
	private static String sChannel;

	public static void setChannel(String channel) {
		sChannel = channel;
	}
}
