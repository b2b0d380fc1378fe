/*
 * Holds the data for one playable video: stream and HD stream URLs, thumbnail, share and advertise
 * URLs, descriptive text, counts, date, two ratings and a skip flag. Most setters store strings
 * unchanged. Only the rating and skip setters convert their input, into numbers or a boolean.
 */
package com.melvelix.android.tv5online.model;

public class ModelProgramVideo {
	private String mStrDetail;
	private String mUrlStream;
	private String mUrlHDStream;
	private String mUrlThumbnail;
	private String mStrTimeAndProgram;
	private String mStrTitle;
	/**
	 * Counts are kept as the raw strings received, not as numbers.
	 */
	private String mStrViewCount;
	private String mStrSkipCount;
	private String mUrlShare;
	private double mDbRating;
	private double mDbRatingMe;
	private boolean mIsSkip;
	private String mStrDate;
	private String mUrlAdvertise;

	public void setUrlAdvertise(String strUrlAdvertise) {
		mUrlAdvertise = strUrlAdvertise;
	}

	public String getUrlAdvertise() {
		return mUrlAdvertise;
	}

	public void setDate(String strDate) {
		mStrDate = strDate;
	}

	public String getDate() {
		return mStrDate;
	}

	/**
	 * Unlike ModelProgramList, null or empty input resets the rating to 0.0 instead of keeping the
	 * old value. "3.5" gives 3.5, and non-numeric text throws NumberFormatException.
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
	 * Same rules as setRating, applied to the separate value in mDbRatingMe.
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

	public void setDetail(String strDetail) {
		mStrDetail = strDetail;
	}

	public String getDetail() {
		return mStrDetail;
	}

	/**
	 * Only the exact string "1" enables skipping; "0", "true" or " 1" all give false. Null throws
	 * NullPointerException from compareTo.
	 */
	public void setSkipEnable(String strSkip) {
		if (strSkip.compareTo(("1")) == 0)
			mIsSkip = true;
		else
			mIsSkip = false;
	}

	public boolean isSkipEnable() {
		return mIsSkip;
	}

	public void setUrlStream(String strUrlStream) {
		mUrlStream = strUrlStream;
	}

	public String getUrlStream() {
		return mUrlStream;
	}

	public void setUrlHDStream(String strUrlHDStream) {
		mUrlHDStream = strUrlHDStream;
	}

	public String getUrlHDStream() {
		return mUrlHDStream;
	}

	public void setUrlThumbnail(String strUrlThumbnail) {
		mUrlThumbnail = strUrlThumbnail;
	}

	public String getUrlThumbnail() {
		return mUrlThumbnail;
	}

	public void setTimeAndProgram(String strTimeAndProgram) {
		mStrTimeAndProgram = strTimeAndProgram;
	}

	public String getTimeAndProgram() {
		return mStrTimeAndProgram;
	}

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}

	public String getTitle() {
		return mStrTitle;
	}

	public void setViewCount(String strViewCount) {
		mStrViewCount = strViewCount;
	}

	public String getViewCount() {
		return mStrViewCount;
	}

	public void setSkipCount(String strSkipCount) {
		mStrSkipCount = strSkipCount;
	}

	public String getSkipCount() {
		return mStrSkipCount;
	}

	public void setUrlShare(String strUrlShare) {
		mUrlShare = strUrlShare;
	}

	public String getUrlShare() {
		return mUrlShare;
	}
}
