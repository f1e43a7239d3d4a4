/*
 * Integer state codes covering download, unpack and install stages plus a few general states; the
 * values run from -1 to 22 and no two constants share a number, so a new state needs an unused
 * value.
 */
package com.ixvatra.api;

/********************************
 * 
 * 
 * 管理器状态接口
 * 
 *
 */
public interface State {

    int UNKNOWN = -1;                                       /**
                                                             * 未知状态
                                                             */
    int IDLE = 0;                                           /**
                                                             * 空闲状态
                                                             */
    int WAITING = 1;                                        /**
                                                             * 等待状态
                                                             */
    int DOWNLOADING = 2;                                    /**
                                                             * 下载状态
                                                             */
    int PAUSING = 3;                                        /**
                                                             * 暂停中
                                                             */
    int PAUSE = 4;
    int ERROR = 5;
    int CANCELLING = 6;
    int CANCEL = 7;
    int FINISH = 8;
    /**
     * The unpack constants follow the same pattern as the download ones above: an in-progress form
     * ending in -ING, followed by its settled form.
     */
    int UNPACKWAITING = 9;
    int UNPACKING = 10;
    int UNPACKERROR = 11;
    int UNPACKSTOPPING = 12;
    int UNPACKSTOP = 13;
    int UNPACKCANCELLING = 14;
    int UNPACKCANCEL = 15;
    int UNPACKED = 16;
    int INSTALLING = 17;
    int INSTALLED = 18;
    int UNINSTALLING = 19;
    int UNINSTALLED = 20;
    
    /**
     * These two sit after the install states and take the next free numbers.
     */
    int CALCULATE = 21;
    int PREPARE = 22;
}
