/*
 * Shows how many handles are connected by swapping one image in the given view. update picks a
 * drawable for counts 0 through 4. Any other count, such as 5 or -1, leaves the current image as
 * it is, since the default case does nothing.
 */
package com.xu.xutvgame.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.xu.xutvgame.R;

public class PromptView {
    
    private Context mContext;
    private View mView;
    private ImageView mImvHandle;

    private final String TAG = "PromptView";
    
    public PromptView(Context context, View view) {
        mContext = context;
        mView = view;
        init();
    }
    
    private void init(){
        mImvHandle = (ImageView) mView.findViewById(R.id.ImvPromptHandleIcon);
    }
    
    public void update(int count){
        switch(count){
        case 0:
            mImvHandle.setImageResource(R.drawable.handle_count_0);
            break;
        case 1:
            mImvHandle.setImageResource(R.drawable.handle_count_01);
            break;
        case 2:
            mImvHandle.setImageResource(R.drawable.handle_count_02);
            break;
        case 3:
            mImvHandle.setImageResource(R.drawable.handle_count_03);
            break;
        case 4:
            mImvHandle.setImageResource(R.drawable.handle_count_04);
            break;
        default:
            break;
        }
    }

}
