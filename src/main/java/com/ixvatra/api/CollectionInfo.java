/*
 * Holds one game collection's ID, name, description and image URL, and can be passed between
 * Android components as a Parcelable.
 */
package com.ixvatra.api;

import android.os.Parcel;
import android.os.Parcelable;

public class CollectionInfo implements Parcelable {
    
    private long   mCollID;
    private String mCollName;
    private String mCollDesc;
    private String mCollImgUrl;
    
    public void setCollID(long id){
        mCollID = id;
    }
    public void setCollName(String name){
        mCollName = name;
    }
    
    public void setCollDesc(String desc){
        mCollDesc = desc;
    }
    
    public void setCollImgUrl(String url){
        mCollImgUrl = url;
    }
    
    public long getCollID(){
        return mCollID;
    }
    
    public String getCollName(){
        return mCollName;
    }
    
    public String getCollDesc(){
        return mCollDesc;
    }
    
    public String getCollImgUrl(){
        return mCollImgUrl;
    }
    /**
     * Zero declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
 
    public static final Parcelable.Creator<CollectionInfo> CREATOR
           = new Creator<CollectionInfo>(){
        
        @Override
		public CollectionInfo[] newArray(int size){
            return new CollectionInfo[size];
        }

        @Override
		public CollectionInfo createFromParcel(Parcel source) {
            // Fields are read back in exactly the order writeToParcel writes them, one long and
            // then three strings; changing only one side shifts every later field.
            CollectionInfo info = new CollectionInfo();
            info.setCollID(source.readLong());
            info.setCollName(source.readString());
            info.setCollDesc(source.readString());
            info.setCollImgUrl(source.readString());
            return info;
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mCollID);
        dest.writeString(mCollName);
        dest.writeString(mCollDesc);
        dest.writeString(mCollImgUrl);
    }
}
