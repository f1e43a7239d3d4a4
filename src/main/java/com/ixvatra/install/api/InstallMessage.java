/*
 * Shared constants for the unpack-and-install flow: integer message codes, Intent extra key names
 * and broadcast action strings that senders and receivers must agree on exactly.
 */
package com.ixvatra.install.api;

public interface InstallMessage {
    /**
     * Message codes are consecutive from 0 to 7 and pair by name with the ACTION_UNPACK_* strings
     * below, so a switch over them must cover each value.
     */
    final static int MSG_UNPACK_WAITING = 0;
    final static int MSG_UNPACK_START = 1;
    final static int MSG_UNPACK_UPDATE = 2;
    final static int MSG_UNPACK_ERROR = 3;
    final static int MSG_UNPACK_STOP = 4;
    final static int MSG_UNPACK_CANCEL = 5;
    final static int MSG_UNPACK_FINISH = 6;
    final static int MSG_UNPACCK_CALCULATE = 7;

    /**
     * Intent extra keys; a receiver must read each key with the same value type the sender used,
     * for example EXTRA_GAME_ID is put as a long by PackageStateReceiver.
     */
    final static String EXTRA_COMPRESSED_PACKET_PATH = "compressed_packet_path";
    final static String EXTRA_PERCENT = "unpack_percent";
    final static String EXTRA_ERROR_CODE = "error_code";
    final static String EXTRA_GAME_NAME = "game_name";
    final static String EXTRA_GAME_ID = "game_id";
    final static String EXTRA_APK_PATH = "apk_path";
    final static String EXTRA_PACKAGE_PATH = "package_path";
    final static String EXTRA_PCK_INFO= "package_info";
    final static String EXTRA_DATA_PATH = "data_path";
    final static String EXTRA_IS_PACK = "msg_is_pack";
    final static String EXTRA_APK_STORE_PATH = "apk_store_path";

    /**
     * Broadcast actions; a receiver only gets one if its intent filter lists the identical string.
     */
    final static String ACTION_UNPACK_WAITING = "com.umido.ustation.unpack_waiting";
    final static String ACTION_UNPACK_START = "com.umido.ustation.unpack_start";
    final static String ACTION_UNPACK_UPDATE = "com.umido.ustation.unpack_update";
    final static String ACTION_UNPACK_ERROR = "com.umido.ustation.unpack_error";
    final static String ACTION_UNPACK_STOP = "com.umido.ustation.unpack_stop";
    final static String ACTION_UNPACK_CANCEL = "com.umido.ustation.unpack_cancel";
    final static String ACTION_UNPACK_FINISH = "com.umido.ustation.unpack_finish";
    final static String ACTION_UNPACK_CALCULATE = "com.umido.ustation.unpack_calculate";
    final static String ACTION_INSTALL_APK = "com.umido.ustation.install_apk";
    final static String ACTION_CANCEL_INSTALL_APK = "com.umido.ustation.cancel_install_apk";
    final static String ACTION_STOP_INSTALL_APK = "com.umido.ustation.stop_install_apk";
    /**
     * PackageStateReceiver sends this with EXTRA_IS_PACK and EXTRA_GAME_ID as a long when a package
     * other than this app is removed.
     */
    final static String ACTION_APK_UNINSTALL = "com.umido.xiaoyu.apk_uninstall";


}
