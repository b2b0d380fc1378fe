/*
 * Serializable group of ModelProgramList entries under one title. setProgramList appends rather
 * than replaces, so entries keep their insertion order.
 */
package com.melvelix.android.tv5online.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ModelTypeProgramList implements Serializable {

	private static final long serialVersionUID = -3539631462094903208L;

	private String mStrTitle;

	private ArrayList<ModelProgramList> mArrModelProgram = new ArrayList<ModelProgramList>();

	public void setTitle(String strTitle) {
		mStrTitle = strTitle;
	}

	public String getTitle() {
		return mStrTitle;
	}

	public void setProgramList(ModelProgramList model) {
		mArrModelProgram.add(model);
	}

	public ModelProgramList getProgramList(int nIndex) {
		return mArrModelProgram.get(nIndex);
	}

	/**
	 * Returns the live backing list, not a copy. getProgramList throws IndexOutOfBoundsException
	 * for an index outside the list.
	 */
	public ArrayList<ModelProgramList> getArrayProgramList() {
		return mArrModelProgram;
	}
}
