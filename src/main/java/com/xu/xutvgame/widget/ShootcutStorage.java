/*
 * Pairs two StorageItem views: one for the device data directory and one for the external storage
 * directory. Both are found inside one parent view. refresh updates the two together, and show
 * toggles the whole parent.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.xu.xutvgame.R;

public class ShootcutStorage{
    
    private Context mContext;
    private View mView;
    
    private StorageItem mStorageItemLocal;
    private StorageItem mStorageItemSD;
    
    private final String TAG = "ShootcutStorage";

    public ShootcutStorage(Context context, View view) {
        mContext = context;
        mView = view;

        init();
    }
    
    private void init(){
        mStorageItemLocal = new StorageItem(mContext, 
                Environment.getDataDirectory().getAbsolutePath(), 
                mView.findViewById(R.id.ManagerStorageLocal));
        mStorageItemSD = new StorageItem(mContext,
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                mView.findViewById(R.id.ManagerStorageSD));
    }
    
    /**
     * Synchronized, so two threads cannot interleave refreshes of the two items.
     */
    public synchronized void refresh(){
        mStorageItemLocal.refresh();
        mStorageItemSD.refresh();

    }
    
    public void show(boolean show){
        if(show){
            mView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE hides the view but keeps its layout space, unlike GONE.
            mView.setVisibility(View.INVISIBLE);
        }
    }

}
