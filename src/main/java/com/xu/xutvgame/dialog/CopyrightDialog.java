package com.xu.xutvgame.dialog;

import android.content.Context;
import android.view.WindowManager;

import com.xu.xutvgame.R;

public class CopyrightDialog extends BaseDialog {

	public CopyrightDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Only this constructor loads the layout and window settings; the one taking a theme leaves
	 * them to the caller.
	 */
	public CopyrightDialog(Context context) {
		super(context, R.style.FullScreenDialog);
		init();
	}

	private void init() {
		setContentView(R.layout.copyright_dialog);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.0f;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}
}
