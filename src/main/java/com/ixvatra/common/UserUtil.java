/*
 * Helpers for formatting sizes and download counts, reading installed package versions, opening
 * the system install and uninstall screens, deleting files, and reading total and free space on
 * the data partition and external storage. Deletion asks XuStorageManager whether to use a direct
 * File.delete or a MediaFile on the content resolver. All four storage getters funnel into the two
 * StatFs-based path methods.
 */
package com.ixvatra.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.ixvatra.api.MediaFile;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuStorageManager;

import java.io.File;
import java.io.IOException;

public class UserUtil {
    private static final String TAG = "UserUtil";

    // 返回格式化后的文件大小
    public static final String getFormatSize(Context context, long size) {
        // Uses the platform formatter, so units and decimal separators follow the context's
        // locale.
        return Formatter.formatFileSize(context, size);
    }

    // 获取当前下载量（格式化后）,大于1万则显示n.n万
    public static final String getFormatDownloadCnt(long downlaodcnt) {
        String lastestdownload = "";

        // Example: 123456 gives wancnt 12 and a remainder of 3456, so qiancnt is 3 and the result
        // is "12.3万"; 120500 gives qiancnt 0 and "12万＋"; 9999 stays "9999". Only one digit after
        // the point is kept, by truncation.
        if(Util.getLang().equals("zh_CN")) {//只有中文才显示万
            long wancnt = downlaodcnt / 10000;
            if (wancnt >= 1) {
                long qiancnt = downlaodcnt - wancnt * 10000;
                qiancnt = qiancnt / 1000;

                if (qiancnt > 0) {
                    lastestdownload += wancnt;
                    lastestdownload += ".";
                    lastestdownload += qiancnt;
                    lastestdownload += "万";
                } else {
                    lastestdownload += wancnt;
                    lastestdownload += "万＋";
                }
            } else
                lastestdownload += downlaodcnt;
        }
        else {//非中文不显示万
            lastestdownload += downlaodcnt;
        }
        return lastestdownload;
    }

    public static int getVersionCode(Context context, String packageName) {
        // -1 signals that the package is not installed.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public synchronized static void installApk(Context context,String path) {
        Log.d(TAG,"the install apk path is " +  path);
        // Paths not ending in ".apk" are ignored silently; the new-task flag is needed because the
        // context may not be an activity.
        if(path.endsWith(".apk")) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Throws ActivityNotFoundException when no activity handles ACTION_DELETE, so callers must
     * catch it.
     */
    public synchronized static void uninstallApk(Context context,String pckName) throws ActivityNotFoundException{
        Uri uri = Uri.parse("package:"+pckName);
        Intent in = new Intent(Intent.ACTION_DELETE, uri);
        context.startActivity(in);
    }

    /**
     * Returns true only when the direct File.delete succeeds; empty paths and the content-resolver
     * branch return false.
     */
    public synchronized static boolean deleteFile(Context context, String filePath) {
        boolean ret = false;
        if(!TextUtils.isEmpty(filePath)) {
            File deleteFile = new File(filePath);

            // When direct file access is not allowed for this path, deletion goes through
            // MediaFile, and an IOException from it is only logged.
            if (!XuStorageManager.canOperateDirect(filePath, context)) {
                MediaFile mediaFile = new MediaFile(context.getContentResolver(), deleteFile);
                try {
                    mediaFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                if(null != deleteFile && deleteFile.exists()) {
                    ret = deleteFile.delete();
                }
            }
        }
        return ret;
    }

    public static long getLocalTotalStorage() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        return getPathTotalSize(path);
    }

    public static long getExternalTotalStorage() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return getPathTotalSize(path);
    }

    public static long getExternalAvailableStorage() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return getPathAvailableSize(path);
    }

    public static long getLocalAvailableStorage() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        return getPathAvailableSize(path);
    }

    public static long getPathAvailableSize(String path) {

        long size = 0;
        StatFs sf = new StatFs(path);
        // Before API 18 only the int getters exist; casting the block count to long before
        // multiplying avoids int overflow, e.g. 1,000,000 blocks of 4096 bytes is 4,096,000,000
        // bytes, beyond the int maximum.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            size = (long)sf.getAvailableBlocks() * sf.getBlockSize();
        else
            size = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
        return size;
    }

    public static long getPathTotalSize(String path) {
        long size = 0;
        StatFs sf = new StatFs(path);
        // Same API split as getPathAvailableSize; StatFs throws IllegalArgumentException for a
        // path it cannot stat.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            size = (long)sf.getBlockCount() * sf.getBlockSize();
        else
            size = sf.getBlockCountLong() * sf.getBlockSizeLong();
        return size;

    }
}
