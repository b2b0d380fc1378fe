package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import com.melvelix.android.tv5online.fragment.FragmentSlideMenu;
import com.melvelix.android.tv5online.fragment.FragmentTVOnline;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class AppStartTest extends AppTestBase {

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

	@Test
	@Config(qualifiers = "large")
	public void tabletStartsOnLiveTv() throws Exception {
		assertStarts();
	}
}
