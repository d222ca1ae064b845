/*
 * Immutable ImageHolder over a fixed URL prefix and image path, both given at construction.
 */
package com.sytanor.android.data;

import com.sytanor.android.util.StringUtil;

public class DefaultImageHolder implements ImageHolder {

	private final String urlType;
	private final String path;

	public DefaultImageHolder(String urlType, String path) {
		this.urlType = urlType;
		this.path = path;
	}

	@Override
	public String getImagePath() {
		return path;
	}
	
	@Override
	public String getImagePath(int size) {
		// Sized paths are derived from the stored path by StringUtil.getImagePath.
		return StringUtil.getImagePath(path, size);
	}

	@Override
	public String getUrlPrefix() {
		return urlType;
	}
}
