/*
 * ViewPager subclass that only forwards the two standard constructors, so it can be inflated from
 * layout XML or built in code.
 */
package com.xu.xutvgame.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class BaseViewPager extends ViewPager {

	public BaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseViewPager(Context context) {
		super(context);
	}

}
