/*
 * Holds one video entry's time string, its stream and HD stream URLs, and two ratings parsed from
 * strings.
 */
package com.melvelix.android.tv5online.model;

public class ModelTVVideoList {
	private String mStrTimePrerious;
	private String mUrlStream;
	private String mUrlHDStream;
	private double mDbRating;
	private double mDbRatingMe;
	
	/**
	 * Parses with no guard: null throws NullPointerException, and "" or other non-numeric text
	 * throws NumberFormatException, unlike the checked setters in ModelProgramVideo.
	 */
	public void setRating(String strRating) {
		mDbRating = Double.parseDouble(strRating);
	}

	public double getRating() {
		return mDbRating;
	}
	
	
	/**
	 * Same parsing rules as setRating.
	 */
	public void setRatingMe(String strRating) {
		mDbRatingMe = Double.parseDouble(strRating);
	}

	public double getRatingMe() {
		return mDbRatingMe;
	}
	
	public void setTimePrerious(String strTimePrerious) {
		mStrTimePrerious = strTimePrerious;
	}
	
	public String getTimePrerious() {
		return mStrTimePrerious;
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
}
