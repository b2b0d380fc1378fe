/*
 * Pairs a channel label with a radio URL; both are stored as given and returned unchanged by the
 * getters.
 */
package com.melvelix.android.tv5online.model;

public class ModelRadioChannel {
	private String mStrChannel;
	private String mUrlRadio;
	
	public void setChannel(String strChannel) {
		mStrChannel = strChannel;
	}
	
	public String getChannel() {
		return mStrChannel;
	}

	public void setUrlRadio(String strUrlRadio) {
		mUrlRadio = strUrlRadio;
	}
	
	public String getUrlRadio() {
		return mUrlRadio;
	}
}
