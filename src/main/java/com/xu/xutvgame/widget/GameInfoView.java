/*
 * Fills a game summary panel from a GameInfo: the name, the formatted download count and size, the
 * input-support icons and a round network icon. init looks up the views and shows a default
 * drawable in the icon. loadInfor can be called again for another game and reveals the panel if it
 * was invisible. recycle releases the icon.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatra.NetworkImageLoader;
import com.ixvatra.api.GameInfo;
import com.ixvatra.common.UserUtil;
import com.xu.xutvgame.R;
import com.xu.xutvgame.view.RoundImageView;

public class GameInfoView {

	private final String TAG = "GameInfoView";
	private Context mContext;
	private View mView;
	
	private RoundImageView mImvIcon;
	private TextView mTxvGameName;
	private TextView mTxvDownloadCount;
	private TextView mTxvGameSize;
	private ImageView mImvSupportHandler;
	private ImageView mImvSupportRmoter;
	
	private Drawable mDrawable;

	private int mIconWidth;
	private int mIconHeight;
	
	public GameInfoView(Context context, View view){
		mContext = context;
		mView = view;
		init();
	}
	
	private void init(){
		// The default drawable stays in the icon until the network image arrives, and recycle
		// later clears its callback.
		mDrawable = mContext.getResources().getDrawable(R.drawable.ic_default_image);
		mImvIcon = (RoundImageView)mView.findViewById(R.id.ImvCategoryActivityDetailIcon);
		mImvIcon.setImageDrawable(mDrawable);
		mTxvGameName = (TextView)mView.findViewById(R.id.TxvCategoryActiviyGameName);
		mTxvDownloadCount = (TextView)mView.findViewById(R.id.TxvCategoryActivityDownloadCount);
		mTxvGameSize = (TextView)mView.findViewById(R.id.TxvCategoryActivityGameSize);
		mImvSupportHandler = (ImageView)mView.findViewById(R.id.ImvCategoryActivitySupportDevHandler);
		mImvSupportRmoter = (ImageView)mView.findViewById(R.id.ImvCategoryActivitySupportDevRemoter);
		mImvIcon.fadeIn();
		mIconWidth = (int)mContext.getResources().getDimension(R.dimen.base_game_item_width);
		mIconHeight = (int)mContext.getResources().getDimension(R.dimen.base_game_item_height);
	}
	
	public void loadInfor(GameInfo gameInfo){
		mTxvGameName.setText(gameInfo.getGameName());
		mTxvDownloadCount.setText(" " + UserUtil.getFormatDownloadCnt(gameInfo.getDownloadCnt()));
		mTxvGameSize.setText(" " + UserUtil.getFormatSize(mContext, gameInfo.getGameSize()));
		
		// An unsupported input type uses INVISIBLE, not GONE, so the other icon keeps its
		// position.
		if(gameInfo.isSupportJoystick()){
			mImvSupportHandler.setVisibility(View.VISIBLE);
		}else{
			mImvSupportHandler.setVisibility(View.INVISIBLE);
		}
		
		if(gameInfo.isSupportWheel()){
			mImvSupportRmoter.setVisibility(View.VISIBLE);
		}else{
			mImvSupportRmoter.setVisibility(View.INVISIBLE);
		}
		
		// Loads the icon at the base_game_item size read in init.
		NetworkImageLoader.startLoadRoundImage(mContext, mImvIcon, gameInfo.getGameIconUrl(), mIconWidth, mIconHeight, 0, 0);
		// Only INVISIBLE is switched, so a panel set to GONE stays hidden.
		if(mView.getVisibility() == View.INVISIBLE){
			mView.setVisibility(View.VISIBLE);
		}
	}
	
	public void recycle(){
		// Releases the icon image and clears the default drawable's callback, so it no longer
		// reports invalidations to the icon view.
		mImvIcon.recycle();
		mDrawable.setCallback(null);
	}
}
