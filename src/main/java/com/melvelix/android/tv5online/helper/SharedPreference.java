/*
 * Static helpers that store and read int and string values in one preference file named
 * TV5_PREFERENCE. Each call looks the file up by name, so no instance or setup is needed.
 */
package com.melvelix.android.tv5online.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
	
	
	public static void commitIntSharedPreference(Context context, String strKey, int data ) {
		// Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the value is saved by
		// the time the method returns.
		SharedPreferences sp = context.getSharedPreferences("TV5_PREFERENCE", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(strKey, data);
		editor.commit();
	}
	
	public static int getIntSharedPreference(Context context, String strKey) {
		SharedPreferences sp = context.getSharedPreferences("TV5_PREFERENCE", 0);
		// An absent key yields 0.
		int data =  sp.getInt(strKey, 0);
		return data;
	}

	public static void commitStringSharedPreference(Context context, String strKey, String strData) {
		SharedPreferences sp = context.getSharedPreferences("TV5_PREFERENCE", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(strKey, strData);
		editor.commit();
	}

	public static String getStringSharedPreference(Context context, String strKey) {
		SharedPreferences sp = context.getSharedPreferences("TV5_PREFERENCE", 0);
		// An absent key yields an empty string rather than null.
		String strData =  sp.getString(strKey, "");
		return strData;
	}

}
