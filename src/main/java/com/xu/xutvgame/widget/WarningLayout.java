/*
 * Wraps a view that has a text child: the constructor hides it, show sets the text from a string
 * resource and makes it visible, and dismiss hides it again.
 */
package com.xu.xutvgame.widget;

import android.view.View;
import android.widget.TextView;

import com.xu.xutvgame.R;

/**
 * Shows a warning text over the screen inside the given warning_layout view. Hidden until shown.
 */
public class WarningLayout {

	private View mView;
	private TextView mTxvText;

	public WarningLayout(View view) {
		mView = view;
		mTxvText = (TextView) mView.findViewById(R.id.TxvWarningLayoutText);
		mView.setVisibility(View.GONE);
	}

	public void show(int stringRes) {
		mTxvText.setText(stringRes);
		mView.setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		mView.setVisibility(View.GONE);
	}
}
