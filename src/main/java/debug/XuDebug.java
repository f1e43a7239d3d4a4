/*
 * Passes messages to android.util.Log at debug, info or error level, framing each with
 * level-specific marker strings so it stands out.
 */
package debug;

import android.util.Log;

public class XuDebug {
	public static void d(String tag,String msg) {
		Log.d(tag, "-+-+-+-+- "+msg+" -+-+-+-+-");
	}
	
	public static void i(String tag,String msg) {
		Log.i(tag, "=+=+=+=+= "+msg+" =+=+=+=+=");
	}
	
	public static void e(String tag,String msg) {
		Log.e(tag, "-!-!-!-!-"+msg+" -!-!-!-!-");
	}
	
}
