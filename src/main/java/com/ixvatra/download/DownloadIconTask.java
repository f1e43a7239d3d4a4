/*
 * Downloads one icon image over HTTP on an executor thread, decodes it into a Bitmap and writes it
 * out as a JPEG, reporting start, finish, error or cancel to an optional listener. A caller must
 * call setDownloadInfo before start, cancel or the getters, because each of those reads the task
 * info. start marks the task DOWNLOADING and queues run(), which fires onStart and then
 * downloadPictureNoMark. The only state shared with other threads is mState: cancel() writes it
 * from the caller's thread, and the worker polls it before and after the transfer. If a file
 * already exists at the icon path, the task finishes at once and makes no request.
 */
package com.ixvatra.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.State;
import com.ixvatra.api.Util;
import com.ixvatra.download.api.DownloadTaskInfo;
import com.ixvatra.download.api.ErrorCode;
import com.ixvatra.download.api.OnDownloadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * 
 * @ClassName: DownloadIconTask
 * @Description: 单个阐述图片下载类
 */
public class DownloadIconTask implements Runnable {

    private final static String TAG = "DownloadIconTask";
    private OnDownloadListener mDownloadListener;
    private Context mContext;
    /**
     * Volatile because cancel() writes this from the caller's thread while run() reads and writes
     * it on the executor thread. The constructor sets WAITING, start() sets DOWNLOADING, cancel()
     * sets CANCELLING or CANCEL, the download sets ERROR, CANCEL or FINISH, and run() sets IDLE.
     */
    private volatile int mState;
    private NetworkAllocID mAllocID;
    private DownloadTaskInfo mDownloadTaskInfo;

    private int mIconWidth;
    private int mIconHeight;

    public DownloadIconTask(Context context) {
        this.mContext = context;
        mState = State.WAITING;
    }

    /**
     * Stores the task description and allocation id. The task description is read later by run(),
     * cancel() and every listener callback, so leaving it null makes those throw.
     */
    public void setDownloadInfo(DownloadTaskInfo downloadTaskInfo, NetworkAllocID allocID) {
        this.mDownloadTaskInfo = downloadTaskInfo;
        this.mAllocID = allocID;
    }

    /**
     * The state is set before queuing. A cancel() that comes between queuing and execution
     * therefore becomes CANCELLING, is caught by the worker's first check and is reported with
     * onCancel(true).
     */
    public void start(ExecutorService executorService) {
        mState = State.DOWNLOADING;
        executorService.execute(this);
    }

    /**
     * Only a task still WAITING is torn down here, with onCancel(false). Any other state just
     * becomes CANCELLING, and the worker acts on that at its next check.
     */
    public void cancel() {
        if (mState == State.WAITING) {
            mState = State.CANCEL;
            Util.removeTmpFile(mContext, mDownloadTaskInfo.getIconPath());
            onCancel(false);
        } else {
            mState = State.CANCELLING;
        }
    }

    public int getState() {
        return mState;
    }

    public long getDownloadGameID() {
        return mDownloadTaskInfo.getGameID();
    }

    public String getDownloadGameName() {
        return mDownloadTaskInfo.getGameName();
    }

