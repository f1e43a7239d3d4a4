/*
 * Integer error codes numbered 0 to 4; each constant is implicitly public static final.
 */
package com.ixvatra.install.api;

public interface InstallErrorCode {
    final static int ERROR_NOT_FOND_FILE = 0;
    final static int ERROR_IO = 1;
    final static int ERROR_NO_MORE_SPACE = 2;
    final static int ERROR_ZIP_FILE = 3;
    final static int ERROR_SD_NONE = 4;

}
