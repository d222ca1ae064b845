/*
 * Describes an image by URL prefix, base path and size-specific path.
 */
package com.sytanor.android.data;

public interface ImageHolder {

	String getImagePath();
	
	String getImagePath(int resType);
	
	String getUrlPrefix();
}
