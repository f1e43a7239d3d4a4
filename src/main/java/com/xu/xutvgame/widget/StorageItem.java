/*
 * Fills one storage row's views from the sizes UserUtil reports for a path. The title tells the
 * data directory apart from any other path, the sizes appear as formatted text, and the bar shows
 * the used percentage. Calling refresh again re-reads the sizes into the same views.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatra.common.UserUtil;
import com.xu.xutvgame.R;

/**
 * One storage row: its name, total size, available size and a bar of the used share. The row is
 * filled when built, since DetailStorageAdapter shows its rows without calling refresh.
 */
public class StorageItem {

	private Context mContext;
	private String mPath;
	private View mView;

	public StorageItem(Context context, String path, View view) {
		mContext = context;
		mPath = path;
		mView = view;
		refresh();
	}

	public void refresh() {
		long total = UserUtil.getPathTotalSize(mPath);
		// The bar is the used share: total 1000 with 250 available gives (750 * 100) / 1000 = 75,
		// and a zero total shows 0 instead of dividing by zero.
		long available = UserUtil.getPathAvailableSize(mPath);
		// Only the exact data directory path counts as local; every other path gets the SD storage
		// label.
		boolean local = mPath.equals(Environment.getDataDirectory().getAbsolutePath());
		((TextView) mView.findViewById(R.id.TxvStorageItemTitle))
				.setText(local ? R.string.local_storeage : R.string.sd_storeage);
		((TextView) mView.findViewById(R.id.TxvStorageItemTotalSize))
				.setText(UserUtil.getFormatSize(mContext, total));
		((TextView) mView.findViewById(R.id.TxvStorageItemVisableSize))
				.setText(mContext.getString(R.string.available_storage) + UserUtil.getFormatSize(mContext, available));
		((ProgressBar) mView.findViewById(R.id.PrbStorageItemProgressBar))
				.setProgress(total > 0 ? (int) ((total - available) * 100 / total) : 0);
	}

	public View getView() {
		return mView;
	}
}
