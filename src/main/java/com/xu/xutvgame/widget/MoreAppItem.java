/*
 * Fills one list item view with an installed app's label and icon, taken from its PackageInfo
 * through the PackageManager. All the work happens once, in the constructor. Later changes to the
 * app are not reflected. The given view must contain the icon and title child views looked up in
 * init.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.xu.xutvgame.R;
import com.xu.xutvgame.view.RoundImageView;

public class MoreAppItem {

    private PackageInfo mPackageInfo;
    private Context mContext;

    private PackageManager mPackageManager;
    private RoundImageView mImvAppIcon;
    private TextView mTxvAppName;

    private final String TAG = "MoreAppItem";
    private View mView;

    public MoreAppItem(Context context, PackageInfo packageInfo, View v) {
        mContext = context;
        mPackageInfo = packageInfo;
        mView = v;
        init();
    }
    
    public View getView(){
        return mView;
    }

    private void init() {
        mPackageManager = mContext.getPackageManager();
        mImvAppIcon = (RoundImageView) mView
                .findViewById(R.id.ImvMoreAppListItemIcon);
        mTxvAppName = (TextView) mView
                .findViewById(R.id.TxvMoreAppListItemTitle);

        // getApplicationLabel and getApplicationIcon read from the package's ApplicationInfo, so
        // the PackageInfo must carry a non-null applicationInfo.
        mTxvAppName.setText(mPackageManager
                .getApplicationLabel(mPackageInfo.applicationInfo));
        mImvAppIcon.setImageDrawable(mPackageManager
                .getApplicationIcon(mPackageInfo.applicationInfo));
    }

}
