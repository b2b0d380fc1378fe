/*
 * Holds one radio item: id, title, stream and share URLs, view count text, and two ratings parsed
 * from strings.
 */
package com.melvelix.android.tv5online.model;

public class ModelRadioNews {
	private String mStrId;
	private String mStrTitle;
	private String mUrlStream;
	private String mStrViewCount;
	private String mUrlShare;
	private double mDbRating;
	private double mDbRatingMe;
	
	public void setId(String strId) {
		mStrId = strId;
	}
	
	public String getId() {
		return mStrId;
	}
	
	/**
	 * Null or empty input sets 0.0. Otherwise the string is parsed, so "4" gives 4.0, and
	 * non-numeric text throws NumberFormatException.
	 */
	public void setRating(String strRating) {
		if (strRating != null && strRating.compareTo("") != 0)
			mDbRating = Double.parseDouble(strRating);
		else 
			mDbRating = 0.0;
	}

	public double getRating() {
		return mDbRating;
	}

	/**
	 * Applies the same rules as setRating to mDbRatingMe, so an empty value clears any earlier one
	 * back to 0.0.
	 */
	public void setRatingMe(String strRating) {
		if (strRating != null && strRating.compareTo("") != 0)
			mDbRatingMe = Double.parseDouble(strRating);
		else 
			mDbRatingMe = 0.0;
	}

	public double getRatingMe() {
		return mDbRatingMe;
	}
	
	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}
	
	public String getTitle() {
		return mStrTitle;
	}
	
	public void setUrlStream(String strUrlStream) {
		mUrlStream = strUrlStream;
	}
	
	public String getUrlStream() {
		return mUrlStream;
	}

	public void setViewCount(String strViewCount) {
		mStrViewCount = strViewCount;
	}
	
	public String getViewCount() {
		return mStrViewCount;
	}
	
	public void setUrlShare(String strUrlShare) {
		mUrlShare = strUrlShare;
	}
	
	public String getUrlShare() {
		return mUrlShare;
	}
}
