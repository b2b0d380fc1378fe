/*
 * Holds one shared Volley request queue. VOLLEYQUEUE stays null until volleyQueueInstance runs,
 * and each later call replaces it with a new queue.
 */
package com.melvelix.android.tv5online.helper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class SingletonHelper {
	public static RequestQueue VOLLEYQUEUE = null;

	public static void volleyQueueInstance(Context mContext) {
		VOLLEYQUEUE = Volley.newRequestQueue(mContext);
	}
}
