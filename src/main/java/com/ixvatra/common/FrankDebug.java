/*
 * Writes debug-level log lines wrapped in marker text, gated by a static flag that starts enabled.
 */
package com.ixvatra.common;

import android.util.Log;

public class FrankDebug {
    private static boolean Debug = true;

    public static void debug(String tag, String info) {
        if (Debug) {
            Log.d(tag, "-+-+-+-+- " + info + " -+-+-+-+-");
        }
    }
}
