/*
 * Holds a category's id and name as strings, exposed through plain setters and getters without
 * validation.
 */
package com.melvelix.android.tv5online.model;

public class ModelCategory {
	private String mStrId;
	private String mStrName;
	
	public void setCategoryId(String strId) {
		mStrId = strId;
	}
	
	public String getCategoryId() {
		return mStrId;
	}
	
	public void setCategoryName(String strName) {
		mStrName = strName;
	}
	
	public String getCategoryName() {
		return mStrName;
	}
}
