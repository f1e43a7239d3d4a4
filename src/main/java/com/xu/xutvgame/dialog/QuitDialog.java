/*
 * Full-screen quit prompt with Cancel and Quit buttons, a cursor view that frames whichever button
 * has focus, and the key translation of BaseDialog. The one-argument constructor makes this dialog
 * the focus and click listener of both buttons. A click on Quit dismisses and then calls the
 * subclass's quit.
 */
package com.xu.xutvgame.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.xu.xutvgame.R;
import com.xu.xutvgame.view.FocusView;
import com.xu.xutvgame.view.RoundImageView;

public abstract class QuitDialog extends BaseDialog implements View.OnFocusChangeListener, View.OnClickListener {

	private RoundImageView mImvCancel, mImvQuit;
	private FocusView mFocusView;

	public QuitDialog(Context context, int theme) {
		super(context, theme);
	}

	public QuitDialog(Context context) {
		super(context, R.style.FullScreenDialog);
		init();
	}

	private void init() {
		setContentView(R.layout.quit_dialog);
		mFocusView = (FocusView) findViewById(R.id.QutiDialogCursorView);
		mImvCancel = (RoundImageView) findViewById(R.id.ImvQuitDialogCancel);
		mImvQuit = (RoundImageView) findViewById(R.id.ImvQuitDialogQuit);

		mImvCancel.setOnFocusChangeListener(this);
		mImvQuit.setOnFocusChangeListener(this);

		mImvCancel.setOnClickListener(this);
		mImvQuit.setOnClickListener(this);

	}

	private void moveCursor(View v) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		// The frame is 10% larger than the button plus 15 pixels on each side and stays centered:
		// a 100x50 button at (200, 300) gives a frame at (180, 282.5) sized 140x85.
		mFocusView.move(rect.left - rect.width() * 0.05f
				- 15.0f, rect.top - rect.height() * 0.05f
				- 15.0f, rect.width() * 1.1f
				+ 30.0f, rect.height() * 1.1f + 30.0f);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImvQuitDialogCancel:
			dismiss();
			break;
		case R.id.ImvQuitDialogQuit:
			// Dismiss runs before quit().
			dismiss();
			quit();
			break;
		default:
			break;
		}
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
			// The first focus gain on either button makes Quit focusable in both touch and key
			// modes if it was not already.
			if (!mImvQuit.isFocusable()) {
				mImvQuit.setFocusable(true);
				mImvQuit.setFocusableInTouchMode(true);
			}
			v.bringToFront();
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
		} else
			v.startAnimation(getUnFocusAnimation());
	}

	public abstract void quit();
}
