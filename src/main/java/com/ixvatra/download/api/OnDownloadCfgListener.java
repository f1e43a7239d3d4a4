package com.ixvatra.download.api;

/**
 * Same callbacks as OnDownloadListener, except that onFinish reports both an icon path and a cfg
 * path.
 */
public interface OnDownloadCfgListener {

    /**
     * When the download task started
     * @param gameId the game ID
     * @param name the game name
     */
    public void onStartDownload(long gameId, String name);

    /**
     * When the download progress is returned to the UI layer
     * @param gameId the game ID
     * @param name the game name
     * @param path the file path
     * @param percent the download progress in percent
     */
    public void onUpdateProgress(long gameId, String name,String path,int percent);
    
    public void onFinish(long gameId,String name,String iconPath,String cfgPath);
    
    /**
     * isRunning is true when the task had been started on the pool and so holds a slot; the
     * same holds for onCancel.
     */
    public void onPause(long gameId, String name,boolean isRunning);
    
    /**
     * The error code comes first, ahead of gameId, unlike in the other callbacks.
     */
    public void onError(int error, long gameId, String name);
    
    public void onCancel(long gameId, String name,boolean isRunning);

}
