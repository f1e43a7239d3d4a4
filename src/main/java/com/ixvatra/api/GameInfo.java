/*
 * Carries the summary of one game, such as ID, name, icon URLs, download count, score, size,
 * language, category, version and controller support, and passes between components as a
 * Parcelable. The Parcel constructor and writeToParcel must list the thirteen fields in the same
 * order and types. CREATOR builds instances through that constructor. The two support flags cross
 * the parcel as ints, 1 for true and 0 for false.
 */
package com.ixvatra.api;

import android.os.Parcel;
import android.os.Parcelable;

/********************************
 * 
 * 游戏信息
 * 
 *
 */
public class GameInfo implements Parcelable{
    
    @SuppressWarnings("unused")
	private static final String TAG = "GameInfo";

    private long    mGameID;
    private String  mGameName;
    private String  mGameIconUrl;
    private String  mGameWIconUrl;
    private String  mGameVIconUrl;
    private long    mDownloadCnt;
    private int     mGameScore;
    private long    mGameSize;
    private String  mGameLang;
    private String  mGameCategory;
    private String  mGameVersion;
    private boolean mIsSupportJoystick;
    private boolean mIsSupportWheel;

    
    public GameInfo(){
        
    }
    
    /**
     * Reads in the order writeToParcel writes; a subclass calling this through super has exactly
     * these thirteen values consumed first.
     */
    public GameInfo(Parcel in) {
        mGameID = in.readLong();
        mGameName = in.readString();
        mGameIconUrl = in.readString();
        mGameWIconUrl = in.readString();
        mGameVIconUrl = in.readString();
        mDownloadCnt = in.readLong();
        mGameScore = in.readInt();
        mGameSize = in.readLong();
        mGameLang =in.readString();
        mGameCategory = in.readString();
        mGameVersion = in.readString();
        // Only the value 1 reads as true, and writeToParcel never writes anything but 1 or 0.
        mIsSupportJoystick = (in.readInt()==1)?true:false;
        mIsSupportWheel = (in.readInt()==1)?true:false;
    }

    public void setGameID(long id){
        mGameID = id;
    }
    
    public void setGameName(String name){
        mGameName = name;
    }
    
    public void setGameIconUrl(String iconUrl){
        mGameIconUrl = iconUrl;
    }
    
    public void setGameWIconUrl(String wUrl){
        mGameWIconUrl = wUrl;
    }
    
    public void setGameVIconUrl(String vUrl){
        mGameVIconUrl = vUrl;
    }
    
    public void setDownloadCnt(long cnt){
        mDownloadCnt = cnt;
    }
    
    public void setGameScore(int score){
        mGameScore = score;
    }
    
    public void setGameSize(long size){
        mGameSize = size;
    }
    
    public void setGameLang(String lang){
        mGameLang = lang;
    }
    
    public void setGameCategory(String cat){
        mGameCategory = cat;
    }
    
    public void setGameVersion(String version){
        mGameVersion = version;
    }
    
    /**
     * Any non-zero value counts as support, so 2 or -1 both give true, and the flag is written as
     * 1 when parcelled.
     */
    public void setSupportJoystick(int support){
        mIsSupportJoystick = (support==0)?false:true;
    }
    
    public void setSupportWheel(int support){
        mIsSupportWheel = (support==0)?false:true;
    }
    
    public long getGameID(){
        return mGameID;
    }

    public String getGameName(){
        return mGameName;
    }
    
    public String getGameIconUrl(){
        return mGameIconUrl;
    }
    
    public String getGameWIconUrl(){
        return mGameWIconUrl;
    }
    
    public String getGameVIconUrl(){
        return mGameVIconUrl;
    }
    
    public long getDownloadCnt(){
        return mDownloadCnt;
    }
    
    public int getGameScore(){
        return mGameScore;
    }
    
    public long getGameSize(){
        return mGameSize;
    }
    
    public String getGameLang(){
        return mGameLang;
    }
    
    public String getGameCategory(){
        return mGameCategory;
    }
    
    public boolean isSupportJoystick(){
        return mIsSupportJoystick;
    }
    
    public boolean isSupportWheel(){
        return mIsSupportWheel;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Always builds a plain GameInfo; newArray only allocates, so every slot in the new array is
     * null.
     */
    public static final Parcelable.Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        
        @Override
		public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
        
        @Override
		public GameInfo createFromParcel(Parcel source) {
            return new GameInfo(source);
        }
    };

    /**
     * This order is the parcel format read back by the Parcel constructor, so a new field must go
     * in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mGameID);
        dest.writeString(mGameName);
        dest.writeString(mGameIconUrl);
        dest.writeString(mGameWIconUrl);
        dest.writeString(mGameVIconUrl);
        dest.writeLong(mDownloadCnt);
        dest.writeInt(mGameScore);
        dest.writeLong(mGameSize);
        dest.writeString(mGameLang);
        dest.writeString(mGameCategory);
        dest.writeString(mGameVersion);
        dest.writeInt(mIsSupportJoystick?1:0);
        dest.writeInt(mIsSupportWheel?1:0);
    }
}
