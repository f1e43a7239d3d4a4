/*
 * Callbacks for the stages of unpacking one InstallApkInfo: start, percent progress, error with an
 * int type, stop, cancel, finish and size calculation.
 */
package com.ixvatra.install.api;

import com.xu.xutvgame.InstallApkInfo;

public interface OnUnpackingListener {
    public void onStartUnpacking(InstallApkInfo info);
    public void onUpdateUnpackingProgress(InstallApkInfo info, int percent);
    public void onUnpackingError(InstallApkInfo info, int errorType);
    public void onUnpackingStop(InstallApkInfo info);
    public void onUnpackingCancel(InstallApkInfo info);
    public void onUnpackingFinish(InstallApkInfo info);
    public void onCalculateUnpackingSzie(InstallApkInfo info);
}
