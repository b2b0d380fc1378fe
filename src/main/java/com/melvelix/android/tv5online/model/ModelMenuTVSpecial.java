/*
 * Serializable holder for an id and a title string. The fixed serialVersionUID keeps stored or
 * passed instances readable as long as the field layout stays compatible.
 */
package com.melvelix.android.tv5online.model;

import java.io.Serializable;

public class ModelMenuTVSpecial implements Serializable {

	private static final long serialVersionUID = 3374138253103848313L;

	private String mStrId;
	private String mStrTitle;

	public void setId(String strId) {
		mStrId = strId;
	}

	public String getId() {
		return mStrId;
	}

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}

	public String getTitle() {
		return mStrTitle;
	}
}
