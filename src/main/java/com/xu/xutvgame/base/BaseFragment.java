/*
 * Abstract fragment base whose subclasses react to being shown or hidden, with a direction, and
 * hand back their views.
 */
package com.xu.xutvgame.base;

import android.support.v4.app.Fragment;
import android.view.View;

import com.xu.xutvgame.fragment.DisplayDirection;

import java.util.Vector;

public abstract class BaseFragment extends Fragment {
	public abstract void onDisplay(boolean display, boolean forward, DisplayDirection direction);

	public abstract Vector<View> getViews();
}
