/*
 * Contract for a page: expose its view, take focus at an index, load and release images.
 */
package com.xu.xutvgame.widget;

import android.view.View;

public abstract class BasePage {

	public abstract View getView();

	public abstract void inPage(int index);

	public abstract void loadPage();

	public abstract void recyclePage();
}
