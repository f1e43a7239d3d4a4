/*
 * Static helpers that build storage paths for icons, downloaded packages and config files, measure
 * free space and memory, install or inspect an APK, delete files, and check which app is in front.
 * The getAvailableStore* methods all go through getAvailableStoreDir, which asks getAvailableSize
 * for free bytes and falls back from external to internal app storage. removeTmpFile asks
 * XuStorageManager whether a path can be written directly before choosing how to delete it.
 * installApk, getApkPackageName and getAvailableSize synchronize on the class; the path builders
 * do not.
 */
package com.ixvatra.api;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.ixvatra.common.FrankDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Util {

	private static final String TAG = "Util";

	/**
	 * Joins language and country, e.g. "en_US"; when the locale has no country the result ends in
	 * an underscore, e.g. "en_".
	 */
	public static String getLang() {
		Locale loc = Locale.getDefault();
		return loc.getLanguage() + "_" + loc.getCountry();
	}

	/**
	 * Internal app files directory of the application context; null only when ctx is null.
	 */
	private static String getLocalStoreDir(Context ctx) {
		String dir = null;
		if (ctx != null) {
			dir = ctx.getApplicationContext().getFilesDir().getAbsolutePath();
		}
		return dir;
	}

	/**
	 * App-specific external files directory; null when ctx is null or getExternalFilesDir returns
	 * null because external storage is unavailable.
	 */
	private static String getExternalStoreDir(Context ctx) {
		String dir = null;
		if (ctx != null) {
			File file = ctx.getApplicationContext().getExternalFilesDir(null);
			if (file != null) {
				dir = file.getAbsolutePath();
			}
		}
		return dir;
	}

	/**
	 * A null directory counts as 0 free bytes. Example: reqSize 50 MB, external 10 MB free,
	 * internal 200 MB free gives the internal path; if internal is also under 50 MB the result is
	 * null.
	 */
	private static String getAvailableStoreDir(Context ctx, long reqSize) {
		String dir = getExternalStoreDir(ctx);
		if (Util.getAvailableSize(dir) < reqSize) {
			String tmpDir = getLocalStoreDir(ctx);
			if (Util.getAvailableSize(tmpDir) < reqSize) {
				dir = null;
			} else {
				dir = tmpDir;
			}
		}
		return dir;
	}

	/**
	 * Null when neither store has reqSize bytes free, otherwise "<dir>/icon".
	 */
	public static String getAvailableStoreIconDir(Context ctx, long reqSize) {
		String dir = getAvailableStoreDir(ctx, reqSize);
		if (dir != null) {
			dir = dir + File.separator + "icon";
		}
		return dir;
	}

	/**
	 * Example: dir "/d/icon" and id 7 give "/d/icon/7.jpg"; a null dir gives null.
	 */
	public static String getStoreIconPath(String dir, long id) {
		String path = null;
		if (dir != null) {
			path = dir + File.separator + id + ".jpg";
		}
		return path;
	}

	/**
	 * The fixed-store variants below skip the free-space check and always build from one store.
	 */
	public static String getLocalStoreDownloadFileDir(Context ctx) {
		return getLocalStoreDir(ctx) + File.separator + "apk";
	}

	public static String getExternalStoreDownloadFileDir(Context ctx) {
		return getExternalStoreDir(ctx) + File.separator + "apk";
	}

	public static String getLocalStoreIconDir(Context ctx) {
		return getLocalStoreDir(ctx) + File.separator + "icon";
	}

	public static String getExternalStoreIconDir(Context ctx) {
		return getExternalStoreDir(ctx) + File.separator + "icon";
	}

	public static String getLocalStoreCfgDir(Context ctx) {
		return getLocalStoreDir(ctx) + File.separator + "cfg";
	}

	public static String getExternalStoreCfgDir(Context ctx) {
		return getExternalStoreDir(ctx) + File.separator + "cfg";
	}

	public static String getAvailableStoreDownloadFileDir(Context ctx, long reqSize) {
		String dir = getAvailableStoreDir(ctx, reqSize);
		if (dir != null) {
			dir = dir + File.separator + "apk";
		}
		return dir;
	}

	/**
	 * The suffix is appended as given, so it must carry its own dot: ".apk" with id 42 gives
	 * "<dir>/42.apk".
	 */
	public static String getStoreDownloadFilePath(String dir, long id, String suffix) {
		String path = null;
		if (dir != null) {
			path = dir + File.separator + id + suffix;
		}
		return path;
	}

	public static String getAvailableStoreCfgDir(Context ctx, long reqSize) {
		String dir = getAvailableStoreDir(ctx, reqSize);
		if (dir != null) {
			dir = dir + File.separator + "cfg";
		}
		return dir;
	}

	public static String getStoreCfgPath(String dir, long id, String suffix) {
		String path = null;
		if (dir != null) {
			path = dir + File.separator + id + suffix;
		}
		return path;
	}

	/**
	 * Starts the system package installer for an APK file path; ctx must not be null.
	 */
	public synchronized static void installApk(Context ctx, String path) {
		Log.d(TAG, "the instal apk path is " + path);
		// Paths without an .apk ending are ignored and nothing is started.
		if (path.endsWith(".apk")) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
			// NEW_TASK is required when ctx is not an Activity, because the platform refuses to
			// start an activity from such a context without it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Reads the archive without installing it; returns "" rather than null when the file cannot be
	 * parsed.
	 */
	public synchronized static String getApkPackageName(Context ctx, String path) {
		String pckName = "";
		PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (info != null) {
			pckName = info.packageName;
		}
		return pckName;
	}

	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	public final static long SIZE_1M = 1024 * 1024;
	private static final long SIZE_1K = 1024;

	/**
	 * Free bytes on the filesystem holding path, computed as available blocks times block size; 0
	 * for a null or empty path.
	 */
	@SuppressLint("NewApi")
	public synchronized static long getAvailableSize(String path) {
		long size = 0;
		Log.d(TAG, "the path is " + path);
		if (!TextUtils.isEmpty(path)) {
			StatFs stateFs = new StatFs(path);
			if (stateFs != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					size = stateFs.getAvailableBlocksLong() * stateFs.getBlockSizeLong();
				} else { // < API18
					// The cast happens before multiplying, so 1,000,000 blocks of 4096 bytes give
					// 4,096,000,000 without overflowing int.
					size = (long) stateFs.getAvailableBlocks() * stateFs.getBlockSize();
				}
			}
		}
		return size;
	}

	/**
	 * ctx is not used; from API 9 the primary external storage root is used, earlier versions get
	 * a fixed mount path.
	 */
	private static String getBaseStoreDir(Context ctx) {
		String path = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = "/mnt/flash";
		}

		return path;
	}

	public static String getUnzipBaseDir(Context ctx) {
		return getBaseStoreDir(ctx);
	}

	/**
	 * Yields "<external root>/Android/obb".
	 */
	public static String getDownloadDataPackageDir(Context ctx) {
		return getUnzipBaseDir(ctx) + File.separator + "Android" + File.separator + "obb";
	}

	/**
	 * Returns a memory figure in MB: first from /proc/meminfo, otherwise from ActivityManager.
	 */
	public static long getAvailableMemory(Context ctx) {
		long size = 0L;
		String meminfoPath = "/proc/meminfo";
		try {
			BufferedReader br = new BufferedReader(new FileReader(meminfoPath));
			String read = br.readLine();
			Log.d(TAG, "read is " + read);
			String[] array = read.split("\\s+");
			Log.d(TAG, "array is " + array[0]);
			// The first line is split on whitespace and its second token is taken as kB; e.g.
			// "MemTotal:  2048000 kB" gives 2048000 >> 10 = 2000 MB.
			size = Long.valueOf(array[1]) >> 10;
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached when the file read failed or yielded 0.
		if (size <= 0) {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			Log.d(TAG, "the available memory is " + mi.availMem);
			// availMem is in bytes, so two shifts by 10 give MB: 1,073,741,824 becomes 1024.
			size = mi.availMem >> 10 >> 10;
		}

		Log.d(TAG, "the system ram size is " + size);
		return size;
	}

	/**
	 * Null or empty paths are ignored.
	 */
	public static void removeTmpFile(Context context, String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		FrankDebug.debug(TAG, "delete: " + path);
		// When the parent directory is not directly writable, deletion goes through the content
		// resolver via MediaFile.
		if (!XuStorageManager.canOperateDirect(path, context)) {
			MediaFile mediaFile = new MediaFile(context.getContentResolver(), new File(path));
			try {
				mediaFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// exec only starts rm and does not wait for it, so the path may still exist when this
			// method returns.
			try {
				// pass the path as a single argument so it is not split or interpreted
				Runtime.getRuntime().exec(new String[] { "rm", "-r", "--force", path });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean isAppRunning(Context ctx) {
		boolean ret = true;
		if (ctx != null) {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			// getRunningTasks(1) returns only the most recent task, whose top activity is the one
			// in front; a null ctx makes the method return true.
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			String pckName = componentInfo.getPackageName();
			if (ctx.getPackageName().equals(pckName)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

}
