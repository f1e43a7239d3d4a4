/*
 * Checked exception for image cache failures that carries only a detail message.
 */
package com.ixvatra.singleLoadImage;

public class ImageCacheException extends Exception {

	private static final long serialVersionUID = 997874306474290980L;

	public ImageCacheException(String detailMessage) {
		super(detailMessage);
	}

}
