/*
 * Called by fragments when an edge D-pad press should switch pages.
 */
package com.xu.xutvgame.fragment;

public interface FragmentPageChangeListener {

	public abstract void onPageChange();

}
