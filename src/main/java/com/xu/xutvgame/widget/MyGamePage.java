/*
 * Drives one row of up to five downloaded-game slots inside a shared root view. The page type
 * picks either the upper or the lower row's view ids. Each slot's text view is the focus target,
 * and it is tagged with its slot index. Focus, key and click callbacks use that tag to find the
 * matching DownloadGameInfo. Icons are loaded at build time only for pages 0 and 1. Other pages
 * wait for loadPage, and recyclePage resets icons to the default drawable.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatra.NetworkImageLoader;
import com.ixvatra.download.api.DownloadGameInfo;
import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.view.RoundImageView;

import debug.XuDebug;

import java.util.ArrayList;

public class MyGamePage extends BasePage implements View.OnFocusChangeListener, View.OnKeyListener, View.OnClickListener{
    
    /**
     * Slot container ids. Each instance gets its own array, so the constructor can overwrite it
     * for a lower-row page without affecting other pages.
     */
    private int[] mViewsIds = new int[]{
            R.id.MyGamePageItem01,
            R.id.MyGamePageItem02,
            R.id.MyGamePageItem03,
            R.id.MyGamePageItem04,
            R.id.MyGamePageItem05
    };
    
    private int[] mViewsDownIds = new int[]{
            R.id.MyGameDownPageItem01,
            R.id.MyGameDownPageItem02,
            R.id.MyGameDownPageItem03,
            R.id.MyGameDownPageItem04,
            R.id.MyGameDownPageItem05         
    };
    
    private final String TAG = "CategoryUpPage";
    
    private Context mContext;
    private TextView[] mTextViews;
    private RoundImageView[] mImageViews;
    private ImageView[] mImageTextBgs;
    private View mMainView;
    private Drawable mDefaultDrawable;
    private Drawable mImageDrawable;
    private OnMyGameIconFocusChangeListner mFocusChangeListener;
    private View[] mViews;
    private int mIconWidth;
    private int mIconHeight;
    private ArrayList<DownloadGameInfo> mGameInfos;
    private int mPageNum;
    private OutOfPageListener mOfPageListener;
    private PageType mPageType;
    public MyGamePage(Context context, PageType pageType, ArrayList<DownloadGameInfo> gameInfos, 
            Drawable icon,
             Drawable bgIcon,
             int pageNum,   
             OnMyGameIconFocusChangeListner listener,
             View root,
             OutOfPageListener ofPageListener) {
        super();
        mContext = context;
        mMainView = root;
        mGameInfos = gameInfos;
        mDefaultDrawable = icon;
        mImageDrawable = bgIcon;
        mPageNum = pageNum;
        mFocusChangeListener = listener;
        mOfPageListener = ofPageListener;
        mPageType = pageType;
        // A lower-row page swaps in the lower-row ids before init. The two id arrays must be the
        // same length.
        if(mPageType == PageType.DownPage){
            for(int i = 0; i < mViewsIds.length; i++){
                mViewsIds[i] = mViewsDownIds[i];
            }
        }
        init();
    }
    
    
    @Override
    public View getView() {
        return mMainView;
    }
    
    private void init(){
        
        mViews = new View[mViewsIds.length];
        
        mTextViews = new TextView[mViewsIds.length];
        mImageViews = new RoundImageView[mViewsIds.length];
        mImageTextBgs = new ImageView[mViewsIds.length];
        
        for(int i = 0; i < mViewsIds.length; i++){
            mViews[i] = mMainView.findViewById(mViewsIds[i]);
            
            mTextViews[i] = (TextView) mViews[i].findViewById(R.id.TxvBaseGameItemText);
            mImageTextBgs[i] = (ImageView) mViews[i].findViewById(R.id.ImvBaseGameItemTextBg);
            // The tag is the slot index, read back by onFocusChange, onKey and onClick to index
            // mViews and mGameInfos.
            mTextViews[i].setTag(i);
            
            mTextViews[i].setOnFocusChangeListener(this);
            mTextViews[i].setOnKeyListener(this);
            
            // Slots past the end of the game list are hidden. They are not made focusable or
            // clickable here, though they still get the focus and key listeners.
            if(i >= mGameInfos.size()){
                mViews[i].setVisibility(View.GONE);
            }else{
                mImageTextBgs[i].setImageDrawable(mImageDrawable);
                mTextViews[i].setText(mGameInfos.get(i).getGameName());
                mTextViews[i].setFocusable(true);
                mTextViews[i].setFocusableInTouchMode(true);
                mTextViews[i].setOnClickListener(this);
            }

            mImageViews[i] = (RoundImageView) mViews[i].findViewById(R.id.ImvBaseGameItemIcon);
            // The icon never takes focus, so focus and clicks always land on the text view
            // carrying the index tag.
            mImageViews[i].setFocusable(false);
            mImageViews[i].setFocusableInTouchMode(false);
            mImageViews[i].setImageDrawable(mDefaultDrawable);
        }
        // Points the last filled slot's right focus at itself, so pressing right there keeps focus
        // on it. With 3 games, slot 2 points at itself.
        mTextViews[mGameInfos.size() - 1].setNextFocusRightId(mTextViews[mGameInfos.size() - 1].getId());
        
        // getDimension returns pixels as a float, and the cast truncates toward zero.
        mIconWidth = (int) mContext.getResources().getDimension(R.dimen.base_game_item_width);
        mIconHeight = (int) mContext.getResources().getDimension(R.dimen.base_game_item_height);
        
        // Only the first two pages fetch icons when they are built. Any other page shows the
        // default drawable until loadPage runs.
        if(mPageNum == 0 || mPageNum == 1){
            loadIcon();
        }
        
    }
    
    /**
     * Starts a network icon load for each filled slot at the resource icon size. Unlike loadPage,
     * it does not call unlock first and does not lock the list.
     */
    public void loadIcon(){
        for(int i = 0; i < mGameInfos.size(); i++){
            NetworkImageLoader.startLoadRoundImage(mContext, mImageViews[i], mGameInfos.get(i).getIconUrl(),
                    mIconWidth, mIconHeight, 0, 0);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Reports the slot's container view, not the focused text view, together with that slot's
        // game.
        int index = (Integer) v.getTag();
        mFocusChangeListener.onFocusChanged(mViews[index], hasFocus, mGameInfos.get(index));
    }

    /**
     * An index past the filled slots falls back to the last filled one. For example, with 3 games,
     * index 4 focuses slot 2.
     */
    @Override
    public void inPage(int index) {
        if(index >= mGameInfos.size()){
            mTextViews[mGameInfos.size() - 1].requestFocus();
        }else{
            XuDebug.d(TAG, "requestFocus");
            mTextViews[index].requestFocus();
        }
    }

    @Override
    public void loadPage() {
        // Locks the game list for the whole loop, so recyclePage and this method run one at a time
        // on a given list. The list size cannot change under another holder of the same lock.
        synchronized (mGameInfos) {
            for(int i = 0; i < mGameInfos.size(); i++){

                // unlock comes before each new load, undoing the state recyclePage leaves behind.
                mImageViews[i].unlock();
                NetworkImageLoader.startLoadRoundImage(mContext, mImageViews[i], mGameInfos.get(i).getIconUrl(),
                        mIconWidth, mIconHeight, 0, 0);
            }
        }
    }


    @Override
    public void recyclePage() {
        synchronized (mGameInfos) {
            for(int i = 0; i < mGameInfos.size(); i++){
                // Each filled slot's icon is recycled and replaced by the default drawable until
                // loadPage runs again.
                mImageViews[i].recycle();
                mImageViews[i].setImageDrawable(mDefaultDrawable);
            }
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN event counts, so one press reports once, not again on release. An
        // upper-row page leaves on DPAD_DOWN, and a lower-row page leaves on DPAD_UP, passing the
        // slot index.
        if(KeyEvent.KEYCODE_DPAD_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN && mPageType == PageType.UpPage){
            mOfPageListener.onOutOfPage((Integer)v.getTag());
        }else if(KeyEvent.KEYCODE_DPAD_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN && mPageType == PageType.DownPage){
            mOfPageListener.onOutOfPage((Integer)v.getTag());
        }

        // Returning false lets the normal focus handling still process every key, including the
        // ones reported above.
        return false;
    }


    @Override
    public void onClick(View v) {
        // Opens the game in the clicked slot through XuActivityManager using its package name and
        // game id.
        int index = (Integer) v.getTag();
        XuActivityManager.openGame(mContext,mGameInfos.get(index).getPckName(), mGameInfos.get(index).getGameID());
    }

}
