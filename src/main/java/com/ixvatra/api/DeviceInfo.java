/*
 * Describes this device to the server as a lazily created singleton. The constructor fixes most
 * values: the type is always TV, the resolution and GPU name are constant strings and the ROM size
 * is a constant. The product ID, processor count and available memory are read from the running
 * system. The getters only return these stored values, so nothing changes after the first
 * construction.
 */
package com.ixvatra.api;

import android.content.Context;
import android.util.Log;

import com.ixvatra.common.ProductInfoParser;

/*****************************************
 * 
 * 设备信息
 * 
 *
 */
public class DeviceInfo {

    private final static String TAG = "DeviceInfo";
    
    public static enum DevieType{
        TV,
        PHONE,
        TABLET,
        CAR
    };
    
    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads without each read taking the lock.
     */
    private static volatile DeviceInfo mInstance = null;
    
    private Context  mContext  = null;
    private DevieType mDeviceType = null;         /**
                                              * device type
                                              */

    private String    mProductID   = null;                    /**
                                              * product id
                                              */
    private String    mResolution  = null;                    /**
                                              * screen resolution
                                              */
    private int       mCPUCoreNum;                            /**
                                               * cpu core number
                                               */
    private String    mGPUName     = null;                    /**
                                              * GPU
                                              */
    private long        mRAMSize;                               /**
                                                 * RAM Size
                                                 */
    private long        mROMSize;                               /**
                                                 * ROM size
                                                 */
    
    public static DeviceInfo getInstance(Context ctx){
        if(mInstance==null){
            synchronized (DeviceInfo.class) {
                if(mInstance==null){
                    mInstance = new DeviceInfo(ctx);
                }
            }
        }
        return mInstance;
    }
    
    /**
     * When reached through getInstance, only the first caller's context is kept, and contexts
     * passed on later calls are ignored.
     */
    public DeviceInfo(Context ctx){
        mContext = ctx;
        mDeviceType = DevieType.TV;
        mProductID = ProductInfoParser.getInstance(ctx).getProductID();
        mResolution = "1280x720";
        // Counts the processors available to the JVM at construction time and is not refreshed
        // afterwards.
        mCPUCoreNum = Runtime.getRuntime().availableProcessors();
        mGPUName = "MALI-400";
        mRAMSize = Util.getAvailableMemory(ctx);
        mROMSize = 8192L;
        Log.d(TAG, "the product id is " + mProductID);
    }
    
    /**
     * Maps the enum to the server strings in DeviceType; CAR has no constant there, so it uses the
     * literal "car". Because the constructor fixes the type to TV, this returns "tv".
     */
    public String getDeviceType(){
    	String type = DeviceType.TV;
        switch(mDeviceType){
            case TV:
                type = DeviceType.TV;
                break;
            case PHONE:
                type = DeviceType.PHONE;
                break;
            case TABLET:
                type = DeviceType.TABLET;
                break;
            case CAR:
                type = "car";
                break;
            default:
                break;
        }
        return type;
    }
    
    public String getProductID(){
        return mProductID;
    }
    
    public String getReslution(){
        return mResolution;
    }
    
    public int getCPUCoreNum(){
        return mCPUCoreNum;
    }
    
    public String getGPUName(){
        return mGPUName;
    }
    
    public long getRAMSize(){
        return mRAMSize;
    }
    
    public long getROMSize(){
        return mROMSize;
    }
}
