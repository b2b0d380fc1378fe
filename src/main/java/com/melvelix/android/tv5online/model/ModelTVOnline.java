/*
 * Serializable holder for one live TV entry: date, stream and HD stream URLs, thumbnail, and a
 * time-and-program string. The fixed serialVersionUID lets passed instances deserialize as long as
 * the fields stay compatible.
 */
package com.melvelix.android.tv5online.model;

import java.io.Serializable;

public class ModelTVOnline implements Serializable {
	private static final long serialVersionUID = 2632890248732017758L;

	private String mStrDate;
	private String mUrlStream;
	private String mUrlHDStream;
	private String mUrlThumbnail;
	private String mStrTimeAndProgram;

	public void setDate(String strDate) {
		mStrDate = strDate;
	}

	public String getDate() {
		return mStrDate;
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

	/**
	 * Stores the argument unchanged as the value that getTimeAndProgram returns.
	 */
	public void setTimeAndProgram(String strTimePrerious) {
		mStrTimeAndProgram = strTimePrerious;
	}

	public String getTimeAndProgram() {
		return mStrTimeAndProgram;
	}
}
