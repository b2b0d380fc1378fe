/*
 * Callback contract with a boolean finish query and a rating report that takes a double.
 */
package com.melvelix.android.tv5online.helper;

public interface PlayerCallBack {
	public boolean playerToFinish();
	public void ratingValue(double fDbRating);
}
