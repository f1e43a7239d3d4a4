/*
 * Extracts a downloaded game package, which is a zip file, on an executor thread. The apk entry
 * goes to a storage directory picked by its size, and every other entry goes under the data
 * directory. Progress and the outcome (finish, stop, cancel or an error code) go to an optional
 * OnUnpackingListener. Callers construct the task, set the listener, then call start. stop and
 * cancel may come from other threads at any time, because the worker reads the shared volatile
 * mState before, between and during entry copies.
 */
package com.ixvatra.install;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ixvatra.api.MediaFile;
import com.ixvatra.api.State;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuStorageManager;
import com.ixvatra.common.FrankDebug;
import com.ixvatra.install.api.InstallErrorCode;
import com.ixvatra.install.api.OnUnpackingListener;
import com.xu.xutvgame.InstallApkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * A tasklet to do install package task.
 */
public class InstallTask implements Runnable {
	private static final String TAG = "InstallTask";
	/**
	 * Supplies the package path, the data path and the game ID, and receives the computed apk
	 * store path and data path during unpacking.
	 */
	private InstallApkInfo mInstallApkInfo;
	private Context mContext;
	// UNPACKWAITING until started, then UNPACKING; a stop or cancel request (UNPACKSTOPPING,
	// UNPACKCANCELLING) ends in UNPACKSTOP or UNPACKCANCEL, a finished unpack in UNPACKED
	private volatile int mState;

	/**
	 * May stay null; every on* helper checks it before calling.
	 */
	private OnUnpackingListener mOnUnpackingListener;

	public InstallTask(Context context, InstallApkInfo installApkInfo) {
		mContext = context;
		mInstallApkInfo = installApkInfo;
		mState = State.UNPACKWAITING;
	}

	public void setOnUnpackingListener(OnUnpackingListener l){
		mOnUnpackingListener = l;
	}

	/**
	 * The state is set before the task is queued, so a stop or cancel that arrives while it waits
	 * becomes STOPPING or CANCELLING, which run honours without opening the package.
	 */
	public void start(ExecutorService executor) {
		mState = State.UNPACKING;
		executor.execute(this);
	}

	/**
	 * Before start, the stop completes at once and the callback runs on the caller's thread.
	 * Otherwise this only records the request, and the worker finishes the change and deletes
	 * partial files.
	 */
	public void stop() {
		Log.d(TAG, "stop the game " + mInstallApkInfo.getGameID());
		if (mState == State.UNPACKWAITING) {
			mState = State.UNPACKSTOP;
			onUnpackingStop();
		} else {
			mState = State.UNPACKSTOPPING;
		}
	}

	/**
	 * Same pattern as stop, but ends in UNPACKCANCEL with the cancel callback.
	 */
	public void cancel() {
		Log.d(TAG, "cancel the game " + mInstallApkInfo.getGameID());

		if (mState == State.UNPACKWAITING) {
			mState = State.UNPACKCANCEL;
			onUnpackingCancel();
		} else {
			mState = State.UNPACKCANCELLING;
		}
	}

	public int getState() {
		return mState;
	}

	public long getGameID() {
		return mInstallApkInfo.getGameID();
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(12);

		if (mState == State.UNPACKSTOPPING) {
			mState = State.UNPACKSTOP;
			onUnpackingStop();
		} else if (mState == State.UNPACKCANCELLING) {
			mState = State.UNPACKCANCEL;
			onUnpackingCancel();
		} else {
			onStart();
			unpacking(mInstallApkInfo.getPackagePath(), mInstallApkInfo
					.getDataPackagePath());
		}

	}

