/*
 * Backs a list of downloaded games, building one GameManagerItem row per DownloadGameInfo on
 * demand in getView and caching it so row i matches entry i. One selected position, mSelectPos, is
 * shared by the listener callbacks: onItemSelected moves the highlight, onItemClick and onKey
 * forward to the selected row. setDrawables should run before rows are built, since each new row
 * copies the current drawable fields. forceSelect defers highlighting until getView next serves
 * that position.
 */
package com.xu.xutvgame.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.R;
import com.xu.xutvgame.widget.GameManagerItem;
import com.xu.xutvgame.widget.GameManagerItemListener;
import com.xu.xutvgame.widget.OnFileDeleteListener;

import debug.XuDebug;

import java.util.ArrayList;

public class GameManagerItemAdapter extends BaseAdapter implements
		GameManagerItemListener {
	private final String TAG = GameManagerItemAdapter.class.getSimpleName();
	private Context mContext;
	private ArrayList<DownloadGameInfo> mGameInfos;
	private LayoutInflater mLayoutInflater;
	private GameDBManager mDbManager;
	private OnFileDeleteListener mFileDeleteListener;
	private ArrayList<GameManagerItem> mGameManagerItems;
	/**
	 * May point past the rows built so far; every use checks it against mGameManagerItems.size().
	 */
	private int mSelectPos = 0;
	/**
	 * Set by forceSelect and cleared the first time getView serves mSelectPos.
	 */
	private boolean isForceSelect = false;

	private Drawable mDrawableBtnSelector;
	private Drawable mDrawableBtnTransparent;
	private Drawable mDrawableDefaultIcon;
	private Drawable mDrawableDeleteSelect;
	private Drawable mDrawableDelete;
	private Drawable mDrawableWait;
	private Drawable mDrawableDownloading;
	private Drawable mDrawableInstalled;
	private Drawable mDrawableUnpacking;
	private Drawable mDrawableError;
	private Drawable mDrawablePause;
	private Drawable mDrawableStart;

	public GameManagerItemAdapter(Context context,
			OnFileDeleteListener fileDeleteListener, GameDBManager dbManager,
			ArrayList<DownloadGameInfo> gameInfos) {
		mContext = context;
		mDbManager = dbManager;
		mGameManagerItems = new ArrayList<GameManagerItem>();
		mGameInfos = gameInfos;
		mLayoutInflater = LayoutInflater.from(context);
		mFileDeleteListener = fileDeleteListener;
	}

	/**
	 * Rows built before this call keep the values the fields held when they were built.
	 */
	public void setDrawables(Drawable drawableBtnSelector,
			Drawable drawableBtnTransparent, Drawable drawableDefaultIcon,
			Drawable drawableDeleteSelect, Drawable drawableDelete,
			Drawable drawableWait, Drawable drawableDownloading,
			Drawable drawableInstalled, Drawable drawableUnpacking,
			Drawable drawableError, Drawable drawablePause,
			Drawable drawableStart) {
		mDrawableBtnSelector = drawableBtnSelector;
		mDrawableBtnTransparent = drawableBtnTransparent;
		mDrawableDefaultIcon = drawableDefaultIcon;
		mDrawableDeleteSelect = drawableDeleteSelect;
		mDrawableDelete = drawableDelete;
		mDrawableWait = drawableWait;
		mDrawableDownloading = drawableDownloading;
		mDrawableInstalled = drawableInstalled;
		mDrawableUnpacking = drawableUnpacking;
		mDrawableError = drawableError;
		mDrawablePause = drawablePause;
		mDrawableStart = drawableStart;
	}

	/**
	 * Relies on row i and mGameInfos entry i describing the same game; only built rows are
	 * checked, and every row with a matching ID is refreshed.
	 */
	public void refresh(long gameID) {
		for (int i = 0 ; i < mGameManagerItems.size(); ++i)
		{
			if (mGameInfos.get(i).getGameID() == gameID)
			{
				mGameManagerItems.get(i).refresh(gameID);
			}
		}
	}

	public void refresh() {
		for (int i = 0; i < mGameManagerItems.size(); ++i) {
			mGameManagerItems.get(i).refresh();
		}
	}

	public GameManagerItem getGamenManagerItem(int position) {
		return mGameManagerItems.get(position);
	}

	/**
	 * Removing a row shifts later rows down by one; mGameInfos is not changed here, so the caller
	 * keeps both lists aligned.
	 */
	public GameManagerItem removeGamenManagerItem(int position) {
		return mGameManagerItems.remove(position);
	}

	public void recycle(int index) {
		mGameManagerItems.get(index).recycle();
	}

	public void recycle() {
		for (int i = 0; i < mGameManagerItems.size(); ++i) {
			mGameManagerItems.get(i).recycle();
		}
	}

	@Override
	public int getCount() {
		return mGameInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the game info.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		XuDebug.d(TAG, "position: " + position);
		// Items are appended in order, so the first request for a later position also builds the
		// rows before it. Positions already built reuse their cached item.
		while (position >= mGameManagerItems.size()) {
			XuDebug.d(TAG, "new");
			int index = mGameManagerItems.size();
			GameManagerItem item = new GameManagerItem(mContext,
					mFileDeleteListener, mDbManager, mGameInfos.get(index),
					mLayoutInflater.inflate(R.layout.game_manager_item, null));
			item.setDrawables(mDrawableBtnSelector, mDrawableBtnTransparent,
					mDrawableDefaultIcon, mDrawableDeleteSelect, mDrawableDelete,
					mDrawableWait, mDrawableDownloading, mDrawableInstalled,
					mDrawableUnpacking, mDrawableError, mDrawablePause,
					mDrawableStart);
			mGameManagerItems.add(item);
			// A row built at the selected position starts highlighted, so with mSelectPos 0 the
			// first row is highlighted as soon as it exists.
			if (mSelectPos == index) {
				item.onItemSelected(true);
			}
		}
		// Applies even to a row already built, which the highlight in the build loop would miss.
		if (isForceSelect && position == mSelectPos) {
			XuDebug.d(TAG, "onItemSelected: " + mSelectPos);
			isForceSelect = false;
			mGameManagerItems.get(position).onItemSelected(true);
		}
		return mGameManagerItems.get(position).getView();
	}

	@Override
	public void onItemSelected(int position) {
		// Positions not built yet are ignored; the previous row is unhighlighted only if it
		// exists.
		if (position < mGameManagerItems.size()) {
			if (mSelectPos < mGameManagerItems.size())
				mGameManagerItems.get(mSelectPos).onItemSelected(false);
			mGameManagerItems.get(position).onItemSelected(true);
			mSelectPos = position;
		}
	}

	public void forceSelect(int position) {
		isForceSelect = true;
		mSelectPos = position;
	}

	@Override
	public void onItemClick(int position) {
		if (position < mGameManagerItems.size()) {
			// Moves the selection without changing any row's highlight.
			mSelectPos = position;
			mGameManagerItems.get(position).onItemClick();
		}
	}

	@Override
	public void onKey(int keyCode) {
		// Keys go to the selected row and are dropped if that row has not been built.
		if (mSelectPos < mGameManagerItems.size())
			mGameManagerItems.get(mSelectPos).onKey(keyCode);
	}
}
