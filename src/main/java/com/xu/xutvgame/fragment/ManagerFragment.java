/*
 * Builds the manager page: three tiles (download, storage, more), a storage device counter and two
 * storage widgets that swap when the storage tile gains or loses focus. onCreateView must run
 * before onResume or onDisplay, since it creates every widget those methods use. Tiles start
 * unfocusable. onDisplay makes one tile focusable, and any tile that then gains focus makes all of
 * them focusable. Focus events go on to the listener given by setOnFocusChangeListener, and a left
 * press from the download tile calls the page change listener. The storage monitor calls
 * onStorageDevChange, which redraws the count and refreshes both storage widgets.
 */
package com.xu.xutvgame.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xu.xutvgame.R;
import com.xu.xutvgame.XuActivityManager;
import com.xu.xutvgame.base.BaseFragment;
import com.xu.xutvgame.widget.DetailStorage;
import com.xu.xutvgame.widget.DownloadCountView;
import com.xu.xutvgame.widget.OnStorageDevChangeListener;
import com.xu.xutvgame.widget.ShootcutStorage;
import com.xu.xutvgame.widget.StorageMonitor;

import debug.XuDebug;

import java.util.Vector;

public class ManagerFragment extends BaseFragment  implements OnFocusChangeListener,OnClickListener,OnStorageDevChangeListener,OnKeyListener
{
	private final String TAG = "ManagerFragment";
	private View mView;
	private View []mViews;
	private DownloadCountView mDownloadCountView;
	private ShootcutStorage mShootcutStorage;
	private DetailStorage mDetailStorage;
	private StorageMonitor mStorageMonitor;
	/**
	 * A tile's position here is its index and tag: 0 is download, 1 is storage, 2 is more.
	 * onDisplay uses the first and last entries.
	 */
	private int []mViewsId = {
			R.id.ManagerDownalodManager,
			R.id.ManagerStorageManager,
			R.id.ManagerMore,
	};
	private TextView mTxvAvailableDevCount;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		XuDebug.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
	{
		XuDebug.d(TAG,"onCreateView");
		// The monitor gets this fragment as its listener, so device changes arrive through
		// onStorageDevChange between onResume and onPause.
		mStorageMonitor = new StorageMonitor(getActivity().getApplicationContext(), this);
		mView = inflater.inflate(R.layout.manager, null);
		mViews = new View[mViewsId.length];
		for(int i=0;i<mViewsId.length;i++)
		{
			mViews[i] = mView.findViewById(mViewsId[i]);
			// Tiles stay unfocusable until onDisplay picks one, or until a tile gains focus and
			// unlocks the rest.
			mViews[i].setFocusable(false);
			mViews[i].setFocusableInTouchMode(false);
			mViews[i].setOnFocusChangeListener(this);
			mViews[i].setOnClickListener(this);
			mViews[i].setOnKeyListener(this);
			// onFocusChange reads the index back with an (int) cast, so the tag must stay an
			// Integer.
			mViews[i].setTag(i);
			// Only the storage tile holds the two storage widgets. Detail starts hidden, so the
			// shortcut shows until the tile gets focus.
			if(i == 1)
			{
				mShootcutStorage = new ShootcutStorage(getActivity().getApplicationContext(),mViews[i].findViewById(R.id.ManagerStorageShootcut));
				mDetailStorage = new DetailStorage(getActivity().getApplicationContext(),mViews[i].findViewById(R.id.ManagerStoragDetail));
				mDetailStorage.show(false);
			}else if(i == 0)
			{
				mDownloadCountView = new DownloadCountView(getActivity().getApplicationContext(),mViews[i].findViewById(R.id.ManagerDownloadView));
			}
		}
		mTxvAvailableDevCount = (TextView)mView.findViewById(R.id.TxvManagerStorageDevCount);
		
		return mView;
	}
	@Override
	public void onDestroy()
	{
		XuDebug.d(TAG,"onDestroy");
		super.onDestroy();
	}
	@Override
	public void onDestroyView()
	{
		XuDebug.d(TAG, "onDestroyView");
		super.onDestroyView();
	}
	@Override
	public void onDetach()
	{
		XuDebug.d(TAG, "onDetach");
		super.onDetach();
	}
	@Override
	public void onResume()
	{
		XuDebug.d(TAG, "onResume");
		super.onResume();
		mDownloadCountView.onResume();
		mStorageMonitor.onResume();
		// The label is the prefix string with the device count appended, so a count of 2 shows the
		// prefix followed by "2". onStorageDevChange builds the same text.
		mTxvAvailableDevCount.setText(getActivity().getApplicationContext().getString(R.string.available_storage_dev_count)+mStorageMonitor.getStorageDevCount());
		mDetailStorage.update();
		mShootcutStorage.refresh();
	}
	@Override
	public void onPause()
	{
		XuDebug.d(TAG, "onPause");
		mDownloadCountView.onPause();
		mStorageMonitor.onPause();
		super.onPause();
	}
	/**
	 * Holds the id of the tile that last gained focus. Losing focus does not clear it, so onKey
	 * tests the last focused tile.
	 */
	private int mFocusViewID;
	private OnFocusChangeListener mFocusChangeListener;
	private FragmentPageChangeListener mPageChangeListener;
	/**
	 * Must be called before focus or key events for them to be forwarded. Either listener left
	 * null is simply skipped.
	 */
	public void setOnFocusChangeListener(OnFocusChangeListener listener,FragmentPageChangeListener pageChangelistener)
	{
		mFocusChangeListener = listener;
		mPageChangeListener = pageChangelistener;
	}
	@Override
	public void onDisplay(boolean display,boolean focus,DisplayDirection direction)
	{
		// Every tile is locked first, so after the switch at most one tile is focusable.
		for(View v:mViews)
		{
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
		}
		// A Handler on the current thread's looper runs the storage refresh after the current
		// message finishes, not inside this call.
		new Handler().post(new Runnable() {
			
			@Override
			public void run()
			{
				mDetailStorage.update();
				mShootcutStorage.refresh();
			}
		});
		
		if(display)
		{
			View view = null;
			// LEFT always picks the first tile. RIGHT picks the last tile (more) when focus is
			// wanted, otherwise the first. Any other direction leaves all tiles unfocusable.
			switch (direction) {
			case LEFT:
				view = mViews[0];
				break;
			case RIGHT:
				if(focus)
					view = mViews[mViews.length-1];
				else
					view = mViews[0];
				break;
			default:
				break;
			}
			if(view != null)
			{
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				// Without focus the tile is only made reachable, so the next navigation step can
				// enter the page there.
				if(focus)view.requestFocus();
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		int index = (int)v.getTag();
		if(hasFocus)
		{
			mFocusViewID = v.getId();
			// Once any tile holds focus, all become focusable so the D-pad can move between them.
			for(View view:mViews)
			{
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
			}
			// Storage tile focus shows the detail view in place of the shortcut, and losing focus
			// restores the shortcut.
			if(index == 1)
			{
				mDetailStorage.show(true);
				mShootcutStorage.show(false);
			}
		}else
		{
			if(index == 1)
			{
				mDetailStorage.show(false);
				mShootcutStorage.show(true);
			}
		}
		if(mFocusChangeListener != null)mFocusChangeListener.onFocusChange(v, hasFocus);
	}
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		// The storage tile has no case, so clicking it does nothing.
		case R.id.ManagerDownalodManager:
			XuActivityManager.startGameManagerActivity(getActivity().getApplicationContext());
			break;
		case R.id.ManagerMore:
			XuActivityManager.startMoreActivity(getActivity().getApplicationContext());
			break;
		default:
			break;
		}
	}
	@Override
	public void onStorageDevChange()
	{
		// Same text and refresh as onResume, rerun on each device change the monitor reports.
		mTxvAvailableDevCount.setText(getActivity().getApplicationContext().getString(R.string.available_storage_dev_count)+mStorageMonitor.getStorageDevCount());
		mDetailStorage.update();
		mShootcutStorage.refresh();
	}
	@Override
	public Vector<View> getViews()
	{
		return null;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Left on the download tile leaves the page, and the listener hides the cursor. Returning
		// false lets normal focus search still run.
		if(event.getAction()==KeyEvent.ACTION_DOWN && mFocusViewID == R.id.ManagerDownalodManager)
		{
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
			{
				if(mPageChangeListener != null)mPageChangeListener.onPageChange();
			}
		}
		return false;
	}
}
