/*
 * Shows a splash layout, then after two seconds a java.util.Timer thread starts
 * ActivityFragmentParent for a result. When that activity returns, onActivityResult finishes the
 * splash, so leaving the main screen also leaves the splash instead of showing it again.
 */
package com.melvelix.android.tv5online;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivitySplashScreen extends Activity {
	/**
	 * Request code that onActivityResult matches to this launch.
	 */
	private final int RUNNING_SPLASH_SCREEN = 999;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_splash_screen);

		showTVOnlineActivity();

	}

	private void showTVOnlineActivity() {
		timer = new Timer();

		TimerTask splashScreen = new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent(ActivitySplashScreen.this, ActivityFragmentParent.class);
				startActivityForResult(intent, RUNNING_SPLASH_SCREEN);
			}
		};
		// Delay in milliseconds; the task runs on the Timer's background thread, not the main
		// thread.
		timer.schedule(splashScreen, 2000);
	}

	@Override
	protected void onDestroy() {
		// A splash left by Back, or re-created, starts nothing; its re-created self has its own timer.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RUNNING_SPLASH_SCREEN) {
			finish();
		}
	}

	protected boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
