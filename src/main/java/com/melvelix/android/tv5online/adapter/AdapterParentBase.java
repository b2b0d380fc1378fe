/*
 * Gives the app's list adapters a shared check of the screen size class, so rows that differ
 * between tablet and phone layouts can choose between them.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters. It tells a tablet from a phone for the rows that differ.
 */
public abstract class AdapterParentBase extends BaseAdapter {

	/**
	 * Masks screenLayout down to its size bits: large and xlarge count as a tablet, while small
	 * and normal do not.
	 */
	protected boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
