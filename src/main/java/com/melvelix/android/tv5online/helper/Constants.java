/*
 * Holds process-wide mutable state in static fields that any class can read or change: the
 * selected category index, a back-stack flag, slide menu and media player references, fixed
 * channel indices, status strings, and account and token identifiers.
 */
package com.melvelix.android.tv5online.helper;

import com.aretha.slidemenu.SlideMenu;
import com.melvelix.android.tv5online.fragment.FragmentMediaPlayer;

public class Constants {
	public static int mIndexCategory = 0;
	public static boolean mIsBackStack = false;
	/**
	 * Stays null until other code assigns it, so readers must check for null before use.
	 */
	public static SlideMenu mSlideMenu = null;
	public static FragmentMediaPlayer mFMMediaPlayer = null;
	public static int TV_5_CHANNEL = 0;
	public static int TV_TGN_CHANNEL = 1; 
	public static int TV_WEB_CAM_CHANNEL = 2;
	public static String STATUS_000 = "000";
	public static String STATUS_100 = "100";
	public static String STATUS_200 = "200";
	public static String STATUS_300 = "300";
	public static String STATUS_400 = "400";
	public static String STATUS_999 = "999";
	public static String mStrAccountId;
	public static String mStrTokenId;
}
