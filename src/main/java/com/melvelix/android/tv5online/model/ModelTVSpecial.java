/*
 * Holds one special TV item as four strings: date, title, thumbnail URL and stream URL. Values are
 * stored as given with no parsing or checks, and the getters return them unchanged.
 */
package com.melvelix.android.tv5online.model;

public class ModelTVSpecial {
	private String mStrDate;
	private String mStrTitle;
	private String mUrlThumbnail;
	private String mUrlStream;

	public void setDate(String strDate) {
		mStrDate = strDate;
	}

	public String getDate() {
		return mStrDate;
	}

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}

	public String getTitle() {
		return mStrTitle;
	}

	public void setUrlThumbnail(String strUrlThumbnail) {
		mUrlThumbnail = strUrlThumbnail;
	}

	public String getUrlThumbnail() {
		return mUrlThumbnail;
	}

	public void setUrlStream(String strUrlStream) {
		mUrlStream = strUrlStream;
	}

	public String getUrlStream() {
		return mUrlStream;
	}
}
