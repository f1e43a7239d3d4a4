package com.ixvatra.download.api;

/**
 * Download callback listener.
 */
public interface OnDownloadListener {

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
    
    /**
     * Reports a single finished file path.
     */
    public void onFinish(long gameId,String name,String path);
    
    /**
     * isRunning is true when the task had been started on the pool and so holds a slot; the
     * same holds for onCancel.
     */
    public void onPause(long gameId, String name,boolean isRunning);
    
    /**
     * The error code comes first, ahead of gameId, so take care not to swap the arguments.
     */
    public void onError(int error, long gameId, String name);
    
    public void onCancel(long gameId, String name,boolean isRunning);

}
