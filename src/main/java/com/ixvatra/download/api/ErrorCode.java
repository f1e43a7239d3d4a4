package com.ixvatra.download.api;

/**
 * These codes overlap numerically with DownloadMessage states, for example 0 here and
 * DOWNLOAD_WAITING, so keep the two apart.
 */
public interface ErrorCode {
	/**
	 * if the storage has no more space
	 */
	public static final int ERROR_NO_MORE_SPACE = 0;
	/**
	 * if the network timeout problem have occurred
	 */
	public static final int ERROR_NETWORK_TIMEOUT = 1;
	/**
	 * if the IO problem have occurred
	 */
	public static final int ERROR_IO = 2;
	/**
	 * if the network problem have occurred
	 */
	public static final int ERROR_NETWORK = 3;
	/**
	 * if changing the file name failed
	 */
	public static final int ERROR_CHANGE_FILE_NAME = 4;
	/**
	 * if the server have problem
	 */
	public static final int ERROR_SERVER = 5;
	
	/**
	 * This is distinct from the state DOWNLOAD_NO_STORAGE, which is 8.
	 */
	public static final int ERROR_NO_STORAGE = 6;
}
