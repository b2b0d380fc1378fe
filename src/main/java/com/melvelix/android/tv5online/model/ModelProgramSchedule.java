/*
 * Holds one schedule row as four strings (date, time, title and an on-air status value), each
 * stored and returned exactly as given with no parsing.
 */
package com.melvelix.android.tv5online.model;

public class ModelProgramSchedule {
	private String mStrDate;
	private String mStrTime;
	private String mStrTitle;
	private String mStrStatus;

	public void setDate(String strDate) {
		mStrDate = strDate;
	}

	public String getDate() {
		return mStrDate;
	}
	
	public void setTime(String strTime) {
		mStrTime = strTime;
	}
	
	public String getTime() {
		return mStrTime;
	}
	
	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}
	
	public String getTitle() {
		return mStrTitle;
	}
	
	public void setOnAirStatus(String strStatus) {
		mStrStatus = strStatus;
	}
	
	public String getOnAirStatus() {
		return mStrStatus;
	}
}
