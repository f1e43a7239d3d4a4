/*
 * Centered update prompt with a message, Update and Cancel buttons and a cursor view framing the
 * focused button, built on the key translation of BaseDialog. The constructor sizes the window
 * from dimension resources and wires both buttons to this dialog. Update runs the subclass's
 * update before dismissing; Cancel only dismisses.
 */
package com.xu.xutvgame.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.xu.xutvgame.R;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.view.RoundImageView;

public abstract class UpdateDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

    private final String TAG = "UpdateDialog";
    private TextView mTxvInfo;
    private RoundImageView mImvEnter, mImvCancel;
    private FocusView mFocusView;

    public UpdateDialog(Context context) {
        super(context, R.style.xu_dialog);
        init();
    }

    private void init() {
        setContentView(R.layout.update_dialog);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Width and height come from dimension resources in pixels and take effect, together with
        // the centering, through setAttributes.
        lp.width = getContext().getResources().getDimensionPixelSize(R.dimen.update_dialog_dialog_width);
        lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.update_dialog_dialog_height);
        window.setAttributes(lp);
        mTxvInfo = (TextView) findViewById(R.id.TxvUpdateDialogInfo);
        mImvEnter = (RoundImageView) findViewById(R.id.ImvUpdateDialogUpdate);
        mImvCancel = (RoundImageView) findViewById(R.id.ImvUpdateDialogCancel);
        mFocusView = (FocusView) findViewById(R.id.UpdateDialogCursorView);

        mImvCancel.setOnClickListener(this);
        mImvEnter.setOnClickListener(this);

        mImvCancel.setOnFocusChangeListener(this);
        mImvEnter.setOnFocusChangeListener(this);
    }

    /**
     * Replaces the message text; the view is looked up in the constructor, so this works any time
     * after construction.
     */
    public void setInfo(String info) {
        mTxvInfo.setText(info);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImvUpdateDialogUpdate:
                // update runs before dismiss, so it still finds the dialog showing.
                update();
                dismiss();
                break;
            case R.id.ImvUpdateDialogCancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void moveCursor(View v) {
        Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        mFocusView.bringToFront();
        // The frame is 10% larger plus 15 pixels on each side and centered: a 200x80 button at
        // (400, 500) gives a frame at (375, 481) sized 250x118.
        mFocusView.move(rect.left - rect.width() * 0.05f
                - 15.0f, rect.top - rect.height() * 0.05f
                - 15.0f, rect.width() * 1.1f
                + 30.0f, rect.height() * 1.1f + 30.0f);
    }

    private Animation getFocusAnimation() {
        return AnimationUtils.loadAnimation(getContext(), R.anim.anim_item_focus);
    }

    private Animation getUnFocusAnimation() {
        return AnimationUtils.loadAnimation(getContext(), R.anim.anim_item_unfocus);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Cancel becomes focusable in both touch and key modes on the first focus gain by
            // either button if it was not already.
            if (!mImvCancel.isFocusable()) {
                mImvCancel.setFocusable(true);
                mImvCancel.setFocusableInTouchMode(true);
            }
            // The button comes forward first and moveCursor then brings the cursor forward, so the
            // cursor ends up on top.
            v.bringToFront();
            v.startAnimation(getFocusAnimation());
            moveCursor(v);
        } else {
            v.startAnimation(getUnFocusAnimation());
        }
    }

    public abstract void update();
}
