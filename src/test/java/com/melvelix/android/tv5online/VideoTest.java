/*
 * Robolectric tests that drive the app from its side menu into three screens: TV video, the
 * programme video list and the programme video page. They check the views, the dialogs and the
 * stream the shadowed MediaPlayer is started with. menu() launches the activity once and stores it
 * in a field that every helper then uses for the rest of the test. Helpers wait on conditions with
 * waitFor, and idleFor lets time pass for timed behaviour such as slot ends and advert skips.
 * Tests can swap the service's replies with answerWith until answerFromService, and ask() reads
 * the service directly to check view counts and ratings that were sent.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.android.tv5online.fragment.*;
import com.melvelix.android.tv5online.helper.Constants;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** TV video, programme video lists and the programme video page. */
public class VideoTest extends AppTestBase {

	/**
	 * The activity under test. It is null until menu() launches it, or a test sets it itself after
	 * starting from the splash screen; every helper then uses it.
	 */
	private ActivityFragmentParent activity;

	/**
	 * The fragment now in the content frame. Its view is null until the fragment has created it,
	 * so the waits check screen() != null before reading views.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	private View screen() {
		return content().getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static float rating(View root) {
		return ((RatingBar) root.findViewById(R.id.rating_bar)).getRating();
	}

	/**
	 * The resource id the logo drawable was made from, so tests compare it with R.drawable ids
	 * rather than with pixels.
	 */
	private int logo() {
		return shadowOf(((ImageView) screen().findViewById(R.id.image_channel_logo)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * All texts in the newest dialog's window, joined by List.toString with ", ", so a contains
	 * check can match inside one text or across neighbouring ones.
	 */
	private static String dialogText() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	/**
	 * Presses OK on the newest dialog; the tests use it for messages, errors and retries alike.
	 */
	private static void ok() {
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
	}

	/** Asks the stand-in, as another client would. */
	private static String ask(String form) {
		// The form is appended to the query as it is, unencoded, so its values must already be
		// URL-safe. Any failure becomes an AssertionError carrying its cause.
		try (InputStream in = new URL(service.url() + "?" + form).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The device's surface is ready: the player prepares. The stream it plays. */
	private static String play() throws Exception {
		// The app keeps its player fragment in a static field. The test waits for the fragment's
		// view because the surface view only exists once that view is built.
		FragmentMediaPlayer player = Constants.mFMMediaPlayer;
		waitFor("the player", () -> player.getView() != null);
		// Robolectric creates no real surface, so the callback is called here by hand with the
		// holder; the player starts its stream from that callback.
		player.surfaceCreated(((SurfaceView) player.getView().findViewById(R.id.surface_view)).getHolder());
		idleFor(100);
		// mMediaPlayer is private, so it is read by reflection; its shadow records the state and
		// the source it was given.
		ShadowMediaPlayer device = shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer"));
		assertEquals(ShadowMediaPlayer.State.STARTED, device.getState());
		return device.getSourceUri().toString().replaceFirst("^http://[^/]*", "");
	}

	/** The live screen, where the app starts and login leads, has loaded. */
	private void waitForLive() throws Exception {
		// The date text is filled only once the live data has arrived, so a non-empty date means
		// the screen has loaded, not just been attached.
		waitFor("the live screen", () -> content() instanceof FragmentTVOnline && screen() != null && text(screen(), R.id.text_date).length() > 0);
	}

	private ExpandableListView menu() throws Exception {
		// The launch happens at most once per test; later calls reuse the activity and only wait
		// for the menu again.
		if (activity == null) {
			activity = launch();
			waitForLive();
		}
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		// Both checks are needed: an adapter can be set before any row is laid out, and the clicks
		// that follow go by child views and flat positions.
		waitFor("the menu", () -> menu.getExpandableListAdapter() != null && menu.getChildCount() > 0);
		return menu;
	}

	private View openTvVideo() throws Exception {
		ExpandableListView menu = menu();
		// Only rows that are laid out are children, so the entry must be visible; every child
		// whose texts include "TV Video" is clicked.
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (texts(menu.getChildAt(i)).contains("TV Video")) menu.getChildAt(i).performClick();
		}
		// The interface layout is shown only after the screen's data arrives, so this waits until
		// loading has ended.
		waitFor("TV video", () -> content() instanceof FragmentTVVideo && screen().findViewById(R.id.layout_interface).isShown());
		return screen();
	}

	private void pickDate(Calendar day) throws Exception {
		screen().findViewById(R.id.button_calendar).performClick();
		waitFor("the calendar", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's max date must be within a minute of now, so today is the latest day the
		// user can pick.
		assertTrue("past dates only", Math.abs(picker.getDatePicker().getMaxDate() - System.currentTimeMillis()) < 60000);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The positive button closes the picker and makes the screen ask for that day.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private String date(Calendar day) {
		String[] months = activity.getResources().getStringArray(R.array.arr_thai_month);
		// Month names come from the app's Thai array, and the year is shown as the last two digits
		// of the Buddhist year, Gregorian plus 543; a year ending in 80 shows 23, since 80 + 43 =
		// 123.
		return day.get(Calendar.DAY_OF_MONTH) + " " + months[day.get(Calendar.MONTH)] + " " + (day.get(Calendar.YEAR) + 543) % 100;
	}

	/** The slot's recording, as the stand-in names it. */
	private static String slot(ListView slots, int position, Calendar day) {
		// The row's first text starts with its start time. For example, "05:00 - 05:59 ..." gives
		// "0500", which together with the day makes "/stream/retro/tv5/<yyyyMMdd>_0500.m3u8".
		String time = texts(slots.getAdapter().getView(position, null, slots)).get(0).substring(0, 5).replace(":", "");
		return String.format("/stream/retro/tv5/%tY%<tm%<td_%s.m3u8", day, time);
	}

	/** Menu "Program video", then the channel's entry. */
	private PullToRefreshListView openList(int channel) throws Exception {
		ExpandableListView menu = menu();
		// Group 3 holds the programme-video entries. A collapsed group has no flat positions for
		// its children, so it is expanded first. Child 1 is the channel whose logo is
		// image_logo_tgn.
		if (!menu.isGroupExpanded(3)) menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, channel)), channel);
		return list();
	}

	private PullToRefreshListView list() throws Exception {
		// Waits for the list fragment and then for at least one programme, so callers can tap row
		// 1 at once.
		waitFor("the programme list", () -> content() instanceof FragmentProgramVideoList && screen() != null);
		PullToRefreshListView list = (PullToRefreshListView) screen().findViewById(R.id.listview_program_list);
		waitFor("programmes", () -> rows(list) > 0);
		return list;
	}

	private static int rows(PullToRefreshListView list) {
		// The refreshable ListView counts a header row and a footer row besides the programmes, so
		// 2 is taken off. For the same reason, programmes are tapped from position 1.
		return list.getRefreshableView().getCount() - 2;
	}

	private void pickCategory(PullToRefreshListView list, int which) throws Exception {
		// The category spinner is a layout that opens an AlertDialog list; which is the category's
		// index in that list, with 0 being News.
		screen().findViewById(R.id.layout_spinner_program_type).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
		waitFor("the category's programmes", () -> rows(list) > 0);
	}

	/** The user drags the list up until it refreshes from its end. */
	private static void pullUp(PullToRefreshListView list) {
		// Up to five gestures are tried, stopping as soon as the list reports REFRESHING.
		for (int k = 0; k < 5 && list.getState() != State.REFRESHING; k++) {
			long t = SystemClock.uptimeMillis();
			int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
			for (int i = 0; i < 5; i++) {
				// One gesture goes down 10 px above the bottom, moves to 40, 50 and 600 px above
				// it, then lifts at 600. Moving the finger upward from the list's end pulls it
				// from that end.
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 50, list.getHeight() - new int[] {10, 40, 50, 600, 600}[i], 0));
			}
			// Lets the refresh and its request run before the state is checked again.
			idleFor(500);
		}
	}

	/** The programme at the list position (1 = first) of a TV5 category. */
	private View openVideo(int category, int position) throws Exception {
		// Always channel 0. The position counts from 1 because row 0 is the list's header.
		PullToRefreshListView list = openList(0);
		// Category 0 is what the list shows first, so only the other categories need the spinner.
		if (category > 0) pickCategory(list, category);
		return tap(list, position);
	}

	private View tap(PullToRefreshListView list, int position) throws Exception {
		// The click goes to the inner ListView, whose positions include the header row.
		list.getRefreshableView().performItemClick(null, position, position);
		waitFor("the video page", () -> content() instanceof FragmentProgramVideo && screen() != null
				&& screen().findViewById(R.id.layout_interface).isShown());
		return screen();
	}

	private PullToRefreshListView back() throws Exception {
		// Back is sent straight to the activity's onKeyDown, then the list is waited for again.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return list();
	}

	@Test
	public void tvVideoShowsTheDayPlaysItsSlotsAndPicksDates() throws Exception {
		// Today is shown first. Then the test moves to yesterday, because every slot of a past day
		// has ended and so has a recording to play.
		View screen = openTvVideo();
		Calendar day = Calendar.getInstance();
		assertEquals(date(day), text(screen, R.id.text_date));
		ListView slots = (ListView) screen.findViewById(R.id.listview_tv_list);
		day.add(Calendar.DAY_OF_MONTH, -1); // yesterday: every slot has ended, so all were recorded
		pickDate(day);
		waitFor("yesterday's slots", () -> slots.isShown() && slots.getCount() > 5);
		assertEquals(date(day), text(screen, R.id.text_date));
		// The first slot plays as soon as the day's list arrives, with no tap.
		assertEquals(slot(slots, 0, day), play());
		slots.performItemClick(null, 2, 2);
		assertEquals(slot(slots, 2, day), play());
		idleFor(61000); // the slot ends
		// Once the tapped slot ends, the player moves on by itself to the next row, 3.
		assertEquals(slot(slots, 3, day), play());
		// This goes eleven days back in all, past the seven days of recordings, so the list is
		// hidden and the message is shown instead.
		day.add(Calendar.DAY_OF_MONTH, -10);
		pickDate(day);
		waitFor("the message", () -> screen.findViewById(R.id.text_no_list).isShown() && !slots.isShown());
		assertTrue(text(screen, R.id.text_no_list).startsWith("Recordings are kept for 7 days"));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletTvVideoAlsoShowsTheCategoryRows() throws Exception {
		ListView rows = (ListView) openTvVideo().findViewById(R.id.listview_type_program);
		// Large screens also list category rows: four in all, whose texts include two category
		// names and two programme titles.
		assertEquals(4, rows.getCount());
		assertTrue(texts(rows).containsAll(Arrays.asList("News", "Morning News", "Drama", "The River Bride ep. 12")));
	}

	/** Yesterday's reply is one TV video cannot use; the loading ends with a message. */
	private View tvVideoAnswer(String body) throws Exception {
		View screen = openTvVideo();
		// The reply is swapped before the date is picked, so that day's request is the one that
		// gets it.
		answerWith(body);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(day);
		return screen;
	}

	private static boolean loading() {
		// A loading that has ended can still leave its dialog among the shown dialogs, so
		// isShowing is checked too.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) return true;
		}
		return false;
	}

	@Test
	public void tvVideoStatusItDoesNotHandleShowsTheServiceMessage() throws Exception {
		// Status 400 is not one this screen handles, so the service's message goes into the
		// empty-list text.
		View screen = tvVideoAnswer("{\"status\":{\"status\":\"400\",\"message\":\"Please log in again.\"}}");
		waitFor("the message", () -> screen.findViewById(R.id.text_no_list).isShown() && text(screen, R.id.text_no_list).equals("Please log in again."));
		// The progress dialog must be gone as well, or the user would be left waiting.
		assertTrue(!loading());
	}

	@Test
	public void tvVideoReplyItCannotReadOffersToTryAgain() throws Exception {
		View screen = tvVideoAnswer("not json");
		// The body is not JSON, so the screen shows its text_error_reply string in a dialog.
		waitFor("the error", () -> dialogText().contains(activity.getString(R.string.text_error_reply)));
		assertTrue(!loading());
		// The real answers are restored before OK is pressed: OK asks again, and that retry must
		// succeed for the slots to load.
		answerFromService();
		ok();
		ListView slots = (ListView) screen.findViewById(R.id.listview_tv_list);
		waitFor("yesterday's slots", () -> slots.isShown() && slots.getCount() > 5);
	}

	/** Yesterday's answer, or its failure, comes after the activity has gone; nothing more happens. */
	private void tvVideoAnswerAfterTheActivityIsGone(String url) throws Exception {
		// Starting from the splash screen through a controller lets the test destroy the activity
		// itself. Because activity is already set, menu() will not launch another one.
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		activity = c.get();
		waitForLive();
		openTvVideo();
		// With the background executor paused, yesterday's request stays queued instead of
		// running.
		PausedExecutorService background = holdBackground();
		// Points the app's requests at url, which decides whether the held request gets an answer
		// or a failure.
		System.setProperty("tv5online.service", url);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(day);
		// Waits until the request is really queued, so the activity is destroyed between sending
		// and answering.
		waitFor("the request", background::hasQueuedTasks);
		// The activity is destroyed first, and only then does the queued request run. The test
		// passes if its answer or failure raises no error.
		destroyThenFinish(c, background);
	}

	@Test
	public void tvVideoAnswerAfterTheActivityIsGoneIsDropped() throws Exception {
		tvVideoAnswerAfterTheActivityIsGone(service.url());
	}

	@Test
	public void tvVideoFailureAfterTheActivityIsGoneIsDropped() throws Exception {
		// Port 1 of the loopback host is used for the failure case that the test name describes.
		tvVideoAnswerAfterTheActivityIsGone("http://127.0.0.1:1/webservice/Services.php");
	}

	@Test
	public void programVideoListShowsCategoriesPagesAndOpensAProgramme() throws Exception {
		PullToRefreshListView list = openList(0);
		View screen = screen();
		// Channel 0 shows its own logo and starts on the News category.
		assertEquals(R.drawable.image_logo_tv5, logo());
		assertEquals("News", text(screen, R.id.spinner_program_type));
		screen.findViewById(R.id.layout_spinner_program_type).performClick();
		// Because dialogText joins texts with ", ", this checks that the five names appear in this
		// order in the picker.
		waitFor("the categories", () -> dialogText().contains("News, Drama, Documentary, Sport, Entertainment"));
		ShadowDialog.getLatestDialog().dismiss();
		pickCategory(list, 1);
		// Category 1's first page holds four programmes.
		assertEquals(4, rows(list));
		pullUp(list);
		// A pull from the end loads the next page, which adds one programme.
		waitFor("the second page", () -> rows(list) == 5);
		pullUp(list);
		// A second pull finds no further page; the message is shown while the rows already loaded
		// stay.
		waitFor("the message", () -> screen.findViewById(R.id.text_no_list).isShown());
		assertEquals("No more programmes.", text(screen, R.id.text_no_list));
		assertTrue(list.isShown()); // the pages shown stay
		assertEquals(5, rows(list));
		pickCategory(list, 0);
		// Back on category 0, row 2, the second programme, opens its page.
		assertEquals("Midday News", text(tap(list, 2), R.id.text_video_title));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletShowsTgnProgrammesWithRatingsAndTheFirstRelatedRow() throws Exception {
		PullToRefreshListView list = openList(1);
		assertEquals(R.drawable.image_logo_tgn, logo());
		ListView rows = list.getRefreshableView();
		// Position 1 is the first programme, position 0 being the header.
		View first = rows.getAdapter().getView(1, null, rows);
		assertTrue(texts(first).contains("TGN News"));
		assertEquals(3.5f, rating(first), 0);
		View page = tap(list, 1);
		// The large layout titles the page with the programme's category and lists the related
		// rows under it: two here, with "Global Report" among them.
		assertEquals("News", text(page, R.id.text_type_title));
		ListView related = (ListView) page.findViewById(R.id.listview_type_program);
		assertEquals(2, related.getCount());
		assertTrue(texts(related).contains("Global Report"));
	}

	@Test
	public void programVideoPageShowsDetailsCountsViewsAndRelatedRows() throws Exception {
		View page = openVideo(0, 1);
		assertEquals("05:00 - 05:59", text(page, R.id.text_time_program));
		assertEquals("Morning News", text(page, R.id.text_video_title));
		assertEquals(3.5f, rating(page), 0);
		View more = page.findViewById(R.id.layout_more_detail);
		// The title toggles the detail: the first tap shows it, the second hides it again.
		page.findViewById(R.id.layout_more_title).performClick();
		assertTrue(more.isShown());
		assertEquals("The morning's news from Bangkok and the regions.", text(page, R.id.text_video_detail));
		page.findViewById(R.id.layout_more_title).performClick();
		assertTrue(!more.isShown());
		assertEquals("/stream/vod/1001.m3u8", play()); // no advert in the data
		ListView related = (ListView) page.findViewById(R.id.listview_type_program);
		assertEquals(4, related.getCount());
		View row = related.getAdapter().getView(0, null, related);
		assertEquals("News", text(row, R.id.text_type_title));
		assertEquals(4, ((AdapterView<?>) row.findViewById(R.id.horizontal_listview)).getAdapter().getCount());
		// The count shown when the page opened. Opening also sent setCountViews, which the service
		// then reports one higher.
		int views = Integer.parseInt(text(page, R.id.text_view_count));
		// Matches the count as JSON text: a page that showed 7 waits for count":"8 in the reply.
		waitFor("setCountViews", () -> ask("method=getWatchingVideo&video_id=1001").contains("count\":\"" + (views + 1)));
		// Reopening the page reads the new count.
		assertEquals(String.valueOf(views + 1), text(tap(back(), 1), R.id.text_view_count));
	}

	@Test
	public void programVideoListShowsWhyItsCategoriesFailed() throws Exception {
		// The menu is clicked inline rather than through openList, which would wait for programme
		// rows that never come here.
		ExpandableListView menu = menu();
		answerWith("{\"status\":{\"status\":\"999\",\"message\":\"Categories are unavailable.\"}}");
		if (!menu.isGroupExpanded(3)) menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0)), 0);
		waitFor("the message", () -> content() instanceof FragmentProgramVideoList && loaded(activity));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
		assertEquals("Categories are unavailable.", text(screen(), R.id.text_no_list));
		screen().findViewById(R.id.layout_spinner_program_type).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // a fallback name, with no id
		idleFor(100);
		assertTrue(screen().findViewById(R.id.text_no_list).isShown());
	}

	@Test
	public void programVideoListShowsAnItemWithNoRating() throws Exception {
		menu();
		// One programme whose rating is an empty string. The list must still show it as one row.
		answerWith("{\"status\":{\"status\":\"000\",\"message\":\"\"},\"result\":{\"category\":{\"0\":{\"categoryID\":\"1\",\"categoryName\":\"News\"}},"
				+ "\"0\":{\"video_id\":\"1001\",\"title\":\"Morning News\",\"detail\":\"\",\"duration\":\"00:59\",\"thumbnail_img\":\"\",\"watch_view_count\":\"1\",\"rating\":\"\"}}}");
		assertEquals(1, rows(openList(0)));
	}

	@Test
	public void theListStillOpensItsProgrammesAfterTheAppReturns() throws Exception {
		openVideo(0, 1);
		PullToRefreshListView list = back();
		Instrumentation device = ReflectionHelpers.getField(activity, "mInstrumentation"); // the user leaves the app and comes back
		// Pause and resume go through Instrumentation, the calls the framework itself makes, so
		// the lifecycle callbacks run as they would on a device.
		device.callActivityOnPause(activity);
		device.callActivityOnResume(activity);
		idleFor(100);
		// After the resume, tapping row 1 still opens its programme.
		assertEquals("Morning News", text(tap(list, 1), R.id.text_video_title));
	}

	/** Leaving a screen before a late answer or a pull's second has passed. */
	private static void settle() throws Exception {
		// Forty rounds of 50 ms real sleep and 50 ms idle. That gives network threads two seconds
		// of wall time to finish, and their posted results two seconds of looper time to run.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			idleFor(50);
		}
	}

	@Test
	public void leavingRightAfterPullingForMoreIsQuiet() throws Exception {
		// The pull starts a request and the screen is left at once. settle lets that request end,
		// and the test checks the app has stayed on TV video.
		pullUp(openList(0));
		openTvVideo();
		settle();
		assertTrue(content() instanceof FragmentTVVideo);
	}

	@Test
	public void leavingTheVideoPageBeforeItsRequestFailsOrIsAnsweredIsQuiet() throws Exception {
		// Two rounds. With null, the held request is closed unanswered, so it fails. Otherwise it
		// gets the programme's real reply, read before the property is changed, so the reply
		// arrives late but well formed.
		for (String reply : new String[] {null, ask("method=getWatchingVideo&video_id=1001")}) {
			PullToRefreshListView list = openList(0);
			// A server on a free loopback port, with a backlog of one, takes the video page's
			// request and holds it.
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				System.setProperty("tv5online.service", "http://127.0.0.1:" + server.getLocalPort() + "/webservice/Services.php");
				list.getRefreshableView().performItemClick(null, 1, 1);
				waitFor("the video page", () -> content() instanceof FragmentProgramVideo);
				// accept waits at most 20 s, so a request that never comes fails the test instead
				// of hanging it.
				server.setSoTimeout(20000);
				Socket held = server.accept(); // its request, unanswered until the page is left
				answerFromService();
				back();
				if (reply != null)
					held.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + reply).getBytes(StandardCharsets.UTF_8));
				held.close();
			}
			// Gives the late answer or failure time to come back before the test checks that the
			// list is still shown.
			settle();
			assertTrue(content() instanceof FragmentProgramVideoList);
		}
	}

	@Test
	public void programVideoPageSaysWhenItsReplyCannotBeReadOrIsRefused() throws Exception {
		PullToRefreshListView list = openList(0);
		// The rows before the failing open, used at the end to check that the list was not loaded
		// twice.
		int shown = rows(list);
		answerWith("not json");
		list.getRefreshableView().performItemClick(null, 1, 1);
		// The body is not JSON, so the page's error dialog says it could not be read.
		waitFor("the error", () -> dialogText().contains("could not be read"));
		// The retry gets a 400 refusal, whose message is shown in a dialog.
		answerWith("{\"status\":{\"status\":\"400\",\"message\":\"Please log in again.\"}}");
		ok(); // try again
		waitFor("the refusal", () -> dialogText().contains("Please log in again."));
		answerFromService();
		ok(); // back to the list, shown once
		// Equal to the count before, so returning did not append the programmes again.
		assertEquals(shown, rows(list()));
	}

	@Test
	public void ratingSaysWhenItsReplyCannotBeRead() throws Exception {
		View page = openVideo(0, 1);
		Constants.mStrAccountId = "1"; // a member; the next launch reads it again
		answerWith("not json");
		// The page's rating opens a dialog whose OK sends the rating; the reply to that is not
		// JSON.
		page.findViewById(R.id.layout_rating_bar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		waitFor("the error", () -> dialogText().contains("could not be read"));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletVideoPageWithNoRelatedRowsSaysSo() throws Exception {
		PullToRefreshListView list = openList(0);
		// A valid page with an empty channel_list and empty fields: the large layout shows the
		// no-videos text instead of related rows.
		answerWith("{\"status\":{\"status\":\"000\",\"message\":\"\"},\"result\":{\"channel_list\":{},\"videoPlayer\":{\"title\":\"Morning News\","
				+ "\"detail\":\"\",\"dateTVProgrammes\":\"\",\"timeTVProgrammes\":\"\",\"stream_url\":\"\",\"streamHD_url\":\"\",\"thumbnail_logo\":\"\",\"watch_view_count\":\"1\","
				+ "\"rating\":\"\",\"rating_Me\":\"\",\"url_share\":\"\",\"advertise_url\":\"\",\"skip_enable\":\"0\",\"skip_count\":\"0\"}}}");
		assertEquals("No videos.", text(tap(list, 1), R.id.text_no_list));
	}

	@Test
	public void advertPlaysFirstAndSkipOrItsEndStartsTheProgramme() throws Exception {
		// Category 3, row 2, plays an advert before its programme.
		assertEquals("Muay Thai Live: Lumpinee Night", text(openVideo(3, 2), R.id.text_video_title));
		assertEquals("/stream/ad/energy_drink.mp4", play());
		View player = Constants.mFMMediaPlayer.getView();
		// The skip button stays hidden for the five seconds the text names: hidden at 4 s, shown
		// at 5.5 s.
		assertEquals("You can skip this ad in 5 s", text(player, R.id.text_advertise_info));
		idleFor(4000);
		assertTrue(!player.findViewById(R.id.layout_skip).isShown());
		idleFor(1500);
		View skip = player.findViewById(R.id.layout_skip);
		assertTrue(skip.isShown());
		skip.performClick();
		// Skipping starts the programme's own stream.
		assertEquals("/stream/vod/1031.m3u8", play());
		// Reopening plays the advert again. This time, waiting 61 s lets it end, which also starts
		// the programme.
		tap(back(), 2);
		assertEquals("/stream/ad/energy_drink.mp4", play());
		idleFor(61000);
		assertEquals("/stream/vod/1031.m3u8", play());
	}

	private void addShareApp(String name) {
		// A fake app that answers ACTION_SEND with text/plain, registered in the shadow package
		// manager under the package name and name + ".Share".
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = name;
		app.activityInfo.name = name + ".Share";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
	}

	@Test
	public void shareOffersTheShareAppsOrWarns() throws Exception {
		openVideo(0, 1);
		play();
		View share = Constants.mFMMediaPlayer.getView().findViewById(R.id.layout_share);
		// Share is on the player's view, which is shown once playback has started.
		assertTrue(share.isShown());
		addShareApp("com.example.mail");
		share.performClick();
		// With only a mail app installed, the app warns instead of sharing.
		assertTrue(dialogText().contains("No Twitter or Facebook app to share with."));
		ok();
		addShareApp("com.twitter.android");
		addShareApp("com.facebook.katana");
		share.performClick();
		// With both apps installed, a chooser starts. Its main intent targets com.twitter.android,
		// the other app is its one extra choice, and the text ends with the programme's share
		// path.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", first.getPackage());
		assertTrue(first.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/video/1001"));
		assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
	}

	@Test
	public void ratingWarnsWhenLoggedOutAndSendsWhenLoggedIn() throws Exception {
		// The fourth News programme, shown with a 3.5 rating.
		View page = openVideo(0, 4);
		play();
		// Both rating entries, the page's and the player's, warn a user who is logged out.
		for (View rate : new View[] {page.findViewById(R.id.layout_rating_bar), Constants.mFMMediaPlayer.getView().findViewById(R.id.layout_rating)}) {
			rate.performClick();
			assertTrue(dialogText().contains("Please log in to rate."));
			ok();
		}
		back();
		// Logs in from the menu. A welcome dialog follows, and its OK leads to the live screen.
		activity.findViewById(R.id.text_login).performClick();
		waitFor("the login screen", () -> content() instanceof FragmentLogin && screen() != null);
		((TextView) screen().findViewById(R.id.edit_username)).setText("somchai");
		((TextView) screen().findViewById(R.id.edit_password)).setText("tv5pass");
		screen().findViewById(R.id.button_login).performClick();
		waitFor("the welcome", () -> dialogText().contains("Welcome"));
		ok();
		waitForLive();
		page = openVideo(0, 4);
		assertEquals(3.5f, rating(page), 0);
		page.findViewById(R.id.layout_rating_bar).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
		dialog.findViewById(R.id.button_ok).performClick();
		// (3.5 x 4 votes + 5) / 5 = 3.8, which the bar shows to the half star
		waitFor("setRating", () -> ask("method=getWatchingVideo&video_id=1004").contains("\"rating\":\"3.8\""));
		// Reopening the page shows the new average.
		assertEquals(4.0f, rating(tap(back(), 4)), 0);
	}
}
