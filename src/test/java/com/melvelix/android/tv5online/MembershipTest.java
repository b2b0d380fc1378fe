/*
 * Tests the slide menu and the member flows (login, forgotten password, registration and logout),
 * checking dialogs, toasts, saved preferences and the token sent with later requests. Helpers open
 * the menu, expand a group and tap rows by flat position, and wait for a dialog by its message
 * before pressing OK. Others record the form bodies of finished Volley requests, so a test can
 * check which method and which parameters were sent. Replies from the raw server check that each
 * unexpected answer ends the progress dialog.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.melvelix.android.tv5online.fragment.*;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelSlideMenuList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The slide menu, login, forgotten password, register and logout. */
public class MembershipTest extends AppTestBase {

	/**
	 * Set at the start of each test; every helper below reads from it.
	 */
	private ActivityFragmentParent activity;

	private View menu() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_slide_menu_holder).getView();
	}

	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	/** The stand-in SlideMenu shows its menu side only while open. */
	private boolean menuOpen() {
		return ((ViewGroup) activity.findViewById(R.id.slideMenu)).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	private void openMenu() throws Exception {
		activity.findViewById(R.id.image_title_menu).performClick();
		waitFor("the menu", this::menuOpen);
	}

	private String title(Object entry) {
		return ((ModelSlideMenuList) entry).getTitle();
	}

	/** The shown row of the menu list at a flat position, once laid out. */
	private View row(ExpandableListView list, int flat) throws Exception {
		// setSelection scrolls the row into view, since the list only holds views for rows on
		// screen. The child index is then the flat position minus the first visible position.
		list.setSelection(flat);
		waitFor("menu row " + flat, () -> list.getChildAt(flat - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** Opens the menu and taps group g (child < 0), or its child, expanding the group first. */
	private Fragment tapMenu(int g, int child) throws Exception {
		openMenu();
		ExpandableListView list = (ExpandableListView) menu().findViewById(R.id.expand_listview);
		// Turns the packed group position into the flat row index, which shifts once earlier
		// groups have been expanded.
		int group = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
		Fragment before = content();
		if (child < 0) {
			row(list, group).performClick();
		} else {
			// A click on a collapsed group row expands it, while a click on an expanded one would
			// collapse it, so the group is clicked only when it is collapsed.
			if (!list.isGroupExpanded(g)) {
				list.performItemClick(row(list, group), group, g);
			}
			int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, child));
			list.performItemClick(row(list, flat), flat, child);
		}
		// Each tap must replace the content screen, let it load its data and close the menu.
		waitFor("the new screen", () -> content() != before && loaded(activity));
		assertTrue("the menu stays open", !menuOpen());
		return content();
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		View t = d == null || !d.isShowing() ? null : d.findViewById(R.id.text_message);
		// Empty rather than null, so the equals checks inside the waits never throw.
		return t == null ? "" : ((TextView) t).getText().toString();
	}

	/** Waits for the dialog showing the message and taps its OK. */
	private void okDialog(String message) throws Exception {
		waitFor(message, () -> dialogText().equals(message));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
	}

	/** The latest toast's text, forgotten so that the next toast must be new. */
	private String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		// After the reset, the same warning shown again still proves a new toast, and a missing
		// toast fails the comparison.
		ShadowToast.reset();
		return text;
	}

	/** Whether a progress dialog still spins. */
	private static boolean spinning() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** A reply with a status the stand-in never gives these requests. */
	private static String reply(String status, String message) {
		// Builds the service's JSON shape with the given status and message. The values are put in
		// as they are, so they must contain no quotes or backslashes.
		return "{\"status\":{\"status\":\"" + status + "\",\"message\":\"" + message + "\"}}";
	}

	private void type(int id, String text) {
		((EditText) content().getView().findViewById(id)).setText(text);
	}

	private void click(int id) {
		content().getView().findViewById(id).performClick();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String pref(int key) {
		// Reads the app's preference file by name, with the key string the app uses. It defaults
		// to empty, so an absent key and a cleared one compare the same.
		return activity.getSharedPreferences("TV5_PREFERENCE", 0).getString(activity.getString(key), "");
	}

	/**
	 * Records the form body of every request that the app's tasks queue from now on, when it
	 * finishes. Each fragment makes its own Volley queue, so each task's queue is hooked as the
	 * task starts.
	 */
	private static List<String> recordRequests() {
		// Each time a task is run, a listener goes onto the Volley queue first, and the task then
		// runs on the normal thread pool, so its requests are recorded as they finish. The list is
		// synchronized because the test thread reads it while requests finish.
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			SingletonHelper.VOLLEYQUEUE.addRequestFinishedListener((RequestQueue.RequestFinishedListener<Object>) r -> {
				try {
					sent.add(new String(r.getBody(), "UTF-8"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		});
		return sent;
	}

	/** Waits for the recorded request of the method and gives its body. */
	private static String sent(List<String> sent, String method) throws Exception {
		String[] body = new String[1];
		waitFor(method, () -> {
			synchronized (sent) {
				for (String b : sent) {
					// Keeps the last body whose form fields contain method=<name> exactly: it must
					// stand at the start or after an ampersand and end there or at one, so a
					// longer method name does not match.
					body[0] = b.matches("(.*&)?method=" + method + "(&.*)?") ? b : body[0];
				}
			}
			return body[0] != null;
		});
		return body[0];
	}

	@Test
	public void menuShowsBannerAndOpensEachScreen() throws Exception {
		activity = launch();
		assertTrue(!menuOpen());
		ImageView banner = activity.mIMVBanner;
		// The 16 px placeholder gives way to the service's banner image.
		waitFor("the banner", () -> banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() > 16);
		// Tapping the banner starts an activity for the promo page, built from the service's own
		// base address.
		banner.performClick();
		assertEquals(service.url().replace("webservice/Services.php", "page/promo.html"), shadowOf(activity).getNextStartedActivity().getDataString());

		ExpandableListAdapter entries = ((ExpandableListView) menu().findViewById(R.id.expand_listview)).getExpandableListAdapter();
		// Group 5 holds the specials, and its two children come from the service's list in order.
		assertEquals(activity.getString(R.string.text_program_special), title(entries.getGroup(5)));
		assertEquals(2, entries.getChildrenCount(5));
		assertEquals("Royal Barge Procession", title(entries.getChild(5, 0)));
		assertEquals("Asian Games Highlights", title(entries.getChild(5, 1)));

		// Groups 1 and 2 open a screen straight away. Groups 3 to 5 open one screen per child,
		// passing the channel, or for the specials the child index, in the arguments.
		assertTrue(tapMenu(1, -1) instanceof FragmentRadioOnline);
		assertTrue(tapMenu(2, -1) instanceof FragmentTVVideo);
		String[] channels = {"tv5", "tgn"};
		for (int c = 0; c < 2; c++) {
			Fragment f = tapMenu(3, c);
			assertTrue(f instanceof FragmentProgramVideoList);
			assertEquals(channels[c], f.getArguments().getString("selected_channel"));
			f = tapMenu(4, c);
			assertTrue(f instanceof FragmentProgramSchedule);
			assertEquals(channels[c], f.getArguments().getString("selected_channel"));
			f = tapMenu(5, c);
			assertTrue(f instanceof FragmentProgramSpecial);
			assertEquals(c, f.getArguments().getInt("program_selected_child"));
		}
	}

	@Test
	public void groupRowsScrolledIntoViewOpenNoScreen() throws Exception {
		activity = launch();
		openMenu();
		ExpandableListView list = (ExpandableListView) menu().findViewById(R.id.expand_listview);
		// Expanding groups 3 to 5 pushes the earlier rows off screen. Rows scrolled back in for
		// groups 5, 4, 3 and 0 must not stay clickable from their use by groups 1 and 2, or a
		// group tap would open a screen instead of expanding.
		for (int g = 3; g < 6; g++) {
			list.expandGroup(g);
		}
		// Rows of radio and TV video (groups 1 and 2) scroll away and come back for other groups.
		for (int g : new int[] {5, 4, 3, 0}) {
			View r = row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)));
			assertTrue("group " + g + " row opens a screen", !r.isClickable());
		}
	}

	@Test
	public void unreachableServiceMenuTriesAgainLaterNotAtOnce() throws Exception {
		// With the service unreachable from the start, the menu request fails and must not be sent
		// again within 2 s. Once the address works again, a retry within 5 s of looper time loads
		// the menu.
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		List<String> sent = recordRequests();
		activity = Robolectric.buildActivity(ActivityFragmentParent.class).setup().get();
		sent(sent, "getHome");
		// idle() runs only what is due at the current looper time. A delayed retry therefore stays
		// pending, while an immediate one would run and be counted.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		synchronized (sent) {
			assertEquals(1, sent.stream().filter(b -> b.contains("method=getHome")).count());
		}
		answerFromService(); // the network is back
		idleFor(5000);
		waitFor("the menu", () -> ((ExpandableListView) menu().findViewById(R.id.expand_listview)).getExpandableListAdapter() != null);
	}

	private void openLogin() throws Exception {
		openMenu();
		menu().findViewById(R.id.text_login).performClick();
		waitFor("the login screen", () -> content() instanceof FragmentLogin && content().getView() != null);
		assertTrue(!menuOpen());
	}

	private void login(String user, String password) {
		type(R.id.edit_username, user);
		type(R.id.edit_password, password);
		click(R.id.button_login);
	}

	private void assertMember(String name, String email) {
		assertEquals(View.VISIBLE, menu().findViewById(R.id.layout_member).getVisibility());
		assertEquals(View.GONE, menu().findViewById(R.id.layout_no_member).getVisibility());
		assertEquals(View.VISIBLE, menu().findViewById(R.id.button_logout).getVisibility());
		assertEquals(name, text(menu(), R.id.text_name));
		assertEquals(email, text(menu(), R.id.text_email));
	}

	private void assertLogsIn() throws Exception {
		activity = launch();
		openLogin();
		// An empty username and an empty password each give their own toast. A wrong password
		// gives the service's message and leaves no token stored.
		login("", "tv5pass");
		assertEquals(activity.getString(R.string.text_warning_username_input), toast());
		login("somchai", "");
		assertEquals(activity.getString(R.string.text_warning_password_input), toast());
		login("somchai", "wrong");
		okDialog("Wrong username or password.");
		assertEquals("", pref(R.string.text_token_preference));

		login("somchai", "tv5pass");
		waitFor("the welcome", () -> dialogText().equals("Welcome, Somchai Jaidee."));
		assertEquals(activity.getString(R.string.text_information), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		// Recording starts before the welcome's OK, because that OK leads to live TV, whose
		// request must carry the new token and account id.
		List<String> sent = recordRequests();
		okDialog("Welcome, Somchai Jaidee.");
		assertMember("somchai", "somchai@example.com");
		waitFor("TV5 live", () -> content() instanceof FragmentTVOnline);
		// After login the app opens live TV on the first channel.
		assertEquals("tv5", content().getArguments().getString("selected_channel"));
		String token = pref(R.string.text_token_preference);
		assertTrue(token.length() > 0);
		assertEquals("1", pref(R.string.text_account_preference));
		String live = sent(sent, "getTVOnline");
		assertTrue(live, live.contains("token_id=" + token) && live.contains("account_id=1"));
	}

	@Test
	public void phoneLogsIn() throws Exception {
		assertLogsIn();
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletLogsInAndShowsMemberBar() throws Exception {
		assertLogsIn();
		// Large screens also show the member bar on the activity, with the same name and email as
		// the menu.
		assertEquals(View.VISIBLE, activity.mLLMember.getVisibility());
		assertEquals("somchai", activity.mTVUserName.getText().toString());
		assertEquals("somchai@example.com", activity.mTVUserEmail.getText().toString());
	}

	private EditText forgotEmail() {
		return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_message);
	}

	private void confirmForgot() {
		ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm).performClick();
	}

	private void forgot(String email) {
		click(R.id.text_forgotten_password);
		forgotEmail().setText(email);
		confirmForgot();
	}

	@Test
	public void forgottenPassword() throws Exception {
		activity = launch();
		openLogin();
		// An empty address and a malformed one give different toasts, and the malformed one is
		// cleared from the field. The service then confirms a known address and rejects an unknown
		// one, each with its own message.
		forgot("");
		assertEquals(activity.getString(R.string.text_message_email_input), toast());
		forgotEmail().setText("somchai.example.com");
		confirmForgot();
		assertEquals(activity.getString(R.string.text_warning_email_input), toast());
		assertEquals("", forgotEmail().getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();

		forgot("somchai@example.com");
		okDialog("A reminder of your password has been sent to somchai@example.com.");
		forgot("nobody@example.com");
		okDialog("No member is registered with the email nobody@example.com.");
	}

	@Test
	public void loginScreenOtherRepliesStopTheProgress() throws Exception {
		activity = launch();
		openLogin();
		String failed = activity.getString(R.string.text_error_reply);
		// Each reply the screen does not expect, whether an unreadable body or an unhandled
		// status, must show a message and dismiss the progress dialog, both for login and for the
		// password reminder.
		answerWith("not json");
		login("somchai", "tv5pass");
		okDialog(failed);
		assertTrue(!spinning());
		answerWith(reply("400", "Please try again later."));
		forgot("somchai@example.com");
		okDialog("Please try again later.");
		assertTrue(!spinning());
		answerWith("not json");
		forgot("somchai@example.com");
		okDialog(failed);
		assertTrue(!spinning());
	}

	private void register(String user, String password, String again, String email) {
		type(R.id.edit_username, user);
		type(R.id.edit_password, password);
		type(R.id.edit_re_password, again);
		type(R.id.edit_email, email);
		click(R.id.button_register);
	}

	@Test
	public void registersThenLogsIn() throws Exception {
		activity = launch();
		openMenu();
		menu().findViewById(R.id.text_register).performClick();
		waitFor("the register screen", () -> content() instanceof FragmentRegister && content().getView() != null);
		// Built from nanoTime, so the name is new on each run even if the service still holds
		// accounts registered earlier in the class.
		String user = "user" + System.nanoTime(), email = user + "@example.com";
		String fill = activity.getString(R.string.text_warning_register_input);
		// A missing username or email shares one toast, while a mismatched repeat password and a
		// malformed email get their own; no request is sent for any of these.
		register("", "pw", "pw", email);
		assertEquals(fill, toast());
		register(user, "pw", "pw", "");
		assertEquals(fill, toast());
		register(user, "pw", "wp", email);
		assertEquals(activity.getString(R.string.text_warning_password_repassword_input), toast());
		register(user, "pw", "pw", "user.example.com");
		assertEquals(activity.getString(R.string.text_warning_email_input), toast());

		// A taken username keeps the register screen. A new one leads to the login screen, where
		// the new account logs in and shows as the member.
		register("somchai", "pw", "pw", email);
		okDialog("The username somchai is already taken.");
		assertTrue(content() instanceof FragmentRegister);
		register(user, "pw", "pw", email);
		okDialog("Welcome, " + user + ". You can log in now.");
		waitFor("the login screen", () -> content() instanceof FragmentLogin && content().getView() != null);
		login(user, "pw");
		okDialog("Welcome, " + user + ".");
		assertMember(user, email);
	}

	@Test
	public void registerOtherReplyStopsTheProgress() throws Exception {
		activity = launch();
		openMenu();
		menu().findViewById(R.id.text_register).performClick();
		waitFor("the register screen", () -> content() instanceof FragmentRegister && content().getView() != null);
		// An unhandled status from registration shows the service's message, stops the progress
		// and keeps the register screen.
		answerWith(reply("400", "Registration is closed."));
		register("newuser", "pw", "pw", "newuser@example.com");
		okDialog("Registration is closed.");
		assertTrue(!spinning());
		assertTrue(content() instanceof FragmentRegister);
	}

	private void assertLogsOut() throws Exception {
		activity = launch();
		openLogin();
		login("somchai", "tv5pass");
		okDialog("Welcome, Somchai Jaidee.");
		waitFor("TV5 live", () -> content() instanceof FragmentTVOnline);
		openMenu();
		menu().findViewById(R.id.button_logout).performClick();
		// The stand-in says so only when the token it gets is live, and ends it.
		okDialog("You have logged out.");
		// Logout hides the member views and the member bar and clears all four saved preferences.
		assertEquals(View.GONE, menu().findViewById(R.id.layout_member).getVisibility());
		assertEquals(View.VISIBLE, menu().findViewById(R.id.layout_no_member).getVisibility());
		assertEquals(View.GONE, menu().findViewById(R.id.button_logout).getVisibility());
		assertEquals(View.GONE, activity.mLLMember.getVisibility());
		for (int key : new int[] {R.string.text_token_preference, R.string.text_account_preference, R.string.text_username_preference, R.string.text_email_preference}) {
			assertEquals("", pref(key));
		}
		// After logout, the live request still sends token_id, but with an empty value.
		List<String> sent = recordRequests();
		tapMenu(0, 0);
		String live = sent(sent, "getTVOnline");
		assertTrue(live, live.matches("(.*&)?token_id=(&.*)?"));
	}

	@Test
	public void phoneLogsOut() throws Exception {
		assertLogsOut();
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletLogsOut() throws Exception {
		assertLogsOut();
	}

	@Test
	public void logoutOtherReplyStopsTheProgressAndKeepsTheMember() throws Exception {
		activity = launch();
		openLogin();
		login("somchai", "tv5pass");
		okDialog("Welcome, Somchai Jaidee.");
		waitFor("TV5 live", () -> content() instanceof FragmentTVOnline && loaded(activity));
		openMenu();
		// A logout reply with an unhandled status must stop the progress and leave the member
		// shown as logged in.
		answerWith(reply("400", "Please try again later."));
		menu().findViewById(R.id.button_logout).performClick();
		okDialog("Please try again later.");
		assertTrue(!spinning());
		assertMember("somchai", "somchai@example.com");
	}
}
