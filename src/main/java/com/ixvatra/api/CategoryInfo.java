/*
 * Plain holder for one game category, filled through setters and read through getters with no
 * checks on the values.
 */
package com.ixvatra.api;

/*******************
 * 
 * 游戏分类信息
 *
 */
public class CategoryInfo {

     
    private String mCatName;
    private String mName;
    private String mSIconUrl;
    private String mIconUrl;
    private String mArg;
    private long   mGameNum;  
    
    public void setCatName(String name){
        mCatName = name;
    }
    
    public void setName(String name){
        mName = name;
    }
    
    public void setSIconUrl(String url){
        mSIconUrl = url;
    }
    
    public void setIconUrl(String url){
        mIconUrl = url;
    }
    
    public void setArg(String arg){
        mArg = arg;
    }
    
    /**
     * The count arrives as an int and is widened to long for storage, so getGameNum never goes
     * beyond the int range.
     */
    public void setGameNum(int num){
        mGameNum = num;
    }
    
    public String getCatName(){
        return mCatName;
    }
    
    public String getName(){
        return mName;
    }
    
    public String getSIconUrl(){
        return mSIconUrl;
    }
    
    public String getIconUrl(){
        return mIconUrl;
    }
    
    public String getArg(){
        return mArg;
    }
    
    public long getGameNum(){
        return mGameNum;
    }
}
