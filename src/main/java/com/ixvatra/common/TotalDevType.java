/*
 * Holds the build's device type in a mutable static field that defaults to COMMON, and maps it to
 * a lowercase channel string. ProductInfoParser reads the same field to choose its key asset.
 * Changing the field after that parser is created therefore leaves the loaded key as it was but
 * changes the channel returned here.
 */
package com.ixvatra.common;

public class TotalDevType {
    /**
     * Public and non-final; assign it early, before any reader derives and caches a value from it.
     */
    public static DevType sTotalDevType = DevType.COMMON;

    /**
     * Most names are the constant in lowercase without underscores, but LETV_G1 keeps its
     * underscore and XW maps to "xinwu". ZHIYING has no case, so it keeps the initial value; for
     * example sTotalDevType = ZHIYING returns "common".
     */
    public static String getUMengChannel() {
        String channel = "common";
        switch (sTotalDevType) {
            case COMMON:{
                channel = "common";
            } break;

            case ALI:{
                channel = "ali";
            } break;

            case ALI_001:{
                channel = "ali001";
            } break;

            case ALI_002: {
                channel = "ali002";
            } break;

            case ALI_003: {
                channel = "ali003";
            } break;

            case ALI_004: {
                channel = "ali004";
            } break;

            case ALI_005: {
                channel = "ali005";
            } break;

            case ALI_006: {
                channel = "ali006";
            } break;

            case TV360:{
                channel = "tv360";
            } break;

            case SKYWORTH:{
                channel = "skyworth";
            } break;

            case LETV:{
                channel = "letv";
            } break;

            case LETV_G1:{
                channel = "letv_g1";
            } break;

            case ICNTV:{
                channel = "icntv";
            } break;

            case DAVID: {
                channel = "david";
            } break;

            case MEGO: {
                channel = "mego";
            } break;

            case SOFA: {
                channel = "sofa";
            } break;

            case IJIA: {
                channel = "ijia";
            } break;

            case TV7PO: {
                channel = "tv7po";
            } break;

            case  DANGBEI:{
                channel = "dangbei";
            } break;

            case  KONKA:{
                channel = "konka";
            } break;

            case  MI_TV:{
                channel = "mitv";
            } break;

            case TV_HOME: {
                channel = "tvhome";
            } break;

            case SHEN_JIANG:
                channel = "shenjiang";
                break;

            case XW: {
                channel = "xinwu";
            } break;

            case XZX:
                channel = "xzx";
                break;
        }
        return channel;
    }

    /**
     * Neither switch over these constants depends on their declaration order.
     */
    public enum DevType {
        COMMON,
        ALI,
        ALI_001,
        ALI_002,
        ALI_003,
        ALI_004,
        ALI_005,
        ALI_006,
        ZHIYING ,
        TV360,
        SKYWORTH,
        LETV,
        LETV_G1,
        ICNTV,
        MEGO,
        DAVID,
        SOFA,
        IJIA,
        TV7PO,
        DANGBEI,
        KONKA,
        MI_TV,
        TV_HOME,
        SHEN_JIANG,
        XW,
        XZX,
    }
}
