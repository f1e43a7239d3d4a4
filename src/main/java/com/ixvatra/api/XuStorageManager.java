/*
 * Chooses and prepares storage locations for downloaded game packages, and decides whether a path
 * can be written with plain file calls. getExistExternalStorage lists the app's internal and
 * external files locations as StorageInfo entries. getDownloadFileDir, isInvalidPath and
 * getTempDownloadFilePath search that list. canOperateDirect probes writability by creating and
 * deleting a uTest file, and MediaFile is used for directory creation when the probe fails.
 * getExistStorage separately collects device volumes, including ones returned by a hidden
 * StorageManager method. One shared instance comes from getInstance, and getDownloadFileDir locks
 * on it while it rewrites mDownloadDir.
 */
package com.ixvatra.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.storage.StorageManager;

import com.ixvatra.common.FrankDebug;
import com.ixvatra.common.TotalDevType;
import com.ixvatra.common.UserUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class XuStorageManager {

	private final String TAG = "";
	/**
	 * Root chosen by the latest getDownloadFileDir call, or the "NONE" sentinel that the call
	 * writes first.
	 */
	private String mDownloadDir = "NON";

	/**
	 * Creates the shared instance on first use without locking; the constructor keeps nothing from
	 * the context.
	 */
	public static XuStorageManager getInstance(Context context) {
		if (sStorageManager == null) {
			sStorageManager = new XuStorageManager(context);
		}
		return sStorageManager;
	}

	private static XuStorageManager sStorageManager = null;

	public XuStorageManager(Context context) {

	};

	/**
	 * True when path contains the path of any listed storage, e.g. "/s/files/apk/1.apk" under
	 * "/s/files".
	 */
	public boolean isInvalidPath(Context context, String path) {
		ArrayList<StorageInfo> list = getExistExternalStorage(context);
		for (int i = 0; i < list.size(); i++) {
			if (path.contains(list.get(i).getPath())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns an apk directory on the first storage with more than dataLength free bytes, creating
	 * it when needed; null when none qualifies.
	 */
	public String getDownloadFileDir(Context context, long dataLength) {
		String result = null;
		synchronized (this) {
			mDownloadDir = "NONE";
			ArrayList<StorageInfo> list = getExistExternalStorage(context);
			// Scans from the end, so the external entry, added after the internal one, wins; equal
			// free space does not qualify because the test is strict.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (UserUtil.getPathAvailableSize(list.get(i).getPath()) > dataLength) {
					mDownloadDir = list.get(i).getPath();
					break;
				}
			}
			if (!mDownloadDir.equals("NONE")) {
				// && binds tighter than ||, so this means "external files dir exists and matches,
				// or the internal files dir matches"; such roots just get "/apk" appended.
				if (context.getExternalFilesDir(null) != null && mDownloadDir.equals(context.getExternalFilesDir(null).getAbsolutePath())
						|| mDownloadDir.equals(context.getFilesDir().getAbsolutePath())) {
					result = mDownloadDir + File.separator + "apk";
				} else {
					// Any other root gets "<root>/Android/data/<package>/apk".
					result = mDownloadDir + File.separator + "Android/data" + File.separator + context.getPackageName() + File.separator + "apk";
					result = result.trim();
					File f = new File(result);
					if (!f.exists()) {
						f.mkdirs();
					}
					// If the root fails the write probe, the directory is created through
					// MediaFile instead of mkdirs.
					if (canOperateDirect(context, mDownloadDir)) {
						if (!f.exists()) {
							f.mkdirs();
						}
					} else {
						MediaFile mf = new MediaFile(context.getContentResolver(), f);
						try {
							mf.mkdir();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					FrankDebug.debug(TAG, "dir: " + result);
					if (f.exists()) {
						FrankDebug.debug(TAG, "dir: exist");
					} else {
						FrankDebug.debug(TAG, "dir: do not exist");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Collects mounted volume paths with a nonzero total size: the data directory, the primary
	 * external storage, then the other volumes.
	 */
	public ArrayList<String> getExistStorage(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			String local = Environment.getDataDirectory().getAbsolutePath();
			if (UserUtil.getPathTotalSize(local) > 0) {
				list.add(local);
			}
			String exSD = null;
			boolean sdExist = false;
			if (Environment.getExternalStorageState().endsWith(Environment.MEDIA_MOUNTED)) {
				exSD = Environment.getExternalStorageDirectory().getAbsolutePath();
				sdExist = true;
				// The primary external path is still used below to skip matching volumes, even on
				// the one device type where it is not added.
				if (TotalDevType.sTotalDevType != TotalDevType.DevType.LETV_G1) {
					list.add(exSD);
				}
			}
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// getVolumePaths is hidden API, reached through reflection
			Method method = sm.getClass().getMethod("getVolumePaths");
			// Any reflection failure lands in the catch blocks below and returns whatever was
			// collected so far.
			String[] paths = (String[]) method.invoke(sm);
			for (int i = 0; i < paths.length; i++) {
				// Skips volumes whose path is a substring of the primary external path, so it is
				// not listed twice.
				if (!sdExist || !exSD.contains(paths[i])) {
					File file = new File(paths[i]);
					boolean exist = false;
					try {
						// A size lookup that throws IllegalArgumentException counts as an absent
						// volume.
						if (file.exists() && UserUtil.getPathTotalSize(paths[i]) > 0) {
							exist = true;
						}
					} catch (IllegalArgumentException e) {
						// do nothing
					}
					if (exist) {
						list.add(paths[i]);
					}
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns at most two entries in fixed order, internal then external; getDownloadFileDir
	 * relies on that order to prefer external.
	 */
	private ArrayList<StorageInfo> getExistExternalStorage(Context context) {
		ArrayList<StorageInfo> list = new ArrayList<StorageInfo>();
		String local = context.getApplicationContext().getFilesDir().getAbsolutePath();

		if (UserUtil.getPathTotalSize(local) > 0) {
			list.add(new StorageInfo("Loacal", local, StorageInfo.StorageState.EXIST));
		}

		boolean endsWith = Environment.getExternalStorageState().endsWith(Environment.MEDIA_MOUNTED);
		try {
			if (endsWith) {
				String exSD;
				// Without an app-specific external dir, the external storage root is used and
				// created if missing.
				if (context.getExternalFilesDir(null) != null) {
					exSD = context.getExternalFilesDir(null).getAbsolutePath();
				} else {
					exSD = Environment.getExternalStorageDirectory().toString();
					File f = new File(exSD);
					if (!f.exists()) {
						f.mkdirs();
					}
				}
				if (UserUtil.getPathTotalSize(exSD) > 0) {
					list.add(new StorageInfo(exSD, StorageInfo.StorageState.EXIST));
				}
			}
		} catch (IllegalArgumentException e) {
			// do nothing
		}
		return list;
	}

	/**
	 * Builds the in-progress file path: suffix ".apk" when the server name ends with it, else
	 * ".opk".
	 */
	public String getTempDownloadFilePath(Context context, String dir, long gameId, String serverGameName) {
		String suffix = "";
		if (serverGameName.endsWith(".apk")) {
			suffix = ".apk";
		} else {
			suffix = ".opk";
		}
		ArrayList<StorageInfo> list = getExistExternalStorage(context);
		String name = " ";
		for (int i = 0; i < list.size(); i++) {
			FrankDebug.debug(TAG, "StorageName: " + list.get(i).getName());
			if (dir.contains(list.get(i).getPath())) {
				name = list.get(i).getName();
				break;
			}
		}
		String path = "";
		if (!canOperateDirect(dir, context)) {
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("text", name);
			msg.setData(b);

			path = dir + File.separator + gameId + suffix;
		} else {
			// Example: writable dir "/s/apk", gameId 42 and "game.apk" give "/s/apk/42.apk.tmp";
			// an unwritable dir gets the final name directly.
			path = dir + File.separator + gameId + suffix + ".tmp";
		}
		return path;
	}

	/**
	 * Both branches give "<dir>/<gameId><suffix>", e.g. "/s/apk/42.opk" for a name not ending in
	 * ".apk".
	 */
	public String getStoreDownloadFilePath(Context context, String dir, long gameId, String serverGameName) {
		String suffix = "";
		if (serverGameName.endsWith(".apk")) {
			suffix = ".apk";
		} else {
			suffix = ".opk";
		}
		String path = "";
		if (!canOperateDirect(dir, context)) {
			path = dir + File.separator + gameId + suffix;
		} else {
			path = dir + File.separator + gameId + suffix;
		}
		return path;
	}

	/**
	 * Treats path as a directory and returns true at once for app-private locations, or when the
	 * external files dir is null.
	 */
	private boolean canOperateDirect(Context context, String path) {
		boolean result = true;
		// app-private directories are always writable
		if (context.getExternalFilesDir(null) == null
				|| path.startsWith(context.getExternalFilesDir(null).getAbsolutePath()) || path.startsWith(context.getFilesDir().getAbsolutePath())
				|| context.getExternalFilesDir(null) == null || path.equals(context.getExternalFilesDir(null).getAbsolutePath())
				|| path.equals(context.getFilesDir().getAbsolutePath())) {
			return result;
		}

		// The probe file is created inside path itself; an existing uTest file also counts as
		// success and is deleted.
		File ftest = new File(path + File.separator + "uTest");
		try {
			ftest.createNewFile();
			if (ftest.exists()) {
				ftest.delete();
			} else {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Treats path as a file: a null path returns true, and the probe runs in its parent directory.
	 */
	public static boolean canOperateDirect(String path, Context context) {
		boolean result = true;
		FrankDebug.debug("canOperateDirect", "path:" + path);
		if (path == null) {
			return result;
		}
		// app-private directories are always writable
		if (context.getExternalFilesDir(null) == null
				|| path.startsWith(context.getExternalFilesDir(null).getAbsolutePath()) || path.startsWith(context.getFilesDir().getAbsolutePath())
				|| context.getExternalFilesDir(null) == null || path.equals(context.getExternalFilesDir(null).getAbsolutePath())
				|| path.equals(context.getFilesDir().getAbsolutePath())) {
			return result;
		}

		File f = new File(path);
		// For "/s/apk/1.apk" the probe is "/s/apk/uTest"; a path with no parent yields
		// "null/uTest".
		File ftest = new File(f.getParent() + File.separator + "uTest");
		FrankDebug.debug("canOperateDirect", "path: " + path + " parent: " + f.getParent());
		try {
			ftest.createNewFile();
			if (ftest.exists()) {
				ftest.delete();
			} else {
				result = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
