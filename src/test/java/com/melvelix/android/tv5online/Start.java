/*
 * Launches the app, waits until the live screen and the menu show enough texts, prints what is on
 * screen and in the opened menu, then draws the whole window into an ARGB bitmap. NATIVE graphics
 * mode makes Robolectric render real pixels, so the saved picture is not blank.
 */
package com.melvelix.android.tv5online;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the host's part only. It starts the stand-in service, launches the splash
 * screen, lets it hand over to the main screen, waits for the answers, prints the texts shown and
 * saves a picture of the screen as target/start.png. The default test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		ActivityFragmentParent activity = launch();
		// More than 3 texts in the content area and more than 5 in the menu is the test's sign
		// that the answers have arrived.
		waitFor("the live screen and the menu", () -> texts(activity.findViewById(R.id.layout_fragment)).size() > 3
				&& texts(activity.findViewById(R.id.expand_listview)).size() > 5);
		idleFor(1000);
		waitFor("the images", () -> true);
		View content = activity.findViewById(R.id.slideMenu);
		System.out.println("Screen: " + texts(((android.view.ViewGroup) content).getChildAt(0)));
		android.widget.ExpandableListView menu = activity.findViewById(R.id.expand_listview);
		// Opens the slide menu before its texts are read.
		activity.findViewById(R.id.image_title_menu).performClick();
		idleFor(100);
		System.out.println("Menu: " + texts(menu));
		// Expands the last group and scrolls to the list's end, so the picture shows the specials.
		menu.expandGroup(menu.getExpandableListAdapter().getGroupCount() - 1);
		menu.setSelection(menu.getCount() - 1);
		idleFor(100);
		System.out.println("Menu, specials opened, at its end: " + texts(menu));
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the whole window is drawn, the open menu
		// included.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
