/*
 * Tests search from the navigation bar: suggestions while typing, the result list on phone and
 * tablet, paging by pulling past the end, failures with Try again, leaving while a page loads, and
 * returning from a result's video. submit opens the bar, types a query and presses search,
 * launching the app on first use. The helpers read the current fragment, the pull-to-refresh list
 * inside it, its wrapped adapter and the titles of its rows. Requests fail while the
 * tv5online.service property points at local port 1, and answerFromService restores the normal
 * answers.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.android.tv5online.adapter.AdapterProgramVideoList;
import com.melvelix.android.tv5online.adapter.AdapterSearchList;
import com.melvelix.android.tv5online.fragment.FragmentLogin;
import com.melvelix.android.tv5online.fragment.FragmentProgramVideo;
import com.melvelix.android.tv5online.fragment.FragmentSearchList;
import com.melvelix.android.tv5online.fragment.FragmentTVOnline;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Autocomplete in the navigation bar, and the search list. */
public class SearchTest extends AppTestBase {

	/** The stand-in's first page for "Thai": 5 matches by video_id; a sixth (2012) is on the next. */
	private static final List<String> THAI = Arrays.asList("Wild Thailand: The Andaman Sea", "Wild Thailand: Doi Inthanon",
			"Muay Thai Live: Lumpinee Night", "Football Live: Thai League", "Travel Thailand: Krabi");

	/**
	 * Reused across submit calls in one test; it is null until the first launch.
	 */
	private ActivityFragmentParent activity;

	/** Opens the search bar with the navigation bar's button, types the query and presses search. */
	private void submit(String query) throws Exception {
		activity = activity == null ? launch() : activity;
		// The search bar only takes input once this button has opened it.
		activity.mIMBTitleSearch.performClick();
		activity.mETSearch.setText(query);
		// Calls the editor action for the search key directly, as pressing search on the keyboard
		// would.
		activity.mETSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty query opens no list, so there is nothing to wait for.
		if (!query.isEmpty()) {
			waitFor("the search list", () -> content() instanceof FragmentSearchList && content().getView() != null);
		}
	}

	/**
	 * Whatever fragment currently fills the main content area; it changes with every screen
	 * switch.
	 */
	private Fragment content() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	private View view(int id) {
		return content().getView().findViewById(id);
	}

	private ListView list() {
		// The pull-to-refresh view wraps a plain ListView, and positions and adapters are read
		// from that inner list.
		return ((PullToRefreshListView) view(R.id.listview_program_list)).getRefreshableView();
	}

	/** The list's own adapter, inside the header and footer the pull-to-refresh list adds. */
	private ListAdapter rows() {
		ListAdapter a = list().getAdapter();
		// Assumes the header-and-footer wrapper is present whenever an adapter is set; returns
		// null before the first rows arrive.
		return a == null ? null : ((HeaderViewListAdapter) a).getWrappedAdapter();
	}

	private List<String> titles() {
		List<String> out = new ArrayList<String>();
		// Reads rows() on every step and yields an empty list when there is no adapter yet, so
		// waits can poll it safely.
		for (int i = 0; rows() != null && i < rows().getCount(); i++) {
			out.add(((ModelProgramList) rows().getItem(i)).getTitle());
		}
		return out;
	}

	private void searchThai() throws Exception {
		submit("Thai");
		waitFor("the results", () -> titles().size() >= 5);
		assertEquals(THAI, titles());
		// The query itself is shown on the results screen.
		assertTrue(texts(content().getView()).contains("Thai"));
	}

