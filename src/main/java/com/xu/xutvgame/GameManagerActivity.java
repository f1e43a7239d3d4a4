/*
 * Lists games that are downloading, downloaded, or recorded as installed and still installed on
 * the device, in a ListView backed by GameManagerItemAdapter. mGameList is passed to the adapter,
 * so each removal from it is matched by removeGamenManagerItem at the same index. DownloadWatcher
 * callbacks mostly refresh one row by game ID. Cancel, uninstall and file-delete remove a row, and
 * onInstallUnpackCancel rebuilds the list through refresh. The watcher runs between onResume and
 * onPause. onDestroy closes the database and sets mDbManager to null, which refresh checks for.
 */
package com.xu.xutvgame;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvatra.download.api.DownloadGameInfo;
import com.ixvatra.download.db.GameDBManager;
import com.xu.xutvgame.adapter.GameManagerItemAdapter;
import com.xu.xutvgame.base.BaseActivity;
import com.xu.xutvgame.widget.DownloadListener;
import com.xu.xutvgame.widget.DownloadWatcher;
import com.xu.xutvgame.widget.GameManagerItem;
import com.xu.xutvgame.widget.OnFileDeleteListener;
import com.xu.xutvgame.widget.PromptView;
import com.xu.xutvgame.widget.WarningLayout;

