/*
 * Downloads a game file over HTTP, after first fetching an optional XML config file, and both
 * transfers resume from the length of an existing temp file by sending a Range header. Callers set
 * the task info and listeners, then call start(), which marks the task DOWNLOADING and hands it to
 * an executor. On the worker thread, run() calls download(), and download() calls
 * downloadCfgFile() before it builds the game request. The volatile mState is shared between the
 * worker and any thread calling pause() or cancel(): a running task is only asked to stop (PAUSING
 * or CANCELLING), and the worker completes that request at its checkpoints or inside the copy
 * loops. Results reach the caller through listener callbacks, and the config's res_path element
 * picks a data directory that must stay under the unzip base directory.
 */
package com.ixvatra.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixvatra.api.GameServiceURL;
import com.ixvatra.api.MediaFile;
import com.ixvatra.api.NetworkAllocID;
import com.ixvatra.api.State;
import com.ixvatra.api.Util;
import com.ixvatra.api.XuStorageManager;
import com.ixvatra.download.api.DownloadTaskInfo;
import com.ixvatra.download.api.ErrorCode;
import com.ixvatra.download.api.OnDownloadCfgListener;
import com.ixvatra.download.api.OnDownloadListener;

import debug.XuDebug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DownloadTask implements Runnable {				
	private static final String TAG = "DownloadTask";
	private Context mContext = null;
	/**
	 * Written by the caller's thread in pause(), cancel() and start(), and read by the worker
	 * before every buffer read, so volatile makes each change visible to the other thread without
	 * locking.
	 */
	private volatile int mState = State.WAITING;
	private OnDownloadListener mDownloadListener = null;
	private OnDownloadCfgListener mDownloadCfgListener = null;
	/**
	 * Supplies the user and device IDs for the server download URL, so it is read only when gameID
	 * is not -2.
	 */
	private NetworkAllocID mAllocID = null;
	/**
	 * Must be set through setDownloadInfo before pause(), cancel(), the getters or run() are
	 * called, because they all dereference it.
	 */
	private DownloadTaskInfo mDownloadTaskInfo = null;

	public DownloadTask(Context context) {
		mContext = context;
		mState = State.WAITING; 
	}

	public void setDownloadInfo(DownloadTaskInfo info, NetworkAllocID ai) {
		mDownloadTaskInfo = info;
		mAllocID = ai;
	}

	/**
	 * The state is set before the task is submitted, so a pause or cancel that arrives before the
	 * worker starts takes the PAUSING or CANCELLING branch, and download() completes it at its
	 * first checkpoint.
	 */
	public void start(ExecutorService exeService) {
		Log.d(TAG, "start download game");
		mState = State.DOWNLOADING;
		exeService.execute(this);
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
	
	/**
	 * In WAITING no worker is running, so the task goes straight to PAUSE and reports
	 * onPause(false) on the caller's thread. In any other state the worker is asked to stop, and
	 * it reports onPause(true) itself.
	 */
	public void pause() {
		Log.d(TAG, "stop download the game id " + mDownloadTaskInfo.getGameID() + ", the game name is "
				 + mDownloadTaskInfo.getGameName() + ", the state is " + mState);
		if(mState == State.WAITING) {
			mState = State.PAUSE;
			onPause(false);
		} else {
			mState = State.PAUSING; 
		}
	}
	
	/**
	 * As with pause(), a waiting task is cancelled at once and its temp game file is deleted here.
	 * Otherwise the worker deletes both temp files when it sees CANCELLING.
	 */
	public void cancel() {
		if(mState == State.WAITING) {
			mState = State.CANCEL; 
			Util.removeTmpFile(mContext, mDownloadTaskInfo.getGamePath());
			onCancel(false);
		} else {
			mState = State.CANCELLING;  
		}
	}
	
	public void setOnDownloadListener(OnDownloadListener listener) {
		mDownloadListener = listener;
	}
	
	public void setOnDownloadCfgListener(OnDownloadCfgListener listener) {
		mDownloadCfgListener = listener;
	}
	
	/**
	 * Steps run in order: a stop check, the config download, a second stop check, building the
	 * URL, working out the resume offset, sending the request, choosing a directory, copying the
	 * data, then renaming the file.
	 */
	private void download(long gameID, String gameUrl, String cfgUrl, String gamePath, String cfgPath) {
		if(mState == State.PAUSING) {
			Log.d(TAG, "the download stop");
			mState = State.PAUSE;
			onPause(true);
			return;
		} else if(mState == State.CANCELLING) {
			mState = State.CANCEL;
			Util.removeTmpFile(mContext, cfgPath);
			Util.removeTmpFile(mContext, gamePath);
			onCancel(true);
			return;
		}
		XuDebug.d(TAG, "cfgPath: " + cfgPath + " gamePath: " + gamePath);
		// The result is only logged; a failed or skipped config download does not by itself stop
		// the game download, only the state checks below do.
		boolean res = downloadCfgFile(gameID, cfgUrl, cfgPath);
		Log.d(TAG, "download cfg file complete is " + res);
		if(mState == State.PAUSING) {
			mState = State.PAUSE;
			Log.d(TAG, "the download stop");
			onPause(true);
			return;
		} else if(mState == State.PAUSE) {
			return;
		} else if(mState == State.CANCELLING) {
			mState = State.CANCEL;  
			Util.removeTmpFile(mContext, cfgPath);
			Util.removeTmpFile(mContext, gamePath);
			onCancel(true);
			return;
		}else if(mState == State.CANCEL) {
			Util.removeTmpFile(mContext, cfgPath);
			Util.removeTmpFile(mContext, gamePath);
			return;
		}
		StringBuilder url = new StringBuilder();
		// When gameID is -2 the URL from the task info is used as is; otherwise the server
		// endpoint is queried with gameid, userid and device_id.
		if(gameID == -2) {
			url.append(gameUrl);
		} else {
			url.append(GameServiceURL.SERVER + "/api/store/download_game.php");
			url.append("?");
			url.append("gameid=");
			url.append(gameID);
			url.append("&");
			url.append("userid=");
			url.append(mAllocID.getUserID());
			url.append("&");
			url.append("device_id=");
			url.append(mAllocID.getDeviceID());
		}
		Log.d(TAG, "the game download url is " + url.toString());
		BufferedOutputStream outstream = null;
		try {
			URL url_conn = new URL(url.toString());
			HttpURLConnection conn = (HttpURLConnection)url_conn.openConnection();
			conn.setConnectTimeout(DownloadManager.DOWNLOAD_CONNECT_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(true);
			// The resume offset is the size of the existing temp file, and parent is taken from
			// the temp path even when no file exists yet.
			long len = 0;
			String parent = null;
			if(!TextUtils.isEmpty(gamePath))
			{
				File filetmp = new File(gamePath);
				if(filetmp != null && filetmp.exists())
				{
					parent = filetmp.getParent();
					len = filetmp.length();
					XuDebug.d(TAG, "parent: "+parent+" len: "+len);
					if(len < 0)
					{
						len = 0;
					}
				}
				else if(filetmp != null && !filetmp.exists())
				{
					XuDebug.d(TAG, "First Download");
					parent = filetmp.getParent();
				}
			}
			// If the directory cannot be written directly, the partial file is deleted and the
			// transfer restarts from byte 0.
			if(!TextUtils.isEmpty(parent))
			{
				boolean flag = XuStorageManager.canOperateDirect(parent, mContext);
				if(flag == false)
				{
					Util.removeTmpFile(mContext, gamePath);
					len = 0;
				}
			}
			Log.d(TAG, "the game file length is " + len);
			// The Range header must be set before getContentLength(), because that call connects,
			// and HttpURLConnection rejects request properties once connected. For example,
			// 1048576 bytes on disk gives "bytes=1048576-", and a 206 reply then carries the
			// length of the remaining bytes only.
			conn.setRequestProperty("Range", "bytes=" + len + "-");
			long dataLen = conn.getContentLength();
			int code = conn.getResponseCode();
			// The name comes from the last segment of the final URL after redirects and decoding.
			// When a file type is set it is replaced, for example gameID 42 with type "apk" gives
			// "42.apk".
			String url_final = URLDecoder.decode(conn.getURL().toString(), "UTF-8");
			String filename = url_final.substring(url_final.lastIndexOf("/") + 1);
			Log.d(TAG, "the server game name is " + filename);
			if(!TextUtils.isEmpty(mDownloadTaskInfo.getFileType()))
			{
				filename = mDownloadTaskInfo.getGameID() + "." + mDownloadTaskInfo.getFileType();
			}
			// Without a parent, a directory sized for dataLen is chosen and a temp path is built
			// there. With a parent, the same happens when isInvalidPath returns false. If parent
			// stays null, freeSize stays 0.
			if(TextUtils.isEmpty(parent))
			{
				parent = XuStorageManager.getInstance(mContext).getDownloadFileDir(mContext, dataLen);
				if(parent != null)
					gamePath = XuStorageManager.getInstance(mContext).getTempDownloadFilePath(mContext, parent, gameID, filename);
			}
			else
			{
				if(!XuStorageManager.getInstance(mContext).isInvalidPath(mContext, parent))
				{
					parent = XuStorageManager.getInstance(mContext).getDownloadFileDir(mContext, dataLen);
					if(parent != null)
						gamePath = XuStorageManager.getInstance(mContext).getTempDownloadFilePath(mContext, parent, gameID, filename);
				}
			}
			long freeSize = 0;
			if(parent != null)
				freeSize = Util.getAvailableSize(parent);
			Log.d(TAG, "the download path is " + gamePath);
			Log.d(TAG, "the reponse code is " + code);
			Log.d(TAG, "the data length is " + dataLen);
			Log.d(TAG, "the free size is " + freeSize);
			Log.d(TAG, "the content header is " + conn.getHeaderFields().toString());
			// Data is streamed only for a 206 reply with enough free space. dataLen then becomes
			// the full file size, the bytes on disk plus the bytes remaining.
			if(code == HttpURLConnection.HTTP_PARTIAL && freeSize >= dataLen) {
				dataLen = len + dataLen;
				BufferedInputStream instream = new BufferedInputStream(conn.getInputStream());
				// A directly writable directory gets a FileOutputStream in append mode, which
				// continues the existing partial file; other directories are written through
				// MediaFile via the content resolver.
				boolean canOperateDirect = XuStorageManager.canOperateDirect(parent, mContext);
				if(canOperateDirect)
				{
					outstream = new BufferedOutputStream(new FileOutputStream(gamePath, true));
				}
				else
				{
					outstream = new BufferedOutputStream(new MediaFile(mContext.getContentResolver(), 
							new File(gamePath)).write());
				}
				byte[] buffer = new byte[DownloadManager.BUFFER_SIZE];
				long gameLen = len;
				int size = 0;
				int lastPercent = 0;
				int percent = 0;
				Log.d(TAG, "the game state is " + mState);
				// The state is checked before each read, so a pause or cancel takes effect within
				// one buffer. For example, 300 of 1200 bytes gives 25 percent. A callback fires
				// only when the whole percent changes, and it is capped at 99 so that 100 is
				// reported only after the file is finalized.
				while(mState == State.DOWNLOADING && (size = instream.read(buffer)) != -1) {
					outstream.write(buffer, 0, size);
					gameLen = gameLen + size;
					percent = (int)(100 * gameLen/ dataLen);
					if(lastPercent != percent) {
						lastPercent = percent;
						if(percent >= 100) {
							percent = 99;
						}
						onUpdate(gamePath, percent);  
					}
				} 
				Log.d(TAG, "the game download size is " + gameLen);
				// PAUSING and CANCELLING are resolved before the streams close. The matching
				// branches after close therefore only fire if a request arrives during flush or
				// close.
				if(mState == State.PAUSING) {
					Log.d(TAG, "the download stop");
					mState = State.PAUSE;
					onPause(true);
				}else if(mState == State.CANCELLING) {
					mState = State.CANCEL; 
					Util.removeTmpFile(mContext, cfgPath);
					Util.removeTmpFile(mContext, gamePath);
					onCancel(true);
				}
				outstream.flush();
				outstream.close();
				instream.close();
				conn.disconnect();
				// A state still at DOWNLOADING means the loop ended at end of stream rather than
				// by a stop request.
				if(mState == State.DOWNLOADING) {
					String storePath = XuStorageManager.getInstance(mContext).getStoreDownloadFilePath(mContext, parent, gameID, filename);
					File desf = new File(storePath);
					File sourf = new File(gamePath);
					boolean renameflag = XuStorageManager.canOperateDirect(sourf.getAbsolutePath(), mContext);
					// When the temp file is not directly writable it is not renamed, and finish is
					// reported with the temp path. That happens only if all bytes arrived;
					// otherwise the method returns with no callback.
					if(renameflag == false)
					{
						if(gameLen >= dataLen) {
							mState = State.FINISH;
							Log.d(TAG, "download file over");
							onUpdate(gamePath, 100);
							onFinish(gamePath); 
						}
						return;
					}
					// The temp file is moved to its store path. chmod 644 makes it readable by
					// others, and a failure of that command is only printed.
					if(sourf.renameTo(desf) == false) {
						Log.d(TAG, "change name fail");
						mState = State.ERROR;
						onError(ErrorCode.ERROR_CHANGE_FILE_NAME); 
						return;
					} else {
						try {
							Runtime.getRuntime().exec(new String[] { "chmod", "644", storePath });
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Finish is reported only when the bytes received reach the expected total.
					if(gameLen >= dataLen) {
						mState = State.FINISH;
						Log.d(TAG, "download file over");
						onUpdate(gamePath, 100);
						onFinish(storePath); 
					}	
				} else if(mState == State.PAUSING) {
					Log.d(TAG, "the download stop");
					mState = State.PAUSE;
					onPause(true);
				} else if(mState == State.CANCELLING) {
					mState = State.CANCEL; 
					Util.removeTmpFile(mContext, cfgPath);
					Util.removeTmpFile(mContext, gamePath);
					onCancel(true);
				}
			} else {
				// A 200 reply whose Content-Length does not exceed the bytes already on disk is
				// treated as already complete. For example, 5000 bytes on disk and a 5000-byte
				// reply finishes without any transfer. The suffix is .apk or .opk, based on the
				// server file name.
				if(code == HttpURLConnection.HTTP_OK && len >= dataLen)
				{
					if(mState == State.DOWNLOADING) {
						String suffix;
						if(filename.endsWith(".apk"))
						{
							suffix = ".apk";
						}
						else
						{
							suffix = ".opk";
						}
						String storePath = Util.getStoreDownloadFilePath(parent, gameID, suffix);
						File desf = new File(storePath);
						File sourf = new File(gamePath);
						boolean renameflag = XuStorageManager.canOperateDirect(sourf.getAbsolutePath(), mContext);
						if(renameflag == false)
						{
							mState = State.FINISH;
							Log.d(TAG, "download file over");
							onUpdate(gamePath, 100);
							onFinish(sourf.getAbsolutePath()); 
							return;
						}
						else if(sourf.renameTo(desf) == false) {
							Log.d(TAG, "change name fail");
							mState = State.ERROR;
							onError(ErrorCode.ERROR_CHANGE_FILE_NAME);
						} else {
							try {
								Runtime.getRuntime().exec(new String[] { "chmod", "644", storePath });
							} catch (IOException e) {
								e.printStackTrace();
							}
							mState = State.FINISH;
							Log.d(TAG, "download file over");
							onUpdate(gamePath, 100);
							onFinish(storePath);
						}
					} else if(mState == State.PAUSING) {
						Log.d(TAG, "the download stop");
						mState = State.PAUSE;
						onPause(true);
					} else if(mState == State.CANCELLING) {
						mState = State.CANCEL; 
						Util.removeTmpFile(mContext, cfgPath);
						Util.removeTmpFile(mContext, gamePath);
						onCancel(true);
					}
				}
				else
				{
					// Lack of space takes priority. A 200 reply means the server ignored the range
					// while a partial file exists, which is a server error. Any other status, such
					// as 404, counts as a network error.
					mState = State.ERROR; 
					int err = ErrorCode.ERROR_NETWORK;
					if(freeSize < dataLen)
					{
						err = ErrorCode.ERROR_NO_MORE_SPACE; 
					}
					else if(code == HttpURLConnection.HTTP_OK)
					{
						err = ErrorCode.ERROR_SERVER; 
					}
					onError(err);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			onError(ErrorCode.ERROR_NETWORK);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			onError(ErrorCode.ERROR_NETWORK_TIMEOUT);
		} catch (IOException e) {
			if(outstream != null) {
				try {
					outstream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
			onError(ErrorCode.ERROR_IO);
		}
	}
	
	@Override
	public void run() {
		Log.d(TAG, "run download game");
		android.os.Process.setThreadPriority(13);
		onStart();
		download(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameUrl(), mDownloadTaskInfo.getCfgUrl(), mDownloadTaskInfo.getGamePath(), mDownloadTaskInfo.getCfgPath());
		mState = State.IDLE;
	}
	
	/**
	 * Returns false when there is no config URL. Returns true without any transfer or onCfgFinish
	 * when cfgPath already ends in ".cfg". Otherwise it resumes into a .cfg.tmp file, renames it
	 * to .cfg and parses it, and it returns true only if the state is still DOWNLOADING at the
	 * end.
	 */
	private boolean downloadCfgFile(long gameID, String cfgUrl, String cfgPath) {
		if(TextUtils.isEmpty(cfgUrl)) {
			return false;
		}
		if(!TextUtils.isEmpty(cfgPath) && cfgPath.endsWith(".cfg")) { 
			return true;
		}
		try {
			URL url = new URL(cfgUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(DownloadManager.DOWNLOAD_CONNECT_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept-Encoding", "identity");
			conn.setDoInput(true);
			conn.setInstanceFollowRedirects(true);
			long len = 0;
			String parent = null;
			if(!TextUtils.isEmpty(cfgPath)) {
				File filetmp = new File(cfgPath);
				if(filetmp != null && filetmp.exists()) {
					parent = filetmp.getParent();
					len = filetmp.length();
					if(len < 0) {
						len = 0;
					}
				} 
			}
			Log.d(TAG, "the cfg file length is " + len);
			conn.setRequestProperty("Range", "bytes=" + len + "-");
			long dataLen = conn.getContentLength();
			int code = conn.getResponseCode();
			// When no partial file exists, including when a cfgPath was given but its file is
			// missing, the directory is chosen for dataLen and the path becomes gameID-based with
			// ".cfg.tmp".
			if(TextUtils.isEmpty(parent)) {
				parent = Util.getAvailableStoreCfgDir(mContext, dataLen);
				cfgPath = Util.getStoreCfgPath(parent, gameID, ".cfg.tmp");
			}
			long freeSize = Util.getAvailableSize(parent);
			Log.d(TAG, "the download cfg path is " + cfgPath);
			Log.d(TAG, "the reponse code is " + code);
			Log.d(TAG, "the data length is " + dataLen);
			Log.d(TAG, "the free size is " + freeSize);
			Log.d(TAG, "the content header is " + conn.getHeaderFields().toString());
			if(code == HttpURLConnection.HTTP_PARTIAL && freeSize >= dataLen) {
				dataLen = len + dataLen;
				BufferedInputStream instream = new BufferedInputStream(conn.getInputStream());
				BufferedOutputStream outstream = new BufferedOutputStream(new FileOutputStream(cfgPath, true));
				byte[] buffer = new byte[DownloadManager.BUFFER_SIZE];
				long gameLen = len;
				int size = 0;
				int percent = 0;
				Log.d(TAG, "the state is " + mState);
				// Unlike the game loop, percent here is not capped, so 100 can be reported before
				// the rename.
				while(mState == State.DOWNLOADING && (size = instream.read(buffer)) != -1) {
					outstream.write(buffer, 0, size);
					gameLen = gameLen + size;
					if(percent != (int)(100 * gameLen / dataLen)) {
						percent = (int)(100 * gameLen / dataLen);
						onCfgUpdate(cfgPath, percent);
					}
				} 
				Log.d(TAG, "the cfg download size is " + gameLen);
				if(mState == State.PAUSING) {
					Log.d(TAG, "the download cfg pause");
					mState = State.PAUSE;
					onPause(true);
				} else if(mState == State.CANCELLING) {
					mState = State.CANCEL; 
					Util.removeTmpFile(mContext, cfgPath);
					onCancel(true);
				}
				outstream.flush();
				outstream.close();
				instream.close();
				conn.disconnect();
				if(mState == State.DOWNLOADING) {
					String storePath = Util.getStoreCfgPath(parent, gameID, ".cfg");
					File desf = new File(storePath);
					File sourf = new File(cfgPath);
					if(sourf.renameTo(desf) == false) {
						Log.d(TAG, "change name fail");
						mState = State.ERROR;
						onError(ErrorCode.ERROR_CHANGE_FILE_NAME); 
						return false;
					} else {
						try {
							Runtime.getRuntime().exec(new String[] { "chmod", "644", storePath });
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// The data directory parsed from the config is passed along with the stored
					// config path.
					String dataStorePath = paraseCfg(storePath);
					onCfgFinish(storePath, dataStorePath); 
				} else if(mState == State.PAUSING) {
					Log.d(TAG, "the download cfg pause");
					mState = State.PAUSE;
					onPause(true);
				} else if(mState == State.CANCELLING) {
					mState = State.CANCEL; 
					Util.removeTmpFile(mContext, cfgPath);
					onCancel(true);
				} 
			} else {
				// A 200 reply covered by the bytes already on disk counts as complete, the same
				// rule as in download().
				if(code == HttpURLConnection.HTTP_OK && len >= dataLen) {
					if(mState == State.DOWNLOADING) {
						String storePath = Util.getStoreCfgPath(parent, gameID, ".cfg");
						File desf = new File(storePath);
						File sourf = new File(cfgPath);
						if(sourf.renameTo(desf) == false) {
							Log.d(TAG, "change name fail");
							mState = State.ERROR;
							onError(ErrorCode.ERROR_CHANGE_FILE_NAME);
						} else {
							try {
								Runtime.getRuntime().exec(new String[] { "chmod", "644", storePath });
							} catch (IOException e) {
								e.printStackTrace();
							}
							String dataStorePath = paraseCfg(storePath);
							onCfgFinish(storePath, dataStorePath);
						}
					} else if(mState == State.PAUSING) {
						Log.d(TAG, "the download cfg pause");
						mState = State.PAUSE;
						onPause(true);
					} else if(mState == State.CANCELLING) {
						mState = State.CANCEL; 
						Util.removeTmpFile(mContext, cfgPath);
						onCancel(true);
					}
				} else {
					mState = State.ERROR; 
					int err = ErrorCode.ERROR_NETWORK;
					if(freeSize < dataLen) {
						err = ErrorCode.ERROR_NO_MORE_SPACE; 
					} else if(code == HttpURLConnection.HTTP_OK) {
						err = ErrorCode.ERROR_SERVER; 
					}
					onError(err);
				}
			}
			// False here covers pause, cancel, rename errors and HTTP errors, and each of those
			// has already sent its own callback.
			return mState == State.DOWNLOADING;
		}//end try
		catch (MalformedURLException e) {
			e.printStackTrace();
			onError(ErrorCode.ERROR_NETWORK);
		}
		catch (SocketTimeoutException e) {
			e.printStackTrace();
			onError(ErrorCode.ERROR_NETWORK_TIMEOUT);
		}
		catch (IOException e) {
			// Unlike download(), an I/O failure deletes the partial config file, so the next
			// attempt starts from byte 0.
			e.printStackTrace();
			Util.removeTmpFile(mContext, cfgPath);
			onError(ErrorCode.ERROR_IO);
		}
		return false;
	}
	
	/**
	 * These helpers run on the worker thread, except the isRunning=false calls from pause() and
	 * cancel(). Each one does nothing while its listener is null.
	 */
	private void onStart() {
		if(mDownloadListener != null) {
			mDownloadListener.onStartDownload(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName());
		}
	}
	
	private void onUpdate(String filePath, int percent) {
		if(mDownloadListener != null) {
			mDownloadListener.onUpdateProgress(mDownloadTaskInfo.getGameID(), 
					mDownloadTaskInfo.getGameName(), filePath, percent);
		}
	}
	
	private void onError(int errorType) {
		if(mDownloadListener != null) {
			mDownloadListener.onError(errorType, mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName());
		}
	}
	
	/**
	 * isRunning tells the listener whether the worker completed the stop (true) or the task was
	 * still waiting (false).
	 */
	private void onPause(boolean isRunning) {
		if(mDownloadListener != null) {
			mDownloadListener.onPause(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName()
					, isRunning);
		}
	}
	
	private void onCancel(boolean isRunning) {
		if(mDownloadListener != null) {
			mDownloadListener.onCancel(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName()
					, isRunning);
		}
	}
	
	private void onFinish(String gamePath) {
		if(mDownloadListener != null) {
			mDownloadListener.onFinish(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName()
					, gamePath);
		}
	}
	
	private void onCfgUpdate(String filePath, int percent) {
		if(mDownloadCfgListener != null) {
			mDownloadCfgListener.onUpdateProgress(mDownloadTaskInfo.getGameID(), 
					mDownloadTaskInfo.getGameName(), filePath, percent);
		}
	}
	
	private void onCfgFinish(String cfgPath, String dataStorePath) {
		if(mDownloadCfgListener != null) {
			mDownloadCfgListener.onFinish(mDownloadTaskInfo.getGameID(), mDownloadTaskInfo.getGameName()
					, cfgPath, dataStorePath);
		}
	}
	
	/**
	 * Pull-parses the config XML and takes the text of the first res_path element that is not
	 * empty. If there is none, or parsing fails, it falls back to the default data package
	 * directory.
	 */
	private String paraseCfg(String cfgPath) {
		String storePath = "";
		if(!TextUtils.isEmpty(cfgPath)) {
			try { 
				XmlPullParserFactory fac = XmlPullParserFactory.newInstance(); 
				XmlPullParser parser = fac.newPullParser(); 
				FileInputStream in = new FileInputStream(cfgPath);
				parser.setInput(new BufferedInputStream(in), "UTF-8"); 
				int eventType = parser.getEventType(); 
				while (eventType != XmlPullParser.END_DOCUMENT){ 
		        	String nodeName = parser.getName(); 
		            switch(eventType){ 
		                case XmlPullParser.START_DOCUMENT: 
		                    break; 
		                case XmlPullParser.START_TAG: 
		                    if("res_path".equals(nodeName)) 
		                    {
		                    	storePath = parser.nextText();
		                    } 
		                    break; 
		                    //元素结束事件 
		                case XmlPullParser.END_TAG: 
		                    break; 
		                } 
		    			// stop at the first non-empty res_path
		    			if(!TextUtils.isEmpty(storePath)) {
		    				break;
		    			} else {
		    				eventType = parser.next();
		    			}
		        	} 
		        	// The stream is closed only when parsing finishes normally.
		        	in.close();
		    	} catch (XmlPullParserException e) { 
		    		e.printStackTrace(); 
		    	} catch (FileNotFoundException e) { 
		    		e.printStackTrace(); 
		    	} catch (IOException e) { 
		    		e.printStackTrace(); 
		    	} 
			}
	       // Trimming first makes a res_path of only whitespace count as absent.
	       if(TextUtils.isEmpty(storePath.trim())) {
	    	   storePath = Util.getDownloadDataPackageDir(mContext);
	       } else {
	    	   storePath = storePath.trim();
	    	   String baseDir = Util.getUnzipBaseDir(mContext);
	    	   // The path is always placed under the base directory. For example, "/games/x"
	    	   // becomes base + "/games/x", and "games/x" becomes base + "/" + "games/x".
	    	   if(storePath.charAt(0) == '/') {
	    		   storePath = baseDir + storePath;
	    	   } else {
	    		   storePath = baseDir + File.separator + storePath;
	    	   }
	    	   // A value such as "../../x" resolves outside the base directory, so it is replaced
	    	   // with the default directory.
	    	   if(!isInsideDir(baseDir, storePath)) {
	    		   storePath = Util.getDownloadDataPackageDir(mContext);
	    	   }
	       }
	       Log.d(TAG, "parse the data store path is " + storePath); 
	       return storePath;
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and symbolic links. The trailing separator
	 * stops "/data/base2" from matching "/data/base". Any IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