	/** Scrolls to the end, then drags the list up past it, as a finger does, and lets go. */
	private void pullFromEnd() {
		View ptr = view(R.id.listview_program_list);
		// The count includes the header and footer rows, so count - 2 brings the last result into
		// view before the drag starts.
		list().setSelection(list().getCount() - 2);
		idleFor(100);
		// The drag starts 10 px above the bottom edge, at the middle of the width.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
		// Upward offsets per event: down at 0, moves at 20, 40 and 600, and the finger is lifted
		// at 600. The long last move carries the pull past its threshold.
		int[] up = {0, 20, 40, 600, 600};
		for (int i = 0; i < up.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == up.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each event's down time equals its own event time.
			long t = SystemClock.uptimeMillis();
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y - up[i], 0));
		}
	}

	/**
	 * Letters are appended one at a time. After 900 ms there are still no suggestions, and by 1100
	 * ms the list has arrived, in the service's order.
	 */
	@Test
	public void autocompleteFillsTheDropdownASecondAfterTypingStops() throws Exception {
		activity = launch();
		activity.mIMBTitleSearch.performClick();
		for (char c : "News".toCharArray()) {
			activity.mETSearch.append(String.valueOf(c));
		}
		idleFor(900);
		assertNull(activity.mETSearch.getAdapter());
		idleFor(200);
		waitFor("the suggestions", () -> activity.mETSearch.getAdapter() != null);
		ListAdapter a = activity.mETSearch.getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			shown.add((String) a.getItem(i));
		}
		assertEquals(Arrays.asList("Morning News", "Midday News", "Evening News", "Night News", "TGN News"), shown);
	}

	@Test
	public void emptyQueryOnlyShowsItsToast() throws Exception {
		submit("");
		idleFor(100);
		assertEquals(activity.getString(R.string.text_warning_search_input), ShadowToast.getTextOfLatestToast());
		// An empty query leaves the live screen in place and the search bar open.
		assertTrue(content() instanceof FragmentTVOnline);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_search_bar).getVisibility());
	}

	@Test
	public void searchShowsTheQueryAndMatchesOnPhone() throws Exception {
		searchThai();
		assertTrue(rows() instanceof AdapterSearchList);
		// A submitted search closes the bar.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_search_bar).getVisibility());
	}

	@Test
	@Config(qualifiers = "large")
	public void searchShowsRatedMatchesOnTablet() throws Exception {
		searchThai();
		// The tablet uses the video list adapter, whose rows carry a rating; the first one is 4.5.
		assertTrue(rows() instanceof AdapterProgramVideoList);
		View row = rows().getView(0, null, list());
		assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0.01f);
	}

	/** The next page starts after the last video_id held; a pull past the end keeps the rows. */
	private void assertPullLoadsTheNextPage() throws Exception {
		// The second pull finds no page after the sixth row and must end its refresh without
		// clearing the list or hiding it.
		searchThai();
		pullFromEnd();
		waitFor("the next page", () -> titles().size() == 6);
		assertEquals("Travel Thailand: Nan", titles().get(5));
		pullFromEnd();
		PullToRefreshListView ptr = (PullToRefreshListView) view(R.id.listview_program_list);
		waitFor("the pull to end", () -> !ptr.isRefreshing());
		idleFor(100);
		assertEquals(6, titles().size());
		assertEquals(View.VISIBLE, ptr.getVisibility());
	}

	@Test
	public void pullFromEndLoadsTheNextPageOnPhone() throws Exception {
		assertPullLoadsTheNextPage();
	}

	@Test
	@Config(qualifiers = "large")
	public void pullFromEndLoadsTheNextPageOnTablet() throws Exception {
		assertPullLoadsTheNextPage();
	}

	/** The next page fails and Try again asks for that page again, not the first. */
	@Test
	public void tryAgainAfterTheNextPageFailsLoadsThatPage() throws Exception {
		searchThai();
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		pullFromEnd();
		waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null);
		// The normal answers are restored before OK is tapped, because OK sends the retry; the
		// retry must ask for the sixth row's page and not reload the first five.
		answerFromService();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		waitFor("the next page", () -> titles().size() > 5);
		idleFor(100);
		assertEquals("Travel Thailand: Nan", titles().get(5));
		assertEquals(6, titles().size());
	}

	/** The user opens the login screen while the next page loads, before or after its request went out, and it fails. */
	private void leaveWhileTheNextPageLoads(boolean sent) throws Exception {
		searchThai();
		// Holds background tasks until runAll, so the test decides whether the request has gone
		// out before the screen is left.
		PausedExecutorService background = holdBackground();
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		pullFromEnd();
		// The pull has queued its work but nothing has run yet.
		waitFor("the pull", background::hasQueuedTasks);
		if (sent) {
			background.runAll();
			// Running the first task queues the request itself, which is then held as well.
			waitFor("the next page's request", background::hasQueuedTasks);
		}
		activity.findViewById(R.id.text_login).performClick();
		waitFor("the login screen", () -> content() instanceof FragmentLogin);
		// Without a sent request nothing will finish, so the wait starts already satisfied;
		// otherwise Volley's finished listener sets it.
		boolean[] done = {!sent};
		SingletonHelper.VOLLEYQUEUE.addRequestFinishedListener(r -> done[0] = true);
		// The failure now happens after the login screen has replaced the list, and it must not
		// move away from that screen.
		background.runAll();
		waitFor("the failure", () -> done[0]);
		assertTrue(content() instanceof FragmentLogin);
	}

	@Test
	public void leavingBeforeTheNextPageIsAskedForIsQuiet() throws Exception {
		leaveWhileTheNextPageLoads(false);
	}

	@Test
	public void leavingBeforeTheNextPageFailsIsQuiet() throws Exception {
		leaveWhileTheNextPageLoads(true);
	}

	@Test
	public void noMatchShowsTheServiceMessage() throws Exception {
		// No programme matches "zzz", so the service answers with a message that replaces the
		// list.
		submit("zzz");
		TextView none = (TextView) view(R.id.text_no_list);
		waitFor("the message", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("No programme matches \"zzz\".", none.getText().toString());
		assertEquals(View.GONE, view(R.id.listview_program_list).getVisibility());
	}

	/** The second row opens its own video (the list's header takes position 0); Back reloads the rows once. */
	private void assertTapOpensTheVideoAndBackReturns() throws Exception {
		searchThai();
		// Position 2 is the second result, because the pull-to-refresh header sits at position 0.
		list().performItemClick(null, 2, 2);
		waitFor("the video page", () -> content() instanceof FragmentProgramVideo && content().getView() != null
				&& ((TextView) view(R.id.text_video_title)).getText().length() > 0);
		assertEquals("Wild Thailand: Doi Inthanon", ((TextView) view(R.id.text_video_title)).getText().toString());
		// Only a key-down is sent, which is enough for the activity to go back.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the results again", () -> content() instanceof FragmentSearchList && content().getView() != null
				&& titles().size() >= 5);
		assertEquals(THAI, titles());
		// After Back, the query is shown again above the reloaded rows.
		assertEquals("Thai", ((TextView) view(R.id.text_result_detail)).getText().toString());
	}

	@Test
	public void tapOpensTheVideoAndBackReturnsTheSameRowsOnPhone() throws Exception {
		assertTapOpensTheVideoAndBackReturns();
	}

	@Test
	@Config(qualifiers = "large")
	public void tapOpensTheVideoAndBackReturnsTheSameRowsOnTablet() throws Exception {
		assertTapOpensTheVideoAndBackReturns();
	}

	/** Back from a result's video, then the phone sleeps and wakes: the rows stay, and no loading is left open. */
	@Test
	public void sleepAfterBackFromAVideoLeavesNoLoadingOpen() throws Exception {
		// Starts from the splash screen with a controller, so the activity can be paused and
		// resumed later.
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		activity = c.get();
		waitFor("the live screen", () -> loaded(activity));
		assertTapOpensTheVideoAndBackReturns();
		// Pause, stop, restart and resume, as when the screen goes off and comes back on.
		c.pause().stop().restart().resume();
		idleFor(100);
		assertEquals(THAI, titles());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A progress dialog may have been shown, but none may still be showing.
			assertTrue(!(d instanceof android.app.ProgressDialog) || !d.isShowing());
		}
	}

	@Test
	public void unreachableServiceOffersToTryAgain() throws Exception {
		activity = launch();
		TextView date = (TextView) view(R.id.text_date);
		waitFor("the live screen", () -> date.getText().length() > 0);
		// The configured service URL is kept so it can be restored in the finally block below.
		String url = System.getProperty("tv5online.service");
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		try {
			submit("Thai");
			waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null);
		} finally {
			// Restored before OK is tapped, so the retry that OK starts reaches the working
			// service.
			System.setProperty("tv5online.service", url);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.text_error_connection_time_out),
				((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
		dialog.findViewById(R.id.button_ok).performClick();
		// Tapping OK repeats the search and the results appear.
		waitFor("the results", () -> titles().size() >= 5);
		assertEquals(THAI, titles());
	}
}
