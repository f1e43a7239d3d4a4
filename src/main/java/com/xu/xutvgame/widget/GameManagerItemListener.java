/*
 * Callbacks through which a list forwards item selection, clicks and key codes by position.
 */
package com.xu.xutvgame.widget;

public interface GameManagerItemListener {
	public void onItemSelected(int position);
	public void onItemClick(int position);
	public void onKey(int key);
}