import debug.XuDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class GameManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnKeyListener, DownloadListener, OnFileDeleteListener
{
	private final String TAG = GameManagerActivity.class.getSimpleName();

	private ListView mListView;
	private GameManagerItemAdapter mAdapter;
	private GameDBManager mDbManager;

	private ArrayList<DownloadGameInfo> mGameList;
	/**
	 * Maps handed over by onDownloadCancel(HashMap). A later onDownloadCancel(long) whose ID
	 * matches a map's "id" entry takes that map out and only refreshes the row, rather than
	 * removing it.
	 */
	private ArrayList<HashMap<String, Object>> mSavedMaps;

	private Drawable mDrawableBtnSelector;
	private Drawable mDrawableBtnTransparent;
	private Drawable mDrawableDefaultIcon;
	private Drawable mDrawableDelete;
	private Drawable mDrawableDeleteSelect;

	private Drawable mDrawableWait;
	private Drawable mDrawableDownloading;
	private Drawable mDrawableInstall;
	private Drawable mDrawableUnpacking;
	private Drawable mDrawableError;
	private Drawable mDrawablePause;
	private Drawable mDrawableStart;

	private WarningLayout mWarningLayout;

	private PromptView mPromptView;

	/**
	 * Last ListView selection, used as the row that ENTER clicks. After a removal it is clamped
	 * into the shortened list.
	 */
	private int mSelectPos = 0;

	private DownloadWatcher mDownloadWatcher;

	/**
	 * Skips refresh on the first onResume, since init has just loaded the list.
	 */
	private boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume()
	{
		XuDebug.d(TAG, "onResume");
		super.onResume();

		if (isFirst)
		{
			isFirst = false;
		} else
		{
			// On later resumes the list is compared with the database again after a 500 ms delay,
			// dropping games removed or uninstalled while the screen was away.
			new Handler().postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					refresh();
				}
			}, 500);
		}

		// The watcher is resumed on every resume and paused in onPause, so callbacks only arrive
		// while the screen is active.
		mDownloadWatcher.onResume();
		mPromptView.update(getGameHandleCount());
	}

	@Override
	protected void onPause()
	{
		XuDebug.d(TAG, "onPause");
		mDownloadWatcher.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// recycle closes the database and clears mDbManager, so a delayed refresh that runs later
		// returns at once.
		recycle();
		super.onDestroy();
	}

	private void init()
	{
		mSavedMaps = new ArrayList<>();
		mDownloadWatcher = new DownloadWatcher(this, this);
		setContentView(R.layout.game_manager_activity);

		mPromptView = new PromptView(this, findViewById(R.id.GameManagerActivityPromptView));
		// The warning layout must exist before loadData, which shows or hides it.
		mWarningLayout = new WarningLayout(findViewById(R.id.GameManagerActivityWarningLayout));

		initDrawable();

		mDbManager = GameDBManager.getInstance(this);

		// mGameList is built before the adapter because the adapter is given that same list.
		loadData();

		mListView = (ListView) findViewById(R.id.LtvGameManagerList);
		mAdapter = new GameManagerItemAdapter(this, this, mDbManager, mGameList);

		// The drawables are handed over before the adapter is attached to the ListView.
		setDrawable();

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);
		mListView.setOnKeyListener(this);

	}

	private void loadData()
	{
		mGameList = new ArrayList<>();

		// The list order is downloading, then downloaded, then installed.
		mGameList.addAll(mDbManager.getDownloadingGame());
		mGameList.addAll(mDbManager.getDownloadGame());

		List<DownloadGameInfo> installed = mDbManager.getInstalledGame();
		
		// Installed records whose package is no longer on the device are left out.
		for (int i = 0; i < installed.size(); i++)
		{
			if (XuActivityManager.isAppInstalled(this, installed.get(i).getPckName()))
			{
				mGameList.add(installed.get(i));
			}
		}

		if (mGameList.size() == 0)
		{
			mWarningLayout.show(R.string.warning_manager_none);
		} else
		{
			mWarningLayout.dismiss();
		}

	}

	private void recycle()
	{
		mDbManager.closeDB();
		mAdapter.recycle();

		mDbManager = null;
	}

	private void refresh()
	{
		// Guards against a refresh that runs after onDestroy has cleared the manager.
		if (mDbManager == null)
		{
			return;
		}

		List<DownloadGameInfo> games = new ArrayList<>();

		games.addAll(mDbManager.getDownloadingGame());
		games.addAll(mDbManager.getDownloadGame());

		List<DownloadGameInfo> installed = mDbManager.getInstalledGame();
		int i;

		for (i = 0; i < installed.size(); i++)
		{
			if (XuActivityManager.isAppInstalled(this, installed.get(i).getPckName()))
			{
				games.add(installed.get(i));
			}

		}

		// Only entries missing from the fresh list are removed. Entries new in it are not added
		// here.
		Vector<Integer> indexs = new Vector<>();
		Vector<GameManagerItem> items = new Vector<>();
		// Marks each current entry whose game ID is absent from the fresh list. For current IDs
		// [7, 3, 9, 4] and fresh IDs [7, 4], indexs becomes [1, 2].
		for (i = 0; i < mGameList.size(); i++)
		{
			boolean exist = false;
			for (int j = 0; j < games.size(); j++)
			{
				if (mGameList.get(i).getGameID() == games.get(j).getGameID())
				{
					exist = true;
					break;
				}
			}

			if (!exist)
			{
				indexs.add(i);
			}
		}
		
		boolean delete = false;
		// remove from the end so earlier removals don't shift later indices
		for (i = indexs.size() - 1; i >= 0; i--)
		{
			delete = true;
			// The row item is fetched before removal so it can be recycled once the list view has
			// been updated.
			GameManagerItem item = mAdapter.getGamenManagerItem(indexs.get(i));
			mGameList.remove(indexs.get(i).intValue());
			mAdapter.removeGamenManagerItem(indexs.get(i));

			items.add(item);
		}
		
		if(delete)
		{
			XuDebug.d(TAG, "123123123123");
			// Clamps the selection into the shortened list. For example, position 3 with 2 entries
			// left becomes 1. With no entries left it becomes -1 here and then 0.
			if(mSelectPos >= mGameList.size() - 1)
			{
				mSelectPos = mGameList.size() - 1;
			}
			
			if(mSelectPos < 0)
			{
				mSelectPos = 0;
			}
			
			mAdapter.forceSelect(mSelectPos);
		}

		// Rows still present are refreshed as a whole, and then the list view is redrawn.
		mAdapter.refresh();
		mAdapter.notifyDataSetChanged();
		
		XuDebug.d(TAG, "list size: " + mGameList.size());

		// Removed items are recycled only after notifyDataSetChanged, so the list no longer shows
		// them.
		for (GameManagerItem item : items)
		{
			item.recycle();
		}

		if (mGameList.size() == 0)
		{
			mWarningLayout.show(R.string.warning_manager_none);
		} else
		{
			mWarningLayout.dismiss();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		XuDebug.d(TAG, "onItemSelected: " + position);
		// The adapter is told the new position as well, so both keep the same selection.
		mSelectPos = position;

		mAdapter.onItemSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		XuDebug.d(TAG, "onItemClick: " + position);

		mAdapter.onItemClick(position);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				// The adapter receives left and right, and these keys are still not consumed.
				mAdapter.onKey(keyCode);
				break;
			case KeyEvent.KEYCODE_ENTER:
				// ENTER clicks the last selected row, tracked through onItemSelected.
				mAdapter.onItemClick(mSelectPos);
				return true;

			default:
				break;
			}
		}

		// Other keys go on to the ListView, which moves its selection. ENTER, consumed above, does
		// not click the row a second time.
		return false;
	}

	private void initDrawable()
	{
		mDrawableBtnSelector = getResources().getDrawable(R.drawable.game_manager_selector);
		mDrawableDelete = getResources().getDrawable(R.drawable.game_mamager_delete_icon);
		mDrawableDeleteSelect = getResources().getDrawable(R.drawable.game_mamager_delete_icon_f);
		mDrawableBtnTransparent = getResources().getDrawable(R.drawable.xu_transparent);
		mDrawableDefaultIcon = getResources().getDrawable(R.drawable.ic_default_image);

		mDrawableDownloading = getResources().getDrawable(R.drawable.ico_download_type_download);
		mDrawableError = getResources().getDrawable(R.drawable.ico_download_type_error);
		mDrawableInstall = getResources().getDrawable(R.drawable.ico_download_type_install);
		mDrawablePause = getResources().getDrawable(R.drawable.ico_download_type_pause);
		mDrawableUnpacking = getResources().getDrawable(R.drawable.ico_download_type_unpacking);
		mDrawableWait = getResources().getDrawable(R.drawable.ico_download_type_wait);
		mDrawableStart = getResources().getDrawable(R.drawable.ico_download_type_start_game);
	}

	public void setDrawable()
	{
		mAdapter.setDrawables(mDrawableBtnSelector, mDrawableBtnTransparent, mDrawableDefaultIcon, mDrawableDeleteSelect, mDrawableDelete, mDrawableWait, mDrawableDownloading, mDrawableInstall,
				mDrawableUnpacking, mDrawableError, mDrawablePause, mDrawableStart);
	}

	private void addItem(long gameID)
	{
		boolean exist = false;

		for (int i = 0; i < mGameList.size(); i++)
		{
			if (mGameList.get(i).getGameID() == gameID)
			{
				exist = true;
			}
		}

		if (!exist)
		{
			mGameList.add(0, mDbManager.getDownloadingGameById(gameID));
			mAdapter.notifyDataSetChanged();
		}

	}

	private void removeItem(long gameID)
	{
		boolean exist = false;
		int index = 0;
		// If the ID appears more than once, index ends at the last match.
		for (int i = 0; i < mGameList.size(); i++)
		{
			if (mGameList.get(i).getGameID() == gameID)
			{
				exist = true;
				index = i;
			}
		}

		if (exist)
		{

			// The item is taken before the index is removed from the adapter, then recycled after
			// the view update.
			GameManagerItem item = mAdapter.getGamenManagerItem(index);

			mGameList.remove(index);
			mAdapter.removeGamenManagerItem(index);

			if (exist)
			{
				if(mSelectPos >= mGameList.size() - 1)
				{
					mSelectPos = mGameList.size() - 1;
				}
				
				if(mSelectPos < 0)
				{
					mSelectPos = 0;
				}
				
				mAdapter.forceSelect(mSelectPos);
			}

			mAdapter.notifyDataSetChanged();

			item.recycle();

		}

		if (mGameList.size() == 0)
		{
			mWarningLayout.show(R.string.warning_manager_none);
		} else
		{
			mWarningLayout.dismiss();
		}

	}

	@Override
	public void onFileDelete(long gameID)
	{
		removeItem(gameID);
	}

	@Override
	public void onDownloadStart(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onDownloadUpdate(long gameID, String gamePath, int percent)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onDownloadError(long gameID, int errorCode)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onDownloadComplete(long gameID, String path)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onDownloadPause(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onDownloadCancel(long gameID)
	{
		// Locked on mSavedMaps, since onDownloadCancel(HashMap) adds to it.
		synchronized (mSavedMaps)
		{
			if (mSavedMaps == null || mSavedMaps.size() == 0)
			{

			} else
			{
				for (int i = 0; i < mSavedMaps.size(); i++)
				{
					// Each saved map is expected to hold its game ID as a Long under "id".
					long id = (Long) mSavedMaps.get(i).get("id");

					if (gameID == id)
					{
						mSavedMaps.remove(i);
						mAdapter.refresh(gameID);
						return;
					}
				}
			}

			// Reached when no saved map matched, so the cancelled game's row is removed.
			removeItem(gameID);
		}

	}

	@Override
	public void onDownloadWaiting(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackWaiting(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackError(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackStop(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackCalculate(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackStart(long gameID)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackCancel(long gameID)
	{
		// A cancelled unpack may change which list a game belongs in, so the whole list is checked
		// again.
		refresh();
	}

	@Override
	public void onInstallUnpackFinish(long gameID, String apkPath)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onInstallUnpackUpdate(long gameID, int percent)
	{
		mAdapter.refresh(gameID);
	}

	@Override
	public void onApkUninstall(long gameID)
	{
		XuDebug.d(TAG, "onApkUninstall");
		removeItem(gameID);
	}

	@Override
	public void onDownloadIconStart(long gameID)
	{

	}

	@Override
	public void onDownloadIconUpdate(long gameID, int percent)
	{

	}

	@Override
	public void onDownloadIconError(long gameID, int errorCode)
	{

	}

	@Override
	public void onDownloadIconComplete(long gameID, String path)
	{

	}

	@Override
	public void onDownloadIconPause(long gameID)
	{

	}

	@Override
	public void onDownloadIconWaiting(long gameID)
	{

	}

	@Override
	public void onGameHandleCountChange(int count)
	{
		if (mPromptView != null)
		{
			mPromptView.update(count);
		}
	}

	@Override
	public void onDownloadCancel(HashMap<String, Object> map)
	{
		mSavedMaps.add(map);
	}

}
