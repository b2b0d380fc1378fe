/*
 * Base FragmentActivity that locks orientation by screen size, sets the slide menu layout and lets
 * subclasses inflate their own layouts into that menu. setContentView triggers onContentChanged,
 * which caches the SlideMenu, so setSlideRole only has an effect after this onCreate has run.
 */
package com.melvelix.android.tv5online;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.aretha.slidemenu.SlideMenu;
import com.melvelix.android.tv5online.helper.ProgressBarDialog;

public class ActivityParentSlideMenu extends FragmentActivity {

	private SlideMenu mSlideMenu;
	/**
	 * The activity itself, used by subclasses wherever a Context is needed.
	 */
	protected Context mContext;
	protected ProgressBarDialog mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_slidemenu);
		mProgress = new ProgressBarDialog();		
		mContext = this;
	}
	
	private boolean isTablet(Context context) {
		  return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
	}

	/**
	 * Inflates the layout with the SlideMenu as parent and attaches it as a child; does nothing
	 * while no SlideMenu is cached.
	 */
	public void setSlideRole(int res) {
		if (mSlideMenu != null) {
			LayoutInflater inflater = getLayoutInflater();
			inflater.inflate(res, mSlideMenu, true);
		}
	}

	public SlideMenu getSlideMenu() {
		return mSlideMenu;
	}
}
