/*
 * Callback contract for download, icon download, unpack and uninstall events, each keyed by game
 * id. DownloadWatcher calls exactly one of these per matching broadcast, on the thread that
 * delivers it.
 */
package com.xu.xutvgame.widget;

public interface DownloadListener {
	
	//下载逻辑操作类
	public void onDownloadStart(long gameId);
	/**
	 * progress carries the broadcast's "percent" extra, or 0 when it is absent.
	 */
	public void onDownloadUpdate(long gameId, String path, int progress);
	/**
	 * errorCode is 3 when the broadcast carries no "error_code" extra.
	 */
	public void onDownloadError(long gameId, int errorCode);
	/**
	 * apkZipPath is the "path" extra and is null if the sender left it out.
	 */
	public void onDownloadComplete(long gameId, String apkZipPath);
	public void onDownloadPause(long gameId);
	public void onDownloadCancel(long gameId);
	public void onDownloadWaiting(long gameId);

	// 游戏图标下载跳转，游戏只关注游戏，不关注图标下载
	public void onDownloadIconWaiting(long gameId);
	public void onDownloadIconStart(long gameId);
	public void onDownloadIconUpdate(long gameId, int iconProgress);
	public void onDownloadIconError(long gameId, int iconDownloadStatus);
	public void onDownloadIconComplete(long gameId, String iconPath);
	public void onDownloadIconPause(long gameId);

	//解压缩通知
	public void onInstallUnpackWaiting(long gameID);
	public void onInstallUnpackCalculate(long gameID);
	public void onInstallUnpackStart(long gameID);
	public void onInstallUnpackStop(long gameID);
	public void onInstallUnpackCancel(long gameID);
	public void onInstallUnpackError(long gameID);
	/**
	 * apkStorePath is the "apk_store_path" extra, or null when absent.
	 */
	public void onInstallUnpackFinish(long gameID, String apkStorePath);
	/**
	 * unpackPercent comes from "unpack_percent", or 0 when it is absent.
	 */
	public void onInstallUnpackUpdate(long gameID, int unpackPercent);

	//apk卸载
	public void onApkUninstall(long gameId);
}
