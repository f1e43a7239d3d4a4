/*
 * Tells onDisplay which side the page is entered from.
 */
package com.xu.xutvgame.fragment;

public enum DisplayDirection {
	LEFT, RIGHT;
}
