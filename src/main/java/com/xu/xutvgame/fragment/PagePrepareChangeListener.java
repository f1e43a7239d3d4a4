/*
 * Single-method callback interface. PageManager implements onPagePrepareChange with an empty body.
 */
package com.xu.xutvgame.fragment;

public interface PagePrepareChangeListener
{
	public void onPagePrepareChange();
}
