/*
 * A plain holder for one guide entry's title, type and link, each set on its own and null until
 * its setter is called.
 */
package com.ixvatra.api;

/**
 * One game guide entry: its title, type and link.
 */
public class GameGuideInfo {
	private String mTitle;
	private String mType;
	private String mUrl;

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setType(String type) {
		mType = type;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
