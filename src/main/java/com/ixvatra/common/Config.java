/*
 * Builds the storage directory paths the app uses for unpacked data packages, downloaded data
 * packages and crash files, and exposes a fixed advertising switch. On API 9 and newer every path
 * is rooted at external storage. The private helpers feed the public getters: the base directory
 * produces both the package directory and the unzip directory, and those in turn produce the crash
 * and obb paths.
 */
package com.ixvatra.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Config {
    private static final String TAG = "Config";

    /**
     * Compile-time constant, so isADEnable always returns false unless this value is edited.
     */
    private static final boolean AD_ENABLE = false;

    /**
     *  广告开关
     */
    public static boolean isADEnable() {
        return AD_ENABLE;
    }

    /*
     * 获取数据文件基本存储路径
     * 主要用于获取data包解压路径和data包下载路径
     */
    private static String getBaseStoreDir(Context ctx) {
        String storePath = "";
        // Below API 9 a fixed mount point is used instead of asking the platform; the context is
        // not consulted on either branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            storePath = Environment.getExternalStorageDirectory().
                    getAbsolutePath();
        } else {
            storePath = "/mnt/flash";
        }
        return storePath;
    }

    /*
     * 获取本应用程序主路径
     */
    private static String getPackageStoreDir(Context ctx) {
        String baseDir = getBaseStoreDir(ctx);
        // Example: with base "/storage/emulated/0" and package "a.b" this yields
        // "/storage/emulated/0/Android/data/a.b".
        StringBuilder sb = new StringBuilder().append(baseDir)
                .append(File.separator).append("Android")
                .append(File.separator).append("data")
                .append(File.separator).append(ctx.getPackageName());
        return sb.toString();
    }

    /**
     * 获取data包解压缩的base目录
     */
    public static String getUnzipBaseDir(Context ctx) {
        return getBaseStoreDir(ctx);
    }

    /*
     * 获取存储下载data包的路径
     */
    public static String getDownloadDataPackageDir(Context ctx) {
        // Yields "<base>/Android/obb"; unlike the crash directory, it does not include the package
        // name.
        StringBuilder sb = new StringBuilder()
                .append(getUnzipBaseDir(ctx)).append(File.separator)
                .append("Android")
                .append(File.separator).append("obb");
        return sb.toString();
    }

    public static String getCrashSaveDir(Context ctx) {
        StringBuilder sb = new StringBuilder()
                .append(getPackageStoreDir(ctx)).append(File.separator)
                .append("crash");
        return sb.toString();
    }
}