    public void setOnDownloadListener(OnDownloadListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    /**
     * The path reported on success depends on the branch. An already existing iconPath is passed
     * back as it is, while a fresh download is saved to storeIconPath, which is built from the
     * chosen directory and gameID and may differ from iconPath.
     */
    private void downloadPictureNoMark(long gameID, String iconUrl,
            String iconPath) {
        // CANCELLING is checked before any network work and again after the save. A cancel that
        // arrives mid-transfer still lets the write finish, then deletes the file.
        if (mState == State.CANCELLING) {
            mState = State.CANCEL;
            Util.removeTmpFile(mContext, iconPath);
            onCancel(true);
            return;
        }
        // An empty or null iconPath skips this shortcut and always goes to the network.
        if (!TextUtils.isEmpty(iconPath)) {
            File downloadFile = new File(iconPath);
            if (downloadFile.exists()) {
                mState = State.FINISH;
                onFinish(iconPath);
                return;
            }
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(iconUrl)
                    .openConnection();
            conn.setConnectTimeout(DownloadManager.DOWNLOAD_CONNECT_TIMEOUT);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setDoInput(true);

            conn.setInstanceFollowRedirects(true);
            // The connection is made here, and with redirects followed the code is the final
            // response's status.
            int responseCode = conn.getResponseCode();
            // getContentLength gives -1 when the length is unknown, which fails the dataLength > 0
            // test below.
            long dataLength = conn.getContentLength();
            // The storage directory is chosen using the announced size, so the free-space check
            // compares that same directory against dataLength.
            String dir = Util.getAvailableStoreIconDir(mContext, dataLength);
            long freeSize = Util.getAvailableSize(dir);
            String storeIconPath = Util.getStoreIconPath(dir, gameID);

            if (!TextUtils.isEmpty(dir)) {
                File downloadDir = new File(dir);
                Log.d(TAG, "the dir " + dir + " is "
                        + (downloadDir.exists() ? "exits" : "don't exits"));
                if (downloadDir != null && !downloadDir.exists()) {
                    boolean mk = downloadDir.mkdirs();
                    Log.d(TAG, "the dir " + dir + " mk is " + mk);
                }
            }
            // When this fails (non-200, unknown length or too little space), the task ends with
            // ERROR_NO_MORE_SPACE for too little space, else ERROR_NETWORK.
            if (responseCode == HttpURLConnection.HTTP_OK && dataLength > 0
                    && freeSize >= dataLength) {
                BufferedInputStream bis = new BufferedInputStream(
                        conn.getInputStream());
                // inSampleSize 1 decodes at full resolution with no downscaling.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 1;
                option.inJustDecodeBounds = false;
                Log.d(TAG, "the download icon width is " + mIconWidth);
                Log.d(TAG, "the download icon height is " + mIconHeight);
                // decodeStream returns null for data it cannot decode. saveBitmap then writes
                // nothing, and the branch below still reports FINISH with storeIconPath.
                Bitmap bmp = BitmapFactory.decodeStream(bis, null, option);
                bis.close();
                // The bitmap is saved before recycle(), because compress needs the pixel data that
                // recycle frees.
                saveBitmap(bmp, storeIconPath);
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (mState == State.CANCELLING) {
                    mState = State.CANCEL;
                    Util.removeTmpFile(mContext, storeIconPath);
                    onCancel(true);
                } else {
                    mState = State.FINISH;
                    onFinish(storeIconPath);
                }
            } else {
                mState = State.ERROR;
                onError(freeSize < dataLength ? ErrorCode.ERROR_NO_MORE_SPACE : ErrorCode.ERROR_NETWORK);
            }
            conn.disconnect();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mState = State.ERROR;
            onError(ErrorCode.ERROR_IO);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mState = State.ERROR;
            onError(ErrorCode.ERROR_NETWORK);
        } catch (IOException e) {
            e.printStackTrace();
            mState = State.ERROR;
            onError(ErrorCode.ERROR_IO);
        } 
    }

    /**
     * Creates the file, makes it readable by everyone and writable only by the owner, then writes
     * JPEG at quality 100. Nothing is written when the bitmap is null or the path is empty.
     */
    private void saveBitmap(Bitmap bmp, String storeIconPath)
            throws IOException {
        if (bmp != null && !TextUtils.isEmpty(storeIconPath)) {
            File file = new File(storeIconPath);
            Log.d(TAG, "the icon path is " + storeIconPath);
            file.createNewFile();
            file.setReadable(true, false);
            file.setWritable(true, true);
            FileOutputStream fos = new FileOutputStream(storeIconPath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }
    }

    /**
     * Picks the smaller of the two rounded ratios so neither side drops below its target. Example:
     * a 400x300 image with a 100x100 target gives a height ratio of 3 and a width ratio of 4, so
     * the result is 3.
     */
    private int caculateInSampleSize(int imageWidth, int imageHeight,
            int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            // 计算图片的高宽和目标视图的高宽
            int heightRation = Math.round((float) imageHeight
                    / (float) reqHeight);
            int widthRation = Math.round((float) imageWidth / (float) reqWidth);

            if (heightRation < widthRation) {
                inSampleSize = heightRation;
            } else {
                inSampleSize = widthRation;
            }
        }
        return inSampleSize;
    }

    @Override
    public void run() {
        // Adding LESS_FAVORABLE to BACKGROUND lowers the worker one step below normal background
        // priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
                + Process.THREAD_PRIORITY_LESS_FAVORABLE);
        onStart();
        downloadPictureNoMark(mDownloadTaskInfo.getGameID(),
                mDownloadTaskInfo.getIconUrl(), mDownloadTaskInfo.getIconPath());
        // Once run() returns normally, state is IDLE whatever the download set.
        mState = State.IDLE;
    }

    /**
     * Every callback helper checks the listener for null, so a task with no listener runs
     * silently.
     */
    private void onStart() {
        if (mDownloadListener != null) {
            mDownloadListener.onStartDownload(mDownloadTaskInfo.getGameID(),
                    mDownloadTaskInfo.getGameName());
        }
    }

    private void onError(int errorCode) {
        if (mDownloadListener != null) {
            mDownloadListener.onError(errorCode, mDownloadTaskInfo.getGameID(),
                    mDownloadTaskInfo.getGameName());
        }
    }

    /**
     * isRunning is false only when cancel() tears down a WAITING task on the caller's thread.
     * Cancels made by the worker pass true.
     */
    private void onCancel(boolean isRunning) {
        if (mDownloadListener != null) {
            mDownloadListener.onCancel(mDownloadTaskInfo.getGameID(),
                    mDownloadTaskInfo.getGameName(), isRunning);
        }
    }

    private void onFinish(String downloadPath) {
        if (mDownloadListener != null) {
            mDownloadListener.onFinish(mDownloadTaskInfo.getGameID(),
                    mDownloadTaskInfo.getGameName(), downloadPath);
        }
    }

}
