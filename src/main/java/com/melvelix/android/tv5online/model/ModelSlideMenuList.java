/*
 * Pairs an int image identifier with a title string for one slide menu row, through plain
 * accessors.
 */
package com.melvelix.android.tv5online.model;

public class ModelSlideMenuList {
	private int mImageId;
	private String mStrTitle;
	
	public void setImageId(int nImageId) {
		mImageId = nImageId;
	}
	
	public int getImageId() {
		return mImageId;
	}

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}
	
	public String getTitle() {
		return mStrTitle;
	}
}
