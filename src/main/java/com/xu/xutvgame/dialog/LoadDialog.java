/*
 * Loading dialog that plays a frame animation while shown and cannot be closed by keys or by
 * touches outside it.
 */
package com.xu.xutvgame.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.xu.xutvgame.R;

public class LoadDialog extends Dialog {

    private final String TAG = "LoadDialog";
    private AnimationDrawable mAnimation;
    private ImageView mImvLoading;

    public LoadDialog(Context context) {
        super(context, R.style.loading_dialog);
        setContentView(R.layout.dialog_loading);
        init();
        setCanceledOnTouchOutside(false);
    }

    private void init() {
        mImvLoading = (ImageView) findViewById(R.id.ImvLoadingDialog);
        mImvLoading.setBackgroundResource(R.anim.anim_loading);
        // The background set just above is read back as the animation; show starts it before
        // showing and dismiss stops it before dismissing.
        mAnimation = (AnimationDrawable) mImvLoading.getBackground();
    }

    @Override
    public void show() {
        mAnimation.start();
        super.show();
    }

    @Override
    public void dismiss() {
        mAnimation.stop();
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key down is consumed here, so Back is never tracked and its release does not
        // cancel the dialog.
        return true;
    }
}
