/*
 * Holds one program entry's text fields, thumbnail URL, video id and view count as strings, plus a
 * numeric rating parsed from text.
 */
package com.melvelix.android.tv5online.model;

public class ModelProgramList {
	private String mStrDetail;
	private String mStrDuration;
	private String mUrlThumbnail;
	private String mStrTitle;
	private String mStrVideoId;
	private String mStrViewCount;
	/**
	 * Starts at 0.0 and keeps that value until a non-empty rating string arrives.
	 */
	private double mDbRating;

	public void setDetail(String strDetail) {
		mStrDetail = strDetail;
	}

	public String getDetail() {
		return mStrDetail;
	}

	public void setDuration(String strDuration) {
		mStrDuration = strDuration;
	}

	public String getDuration() {
		return mStrDuration;
	}

	public void setUrlThumbnail(String strUrl) {
		mUrlThumbnail = strUrl;
	}

	public String getUrlThumbnail() {
		return mUrlThumbnail;
	}

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}

	public String getTitle() {
		return mStrTitle;
	}

	public void setVideoId(String strVideoId) {
		mStrVideoId = strVideoId;
	}

	public String getVideoId() {
		return mStrVideoId;
	}

	public void setViewCount(String strViewCount) {
		mStrViewCount = strViewCount;
	}

	public String getViewCount() {
		return mStrViewCount;
	}
	
	/**
	 * Null or empty input leaves the current value untouched, so "" after "4.5" still reads 4.5.
	 * Other text is parsed, and non-numeric text throws NumberFormatException.
	 */
	public void setRating(String strRating) {
		if (strRating != null && strRating.compareTo("") != 0)
			mDbRating = Double.parseDouble(strRating);
	}

	public double getRating() {
		return mDbRating;
	}
}
