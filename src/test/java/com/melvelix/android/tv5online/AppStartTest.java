/*
 * Checks the app's start-up through its screens. The splash screen hands over to the main activity
 * exactly once, and never after Back. On phone and large screens, the main activity then shows the
 * slide menu and the live TV screen. When it is recreated with a date picker open, it comes back
 * on live TV with no dialog left. Launching and waiting come from AppTestBase.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.melvelix.android.tv5online.fragment.FragmentSlideMenu;
import com.melvelix.android.tv5online.fragment.FragmentTVOnline;
import com.melvelix.android.tv5online.fragment.FragmentTVVideo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends AppTestBase {

	/**
	 * Shared start-up check: the SlideMenu holds exactly two children, the menu fragment sits in
	 * its holder and live TV fills the content area. It then waits until the service's data has
	 * filled the date text, because an empty date means nothing has loaded yet.
	 */
	private void assertStarts() throws Exception {
		ActivityFragmentParent activity = launch();
		View slideMenu = activity.findViewById(R.id.slideMenu);
		assertEquals(2, ((android.view.ViewGroup) slideMenu).getChildCount());
		Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_slide_menu_holder);
		assertTrue(menu instanceof FragmentSlideMenu);
		Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
		assertTrue(content instanceof FragmentTVOnline);
		View date = content.getView().findViewById(R.id.text_date);
		waitFor("the live screen's data", () -> ((android.widget.TextView) date).getText().length() > 0);
	}

	@Test
	public void phoneStartsOnLiveTv() throws Exception {
		assertStarts();
	}

	/**
	 * The large qualifier makes the app pick its tablet layouts, so the same start-up assertions
	 * run against them.
	 */
	@Test
	@Config(qualifiers = "large")
	public void tabletStartsOnLiveTv() throws Exception {
		assertStarts();
	}

	@Test
	public void splashStartsTheAppOnceAndNotAfterBack() throws Exception {
		// Recreating mid-countdown must not queue a second hand-over to the main activity.
		ActivityController<ActivitySplashScreen> splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		splash.recreate(); // as a forced orientation does
		// Waits longer than the splash delay. The first read then takes the one started intent,
		// and the second read shows that no second one was queued.
		Thread.sleep(3000);
		assertTrue(shadowOf(splash.get()).getNextStartedActivity() != null);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		// A splash screen that is finished and destroyed before its delay ends must start nothing,
		// even once the delay has passed.
		splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup();
		splash.get().finish(); // left by Back
		splash.pause().stop().destroy();
		Thread.sleep(3000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void recreatedWithTheDateDialogOpenStartsOnLiveTv() throws Exception {
		// Builds the main activity directly, without the splash, because only recreation is under
		// test here.
		ActivityController<ActivityFragmentParent> c = Robolectric.buildActivity(ActivityFragmentParent.class).setup();
		ActivityFragmentParent activity = c.get();
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		// Waits for more than five menu rows, so that child 5 exists, and for live TV to have
		// loaded before the test leaves it.
		waitFor("the menu and the live screen", () -> menu.getChildCount() > 5 && loaded(activity));
		menu.getChildAt(5).performClick(); // TV video
		waitFor("TV video", () -> activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof FragmentTVVideo && loaded(activity));
		activity.findViewById(R.id.button_calendar).performClick();
		waitFor("the date dialog", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		// After recreation, no date picker fragment may be restored and no date dialog may still
		// show. The content area must also be back on live TV, not on the video screen.
		c.recreate();
		// Gives the recreated activity 100 ms of looper time to restore or drop its fragments
		// before the checks.
		idleFor(100);
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("date_picker"));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertTrue(!(d instanceof DatePickerDialog && d.isShowing()));
		}
		assertTrue(c.get().getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof FragmentTVOnline);
	}
}
