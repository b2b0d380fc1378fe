/*
 * Plain holder for a banner image URL and a second banner URL, set and read through paired
 * accessors with no checks.
 */
package com.melvelix.android.tv5online.model;

public class ModelAdvertise {
	private String mUrlImageBanner;
	private String mUrlBanner;
	
	public void setUrlImageBanner(String strUrlImageBanner) {
		mUrlImageBanner = strUrlImageBanner;
	}
	
	public String getUrlImageBanner() {
		return mUrlImageBanner;
	}
	
	public void setUrlBanner(String strUrlBanner) {
		mUrlBanner = strUrlBanner;
	}
	
	public String getUrlBanner() {
		return mUrlBanner;
	}
}