	/**
	 * Makes two passes over the zip entries: the first sums sizes for the space check and the
	 * progress denominator, and the second writes the files.
	 */
	private void unpacking(String src, String des) {
		Log.d(TAG, "the src is " + src);
		Log.d(TAG, "the data store dir is " + des);

		// The mount check applies only when the data path contains the external storage root as a
		// substring.
		if(des != null
				&& des.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			String mounted = Environment.MEDIA_MOUNTED;
			if(!Environment.getExternalStorageState().trim().equals(mounted)) {

				FrankDebug.debug(TAG, "sdcard state: " + Environment.getExternalStorageState() + " MOUNTED: " + mounted);

				onUnpackingError(InstallErrorCode.ERROR_SD_NONE);
				return;
			}
		}

		Log.d(TAG, "the state is " + mState);
		// Checked again because a request may have arrived during the mount check.
		if (mState == State.UNPACKSTOPPING) {
			mState = State.UNPACKSTOP;
			onUnpackingStop();
			return;
		} else if (mState == State.UNPACKCANCELLING) {
			mState = State.UNPACKCANCEL;
			onUnpackingCancel();
			return;
		}

		if(!TextUtils.isEmpty(src)){
			String apkDir = null;
			List<File> listFile = new ArrayList<File>();

			try {
				ZipFile zipFile = new ZipFile(src);

				Enumeration<?> emunZipEntry = zipFile.entries();
				long apkSize = 0l;
				long uncomSize = 0l;
				long tempSize = 0;
				onCalculate();
				ZipEntry zipEntry = null;
				String zipFileName = null;
				// getSize is -1 when a size is unknown, so such entries add 0; if there are
				// several .apk entries, the last one's size is kept.
				while (emunZipEntry.hasMoreElements()) {
					zipEntry = (ZipEntry) emunZipEntry.nextElement();
					zipFileName = zipEntry.getName();
					if (zipFileName.endsWith(".apk")) {
						apkSize = zipEntry.getSize();
					}

					tempSize = zipEntry.getSize();

					uncomSize += tempSize > 0 ? tempSize : 0;
					Log.d(TAG, "the file name is " + zipFileName
							+ ", the size is " + tempSize);
				}

				Log.d(TAG, "the apk size is " + apkSize + ", the uncomsize is "
						+ uncomSize);

				if (TextUtils.isEmpty(des)) {
					des = Util.getDownloadDataPackageDir(mContext);
				}

				File desDirFile = new File(des);

				if(desDirFile != null) {
					if(!desDirFile.exists()) {
						desDirFile.mkdirs();
					}
				}

				long avaiableSize = Util.getAvailableSize(des);

				// The apk is stored under a separately chosen directory, so its size is left out
				// of the space needed here. Example: a 30 MB apk plus 70 MB of data needs 70 MB
				// free under des.
				if (avaiableSize < (uncomSize - (apkSize > 0 ? apkSize : 0) )) {
					onUnpackingError(InstallErrorCode.ERROR_NO_MORE_SPACE);
					zipFile.close();
					return;
				}

				String apkStorePath = null;
				if (apkSize > 0) {
					apkDir = Util.getAvailableStoreDownloadFileDir(
							mContext, apkSize);
					if (apkDir == null) {
						onUnpackingError(InstallErrorCode.ERROR_NO_MORE_SPACE);
						zipFile.close();
						return;
					}
					// The apk path takes the package's file name with ".opk" replaced by ".apk",
					// so game.opk becomes apkDir/game.apk; it stays null if the package file is
					// missing.
					File fileTemp = new File(src);
					if (fileTemp != null && fileTemp.exists()) {
						apkStorePath = apkDir
								+ File.separator
								+ fileTemp.getName().replace(".opk", ".apk");
					}
				}

				// Written back before extraction so the listener's later callbacks see the final
				// paths.
				mInstallApkInfo.setApkStorePath(apkStorePath);
				mInstallApkInfo.setDataPackagePath(des);

				File file = null;
				BufferedOutputStream out = null;
				BufferedInputStream inStream = null;
				int byteCount = 0;
				byte[] buf = new byte[1024*4];
				long unpackedSize = 0;
				int unpackedPercent = 0;
				int tmpProgress = 0;

				emunZipEntry = zipFile.entries();

				// Checking the state here ends extraction at an entry boundary once a request is
				// made.
				while (mState == State.UNPACKING
						&& emunZipEntry.hasMoreElements()) {
					zipEntry = (ZipEntry) emunZipEntry.nextElement();

					zipFileName = zipEntry.getName();

					// Directories are recorded too, so a stop, cancel or error removes them along
					// with the files.
					if (zipEntry.isDirectory()) {
						Log.d(TAG, "the zip file name is " + zipFileName);
						file = resolveEntryFile(des, zipFileName);
						file.mkdirs();
						listFile.add(file);
						continue;
					} else {
						if (zipFileName.endsWith(".apk")) {
							Log.d(TAG, "find the apk, the store path is "
									+ apkStorePath);
							file = new File(apkStorePath);
						} else {
							file = resolveEntryFile(des, zipFileName);
						}

						Log.d(TAG, "start create the file name is "
								+ file.getAbsolutePath());
						// Files are recorded before they are created, so a failure partway through
						// still deletes the partial file.
						listFile.add(file);
						file.createNewFile();

						// chmod 644 leaves the apk readable by all users and writable only by its
						// owner.
						if (zipFileName.endsWith(".apk")) {
							try {
								Runtime
								.getRuntime()
								.exec(new String[] { "chmod", "644", apkStorePath });
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						out = new BufferedOutputStream(
								new FileOutputStream(file));

						inStream = new BufferedInputStream(
								zipFile.getInputStream(zipEntry));

						// The state is checked on every 4 KB read, so a request stops a large
						// entry mid-copy.
						while (mState == State.UNPACKING
								&& (byteCount = inStream.read(buf)) != -1) {
							out.write(buf, 0, byteCount);
							unpackedSize += byteCount;
							// The percentage covers all entries, for example 50 MB written of 100
							// MB gives 50. The listener is called only when the whole-number
							// percentage changes.
							unpackedPercent = (int) (unpackedSize * 100 / uncomSize);
							if (unpackedPercent != tmpProgress) {
								tmpProgress = unpackedPercent;
								onUpdateUnpackingProgress(tmpProgress);
							}
						}

						// A request during this entry ends here; the state is no longer UNPACKING,
						// so the outer loop stops too.
						if (mState == State.UNPACKSTOPPING) {
							mState = State.UNPACKSTOP;
							removeTmpFile(mContext,listFile);
							onUnpackingStop();
						} else if (mState == State.UNPACKCANCELLING) {
							mState = State.UNPACKCANCEL;
							removeTmpFile(mContext,listFile);
							onUnpackingCancel();
						}

						inStream.close();
						out.flush();
						out.close();
					}
				}

				// A state that is still UNPACKING means every entry was written; only then is the
				// source package deleted. The other branches handle a request that came between
				// entries.
				if (mState == State.UNPACKING) {
					mState = State.UNPACKED;
					onUnpackingFinish();
					Util.removeTmpFile(mContext, src);
				} else if (mState == State.UNPACKSTOPPING) {
					mState = State.UNPACKSTOP;
					removeTmpFile(mContext,listFile);
					onUnpackingStop();
				} else if (mState == State.UNPACKCANCELLING) {
					mState = State.UNPACKCANCEL;
					removeTmpFile(mContext,listFile);
					onUnpackingCancel();
				}

				zipFile.close();
			} catch (ZipException e) {
				e.printStackTrace();
				removeTmpFile(mContext,listFile);
				onUnpackingError(InstallErrorCode.ERROR_ZIP_FILE);
			} catch (IOException e) {
				e.printStackTrace();
				int errorCode = InstallErrorCode.ERROR_IO;

				// A generic I/O failure is reported as lack of space when either target directory
				// has less than Util.SIZE_1M free.
				if (Util.getAvailableSize(des) < Util.SIZE_1M
						|| Util.getAvailableSize(apkDir) < Util.SIZE_1M) {
					errorCode = InstallErrorCode.ERROR_NO_MORE_SPACE;
				}
				removeTmpFile(mContext,listFile);
				onUnpackingError(errorCode);
			}
		} else {
			onUnpackingError(InstallErrorCode.ERROR_NOT_FOND_FILE);
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
	 * to the prefix stops base "/d/game" from accepting "/d/game2/x".
	 */
	private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
		String basePath = new File(baseDir).getCanonicalPath();
		File target = new File(baseDir + File.separator + entryName);
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new ZipException("Entry is outside of the target dir: " + entryName);
		}
		return target;
	}

	/**
	 * Holds the results of the stream-based size pass.
	 */
	private class UncompressInfo {
		private long mApkSize;
		private long mUncomSize;

		public long getApkSize() {
			return mApkSize;
		}
		public long getUncomSize() {
			return mUncomSize;
		}
	}

	/**
	 * Performs the same summation as the first pass in unpacking, but reads sequentially through a
	 * ZipInputStream and closes it when done.
	 */
	private UncompressInfo caculateUncompressSize(ZipInputStream inZip) throws IOException {
			ZipEntry zipEntry = null;
			String zipFileName = null;
			long apkSize = 0l;
			long uncomSize = 0l;
			long tempSize = 0;
			UncompressInfo uncompressInfo = new UncompressInfo();
			while ((zipEntry = inZip.getNextEntry()) != null) {
				zipFileName = zipEntry.getName();
				if (zipFileName.endsWith(".apk")) {
					apkSize = zipEntry.getSize();
				}

				tempSize = zipEntry.getSize();

				uncomSize += tempSize > 0 ? tempSize : 0;
				Log.d(TAG, "the file name is " + zipFileName
						+ ", the size is " + tempSize);
			}
			inZip.close();
			uncompressInfo.mUncomSize = uncomSize;
			uncompressInfo.mApkSize = apkSize;
		return uncompressInfo;
	}

	/**
	 * Returns null when the path is empty or when opening or reading the package fails.
	 */
	private UncompressInfo caculateUncompressSize(String packagePath) {
		ZipInputStream inZip = null;
		UncompressInfo uncompressInfo = null;
		if (!TextUtils.isEmpty(packagePath)) {
			try {
				inZip = new ZipInputStream(new FileInputStream(packagePath));
				uncompressInfo = caculateUncompressSize(inZip);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return uncompressInfo;
	}

	/**
	 * Deletes entries in the order they were recorded.
	 */
	private void removeTmpFile(Context context, List<File> list) {
		if(list != null){
			for(File file : list){
				deleteFile(context,file);
			}
		}

		Log.d(TAG, "================remove file over=================");
	}

	/**
	 * Uses MediaFile through the content resolver when XuStorageManager reports the path cannot be
	 * handled directly. Otherwise it starts "rm -r --force", which removes directories recursively
	 * and ignores missing files; the process is started but not awaited.
	 */
	private void deleteFile(Context context,File file){
		if(!XuStorageManager.canOperateDirect(file.getAbsolutePath(), context)){
			try {
				new MediaFile( context.getContentResolver(),file).delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			try {
				Runtime.getRuntime().exec(new String[] { "rm", "-r", "--force", file.getAbsolutePath() });
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fired once the zip has opened, just before the size pass.
	 */
	private void onCalculate() {
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onCalculateUnpackingSzie(mInstallApkInfo);
		}
	}

	private void onStart(){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onStartUnpacking(mInstallApkInfo);
		}
	}

	private void onUpdateUnpackingProgress(int percent){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onUpdateUnpackingProgress(mInstallApkInfo, percent);
		}
	}

	// ERROR_NOT_FOND_FILE empty package path, ERROR_IO I/O error, ERROR_NO_MORE_SPACE no space,
	// ERROR_ZIP_FILE bad zip, ERROR_SD_NONE sdcard unmounted
	private void onUnpackingError(int errorCode){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onUnpackingError(mInstallApkInfo, errorCode);
		}
	}

	private void onUnpackingStop(){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onUnpackingStop(mInstallApkInfo);
		}
	}

	private void onUnpackingCancel(){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onUnpackingCancel(mInstallApkInfo);
		}
	}

	/**
	 * Fired before the source package is deleted.
	 */
	private void onUnpackingFinish(){
		if(mOnUnpackingListener != null){
			mOnUnpackingListener.onUnpackingFinish(mInstallApkInfo);
		}
	}

}
