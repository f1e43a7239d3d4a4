package com.ixvatra.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.Util;
import com.ixvatra.download.api.DownloadTaskInfo;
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
     * it on the executor thread. The constructor sets 1, start() sets 2, cancel() sets 6 or 7, the
     * download sets 5, 7 or 8, and run() sets 0.
     */
    private volatile int mState;
    private NetworkAllocID mAllocID;
    private DownloadTaskInfo mDownloadTaskInfo;

    private int mIconWidth;
    private int mIconHeight;

    public DownloadIconTask(Context context) {
        this.mContext = context;
        mState = 1;
    }

    public void setDownloadInfo(DownloadTaskInfo downloadTaskInfo, NetworkAllocID allocID) {
        this.mDownloadTaskInfo = downloadTaskInfo;
        this.mAllocID = allocID;
    }

    public void start(ExecutorService executorService) {
        mState = 2;
        executorService.execute(this);
    }

    /**
     * Only a task still in state 1 is torn down here, with onCancel(false). Any other state just
     * becomes 6, and the worker acts on that at its next check.
     */
    public void cancel() {
        if (mState == 1) {
            mState = 7;
            // setDownloadInfo() must have been called first, since the icon path comes from
            // mDownloadTaskInfo.
            Util.removeTmpFile(mContext, mDownloadTaskInfo.getIconPath());
            onCancel(false);
        } else {
            mState = 6;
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

    private void downloadPictureNoMark(long gameID, String iconUrl,
            String iconPath) {
        // State 6 is checked before any network work and again after the save. A cancel that
        // arrives mid-transfer still lets the write finish, then deletes the file.
        if (mState == 6) {
            mState = 7;
            Util.removeTmpFile(mContext, iconPath);
            onCancel(true);
            return;
        }
        // An icon already at iconPath counts as finished without touching the network.
        if (!TextUtils.isEmpty(iconPath)) {
            File downloadFile = new File(iconPath);
            if (downloadFile.exists()) {
                mState = 8;
                onFinish(iconPath);
                return;
            }
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(iconUrl)
                    .openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setDoInput(true);

            conn.setInstanceFollowRedirects(true);
            // getResponseCode() opens the connection. getContentLength() is -1 when the server
            // sends no length, and then the check below skips the download.
            int responseCode = conn.getResponseCode();
            long dataLength = conn.getContentLength();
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
            // error 0 for too little space, else 3.
            if (responseCode == HttpURLConnection.HTTP_OK && dataLength > 0
                    && freeSize >= dataLength) {
                BufferedInputStream bis = new BufferedInputStream(
                        conn.getInputStream());
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inSampleSize = 1;
                option.inJustDecodeBounds = false;
                Log.d(TAG, "the download icon width is " + mIconWidth);
                Log.d(TAG, "the download icon height is " + mIconHeight);
                // This decodes at full size (inSampleSize 1), so a very large image can throw the
                // OutOfMemoryError caught below.
                Bitmap bmp = BitmapFactory.decodeStream(bis, null, option);
                bis.close();
                // The icon is always re-encoded as JPEG, whatever format was served.
                saveBitmap(bmp, storeIconPath);
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (mState == 6) {
                    mState = 7;
                    Util.removeTmpFile(mContext, storeIconPath);
                    onCancel(true);
                } else {
                    mState = 8;
                    onFinish(storeIconPath);
                }
            } else {
                mState = 5;
                onError(freeSize < dataLength ? 0 : 3);
            }
            conn.disconnect();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            mState = 5;
            onError(2);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mState = 5;
            onError(3);
        } catch (IOException e) {
            e.printStackTrace();
            mState = 5;
            onError(2);
        } 
    }

    private void saveBitmap(Bitmap bmp, String storeIconPath)
            throws IOException {
        if (bmp != null && !TextUtils.isEmpty(storeIconPath)) {
            File file = new File(storeIconPath);
            Log.d(TAG, "the icon path is " + storeIconPath);
            file.createNewFile();
            // Readable by everyone, writable by the owner only.
            file.setReadable(true, false);
            file.setWritable(true, true);
            FileOutputStream fos = new FileOutputStream(storeIconPath);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        }
    }

    /**
     * Returns the smaller of the two rounded ratios. For 400x300 into 100x100, width 4 and height
     * 3 give 3. When neither side is larger than the target, it returns 1.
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
        // Runs below normal background priority so icon work yields to other threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND
                + Process.THREAD_PRIORITY_LESS_FAVORABLE);
        onStart();
        downloadPictureNoMark(mDownloadTaskInfo.getGameID(),
                mDownloadTaskInfo.getIconUrl(), mDownloadTaskInfo.getIconPath());
        // Once run() returns normally, state is 0 whatever the download set.
        mState = 0;
    }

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
