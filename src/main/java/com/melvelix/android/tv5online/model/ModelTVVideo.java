/*
 * Groups video entries under one date string; setTVVideoList appends each ModelTVVideoList in call
 * order.
 */
package com.melvelix.android.tv5online.model;

import java.util.ArrayList;

public class ModelTVVideo  {

	private String mStrDate;
	
	private ArrayList<ModelTVVideoList> mArrModelTVVideo  = new ArrayList<ModelTVVideoList>();
	
	public void setDate(String strDate) {
		mStrDate = strDate;
	}
	
	public String getDate() {
		return mStrDate;
	}

	public void setTVVideoList(ModelTVVideoList model) {
		mArrModelTVVideo.add(model);
	}
	
	/**
	 * An index outside 0 to size minus one throws IndexOutOfBoundsException.
	 */
	public ModelTVVideoList getProgramList(int nIndex) {
		return mArrModelTVVideo.get(nIndex);
	}
	
	/**
	 * Returns the live list, so changes a caller makes alter this object's contents.
	 */
	public ArrayList<ModelTVVideoList> getArrayTVVideoList() {
		return mArrModelTVVideo;
	}
}
