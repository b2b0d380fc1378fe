/*
 * Drives the app's "Radio online" screen end to end under Robolectric: each test launches the
 * activity, optionally logs in, opens the radio from the side menu, then acts on the radio
 * fragment and the player fragment it hosts. A media info provider, installed before every test,
 * records each DataSource given to a MediaPlayer in played, and tests compare its last entry with
 * URLs built from the service URL. openRadio sets activity and screen, which news, tapClip,
 * pickDate and choose then read, so it must run first in every test. Helpers wait on UI conditions
 * rather than fixed delays, and playing performs the device's surface creation by hand.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvelix.android.tv5online.fragment.FragmentMediaRadioPlayer;
import com.melvelix.android.tv5online.fragment.FragmentRadioOnline;
import com.melvelix.android.tv5online.fragment.FragmentTVOnline;
import com.melvelix.android.tv5online.model.ModelRadioNews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Menu "Radio online": live radio, the day's news clips, rating and sharing a clip. */
public class RadioTest extends AppTestBase {

	/**
	 * Appended in play order, so the last element is the most recent stream; JUnit 4 builds a new
	 * test instance per test method, so each test starts with an empty list.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	/**
	 * Null until launch runs; every helper that touches views depends on it.
	 */
	private ActivityFragmentParent activity;
	/**
	 * The radio fragment's root view, captured by openRadio once its interface is visible.
	 */
	private View screen;
	/** When set, the body every request gets once the app has started (see answerWith). */
	private String answer;

	/** Records each stream the device is given. */
	@Before
	public void recordStreams() {
		// Every source reports a 60000 ms duration and no preparation delay, which is why
		// endOfClipStopsAndRewinds idles 61000 ms to get past the end.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
	}

	/** Launches the app, optionally logs in through the login screen, and opens "Radio online" from the menu. */
	private void openRadio(boolean logIn) throws Exception {
		activity = launch();
		waitForLiveTv();
		if (logIn) {
			activity.findViewById(R.id.text_login).performClick();
			// Clicking the login text replaces the content fragment, so the fields are read only
			// after the login button exists.
			waitFor("the login screen", () -> content().getView() != null && content().getView().findViewById(R.id.button_login) != null);
			View login = content().getView();
			((TextView) login.findViewById(R.id.edit_username)).setText("somchai");
			((TextView) login.findViewById(R.id.edit_password)).setText("tv5pass");
			login.findViewById(R.id.button_login).performClick();
			assertEquals("Welcome, Somchai Jaidee.", dialogMessage());
			// The welcome dialog must be dismissed before the menu is used, and the app goes back
			// to live TV, which is waited for again.
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			waitForLiveTv();
		}
		// Applied after start-up and login, so those requests get normal service answers and only
		// the radio's requests get the override.
		if (answer != null) answerWith(answer);
		tapRadio();
		// The fragment type alone is not enough: the interface layout turns visible only once the
		// screen is ready.
		waitFor("the radio screen", () -> content() instanceof FragmentRadioOnline && content().getView() != null
				&& content().getView().findViewById(R.id.layout_interface).getVisibility() == View.VISIBLE);
		screen = content().getView();
		// Either outcome counts as loaded: clips in the list, or the no-news text shown (the
		// off-air tests rely on the latter).
		waitFor("the clips", () -> !news().isEmpty() || screen.findViewById(R.id.text_no_news).getVisibility() == View.VISIBLE);
	}

	/** Taps "Radio online" in the menu. */
	private void tapRadio() throws Exception {
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		// The adapter is set asynchronously; tapping before it exists would find no rows.
		waitFor("the menu", () -> menu.getExpandableListAdapter() != null);
		activity.findViewById(R.id.image_title_menu).performClick();
		// Converts group 1 into a flat list position; getChildAt expects an index relative to the
		// first visible row, hence the subtraction (flat row 1 with first visible 0 gives child
		// 1).
		int row = menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		// Rows appear only after the opened menu has been laid out.
		waitFor("the menu's rows", () -> menu.getChildAt(row - menu.getFirstVisiblePosition()) != null);
		menu.getChildAt(row - menu.getFirstVisiblePosition()).performClick();
	}

	/** The live TV screen the app starts on (and returns to after login) has its answer. */
	private void waitForLiveTv() throws Exception {
		// A non-empty date label shows that the live TV screen has received its data, not merely
		// been attached.
		waitFor("the live TV screen", () -> content() instanceof FragmentTVOnline && content().getView() != null
				&& text(content().getView(), R.id.text_date).length() > 0);
	}

	private Fragment content() {
		// Null before the first fragment is committed; the waits check for that.
		return activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	private FragmentMediaRadioPlayer player() {
		// Throws ClassCastException if another fragment type occupies the media container.
		return (FragmentMediaRadioPlayer) activity.getSupportFragmentManager().findFragmentById(R.id.layout_media_fragment);
	}

	/** The device's part: the player's surface is created; waits until the stream plays. */
	private View playing() throws Exception {
		// The player fragment and its view arrive after a transaction, so they are awaited before
		// use.
		waitFor("the player", () -> player() != null && player().getView() != null);
		FragmentMediaRadioPlayer player = player();
		// Calls surfaceCreated directly with the surface view's holder, doing what the device
		// would do when the surface appears.
		player.surfaceCreated(((SurfaceView) player.getView().findViewById(R.id.surface_view)).getHolder());
		// The play button's selected state is used throughout as the sign that playback is
		// running.
		waitFor("the stream to play", () -> player.getView().findViewById(R.id.button_play).isSelected());
		return player.getView();
	}

	private List<String> news() {
		List<String> out = new ArrayList<String>();
		ListView list = (ListView) screen.findViewById(R.id.listview_news_list);
		// The loop condition is rechecked on every pass, so a hidden list or a missing adapter
		// gives an empty result instead of failing.
		for (int i = 0; list.getVisibility() == View.VISIBLE && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((ModelRadioNews) list.getAdapter().getItem(i)).getTitle());
		}
		return out;
	}

	private View tapClip(String title) throws Exception {
		// The current player fragment is kept so the wait can tell when the clip's own player has
		// replaced it.
		FragmentMediaRadioPlayer before = player();
		((ListView) screen.findViewById(R.id.listview_news_list)).performItemClick(null, news().indexOf(title), 0);
		// Times out if the same fragment instance stays; a title missing from the list makes
		// indexOf give -1.
		waitFor("the clip's player", () -> player() != before);
		return playing();
	}

	/** Picks a date with the calendar button, days from today, and waits for the reload. */
	private void pickDate(int days) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.listview_news_list);
		// A reload is recognized only by a new adapter object or a changed no-news text, so both
		// are snapshotted first.
		Object adapter = list.getAdapter();
		String none = text(screen, R.id.text_no_news);
		choose(days);
		waitFor("the reload", () -> list.getAdapter() != adapter || !text(screen, R.id.text_no_news).equals(none));
	}

	/** Picks a date with the calendar button, days from today. */
	private void choose(int days) throws Exception {
		screen.findViewById(R.id.button_calendar).performClick();
		waitFor("the calendar", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls across month and year boundaries, so -1 on 1 March gives the last day
		// of February.
		day.add(Calendar.DAY_OF_MONTH, days);
		// Calendar months and DatePicker months are both zero-based, so MONTH is passed through
		// unchanged.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits for a shown warning/question dialog and gives its message. */
	private static String dialogMessage() throws Exception {
		// Only dialogs with a text_message view match, so the date picker is never mistaken for a
		// message dialog.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString();
	}

	private static String text(View root, int id) {
		// Throws ClassCastException if the id is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private DataSource stream(String path) {
		// Swaps the service path for a stream path on the same host, turning
		// ".../webservice/Services.php" into ".../stream/radio/fm94.m3u8".
		return DataSource.toDataSource(service.url().replace("webservice/Services.php", path));
	}

	@Test
	public void liveRadioPlaysFm94AndSwitchesChannels() throws Exception {
		openRadio(false);
		View player = playing();
		assertEquals(stream("stream/radio/fm94.m3u8"), played.get(played.size() - 1));
		assertEquals("Radio 94", text(player, R.id.text_radio_channel_title));
		// Gives the player time to set its end label, which shows "LIVE" for a live channel.
		idleFor(200);
		assertEquals("LIVE", text(player, R.id.text_video_end));
		assertTrue(screen.findViewById(R.id.button_radio_94).isSelected());

		// Switching channels hands a new stream to the device, so playing is awaited again before
		// the last recorded source is checked.
		screen.findViewById(R.id.button_radio_94_hd3).performClick();
		View hd3 = playing();
		assertEquals(stream("stream/radio/fm94_hd3.m3u8"), played.get(played.size() - 1));
		assertEquals("Radio 94 HD3", text(hd3, R.id.text_radio_channel_title));
		assertEquals("Radio 94 HD3", text(screen, R.id.text_radio_detail_1));
		assertFalse(screen.findViewById(R.id.button_radio_94).isSelected());

		screen.findViewById(R.id.button_radio_94).performClick();
		assertEquals("Radio 94", text(playing(), R.id.text_radio_channel_title));
		assertEquals(stream("stream/radio/fm94.m3u8"), played.get(played.size() - 1));
	}

	/**
	 * Shared by the phone and tablet tests; the only difference is that the tablet layout shows a
	 * category in detail_2 instead of the clip title.
	 */
	private void assertClipsListedPlayedAndCounted(boolean tablet) throws Exception {
		openRadio(false);
		assertEquals(List.of("Morning Talk", "Traffic and Weather"), news());
		Calendar today = Calendar.getInstance();
		String[] month = activity.getResources().getStringArray(R.array.arr_thai_month);
		// The year is shifted by 543 and reduced to two digits: for 2024, (2024 + 543) % 100 =
		// 2567 % 100 = 67.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + month[today.get(Calendar.MONTH)] + " " + (today.get(Calendar.YEAR) + 543) % 100,
				text(screen, R.id.text_date));

		View player = tapClip("Traffic and Weather");
		assertEquals(stream("stream/radio/clip/5002.mp3"), played.get(played.size() - 1));
		assertEquals(tablet ? "Radio News" : "Traffic and Weather", text(screen, R.id.text_radio_detail_2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_radio_no_on_air).getVisibility());
		assertEquals(3.0f, ((RatingBar) screen.findViewById(R.id.rating_bar)).getRating(), 0.01);
		// Baseline for the count check after the reload below.
		int views = Integer.parseInt(text(screen, R.id.text_view_count));
		assertEquals(View.VISIBLE, player.findViewById(R.id.layout_share_rating).getVisibility());
		assertFalse(screen.findViewById(R.id.button_radio_94).isSelected());

		pickDate(0); // reloads today's clips: the view was counted
		tapClip("Traffic and Weather");
		// The count shown comes from the list data, so the earlier play only becomes visible after
		// the list is fetched again.
		assertEquals(String.valueOf(views + 1), text(screen, R.id.text_view_count));
	}

	@Test
	public void newsClipsListPlayAndCountOnPhone() throws Exception {
		assertClipsListedPlayedAndCounted(false);
	}

	@Test
	@Config(qualifiers = "large")
	public void newsClipsListPlayAndCountOnTablet() throws Exception {
		assertClipsListedPlayedAndCounted(true);
	}

	@Test
	public void calendarPicksPastDatesAndShowsTheServiceMessage() throws Exception {
		openRadio(false);
		// One day back lists three clips, including a title in Thai script.
		pickDate(-1);
		assertEquals(List.of("Army Radio News", "Country Music Hour", "เพลงลูกทุ่ง Requests"), news());
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals(day.get(Calendar.DAY_OF_MONTH) + " " + activity.getResources().getStringArray(R.array.arr_thai_month)[day.get(Calendar.MONTH)]
				+ " " + (day.get(Calendar.YEAR) + 543) % 100, text(screen, R.id.text_date));

		// Three days back has no clips: the list is hidden and the no-news text names the day.
		pickDate(-3);
		assertTrue(text(screen, R.id.text_no_news).startsWith("There are no radio clips for "));
		assertEquals(View.GONE, screen.findViewById(R.id.listview_news_list).getVisibility());

		pickDate(2); // a future day is not offered: the calendar stops at today
		// Same clips as at start, so the selection ended up on today.
		assertEquals(List.of("Morning Talk", "Traffic and Weather"), news());
	}

	@Test
	public void endOfClipStopsAndRewinds() throws Exception {
		openRadio(false);
		View player = tapClip("Morning Talk");
		// 61000 ms is past the 60000 ms duration the provider reports, so the clip has completed.
		idleFor(61000);
		assertFalse(player.findViewById(R.id.button_play).isSelected());
		// On completion the seek bar returns to 0 and play starts the clip again.
		assertEquals(0, ((SeekBar) player.findViewById(R.id.seekbar_player)).getProgress());
		player.findViewById(R.id.button_play).performClick();
		assertTrue(player.findViewById(R.id.button_play).isSelected());
	}

	@Test
	public void ratingWhenLoggedOutAsksToLogIn() throws Exception {
		openRadio(false);
		View player = tapClip("Morning Talk");
		player.findViewById(R.id.layout_rating).performClick();
		assertEquals("Please log in to rate.", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		// The screen's rating bar is a second entry point with the same login check.
		screen.findViewById(R.id.layout_rating_bar).performClick();
		assertEquals("Please log in to rate.", dialogMessage());
	}

	@Test
	public void ratingWhenLoggedInSendsSetRating() throws Exception {
		openRadio(true);
		View player = tapClip("Morning Talk");
		player.findViewById(R.id.layout_rating).performClick();
		rate(4);
		assertEquals("Thank you for rating.", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();

		screen.findViewById(R.id.layout_rating_bar).performClick();
		// Reopening shows the rating just sent, so the submitted value is kept.
		assertEquals(4.0f, ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar)).getRating(), 0.01);
		rate(5);
		assertEquals("Thank you for rating.", dialogMessage());
	}

	private static void rate(float stars) {
		// Assumes the latest dialog is the rating dialog with both a rating bar and an OK button.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
		dialog.findViewById(R.id.button_ok).performClick();
	}

	@Test
	public void shareOffersShareAppsOrWarns() throws Exception {
		openRadio(false);
		View player = tapClip("Morning Talk");
		ShadowPackageManager apps = shadowOf(activity.getPackageManager());
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		apps.addActivityIfNotPresent(mail);
		apps.addIntentFilterForActivity(mail, send);
		// A plain-text ACTION_SEND handler alone does not enable sharing: the warning still
		// appears.
		player.findViewById(R.id.layout_share).performClick();
		assertEquals("No Twitter or Facebook app to share with.", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();

		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.Compose");
		apps.addActivityIfNotPresent(twitter);
		apps.addIntentFilterForActivity(twitter, send);
		player.findViewById(R.id.layout_share).performClick();
		// Sharing starts a chooser, and the intent it offers is found in its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(twitter, offered.getComponent());
		// The shared text is a share URL for clip 5001 on the service's host.
		assertEquals(service.url().replace("webservice/Services.php", "share/radio/5001"), offered.getStringExtra(Intent.EXTRA_TEXT));
		// Playback is paused while sharing and resumes only when the chooser's result comes back.
		assertFalse(player.findViewById(R.id.button_play).isSelected());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(player.findViewById(R.id.button_play).isSelected());
	}
	@Test
	public void clipStoppedByTheCalendarPlaysAgainOnPlayOrOnReturn() throws Exception {
		openRadio(false);
		View view = tapClip("Morning Talk");
		FragmentMediaRadioPlayer player = player();
		SurfaceView surface = (SurfaceView) view.findViewById(R.id.surface_view);
		// Pass 0 resumes with the play button; pass 1 resumes by recreating the surface.
		for (int i = 0; i < 2; i++) {
			// The private player field is read by reflection to tell the old MediaPlayer from its
			// replacement.
			MediaPlayer before = ReflectionHelpers.getField(player, "mMediaPlayer");
			pickDate(0); // the calendar stops the clip
			// END is the shadow state after release, so picking a date releases the clip's player.
			waitFor("the clip to stop", () -> shadowOf(before).getState() == ShadowMediaPlayer.State.END);
			if (i == 0) view.findViewById(R.id.button_play).performClick();
			else player.surfaceCreated(surface.getHolder()); // the screen is shown again
			// Resuming builds a new MediaPlayer instead of restarting the released one.
			waitFor("the clip to play again", () -> ReflectionHelpers.getField(player, "mMediaPlayer") != before
					&& ((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer")).isPlaying());
			assertEquals(stream("stream/radio/clip/5001.mp3"), played.get(played.size() - 1));
		}
	}

	@Test
	public void clipsThatFailToLoadShowTheErrorAndTryAgain() throws Exception {
		openRadio(false);
		// Swaps the service property so the next request fails with a connection error.
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		// choose, not pickDate: no reload happens, only the error dialog.
		choose(-1);
		assertEquals(activity.getString(R.string.text_error_connection_time_out), dialogMessage());
		// Set before OK, since the following wait shows that OK retries the request, which must
		// then succeed.
		answerFromService();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		waitFor("the day's clips", () -> news().contains("Army Radio News"));
	}

	/**
	 * The message in this body is what the screen shows in its no-news text.
	 */
	private static final String OFF_AIR = "{\"status\":{\"status\":\"300\",\"message\":\"The radio is off the air.\"}}";

	@Test
	public void touchingThePlayerAreaWithoutALiveChannelDoesNothing() throws Exception {
		// Set before openRadio, which applies it after start-up.
		answer = OFF_AIR;
		openRadio(false);
		// Down event at (1, 1), times 0, no meta state; the text stays unchanged.
		screen.findViewById(R.id.layout_media_fragment).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals("The radio is off the air.", text(screen, R.id.text_no_news));
	}

	@Test
	public void channelButtonsWithoutLiveChannelsDoNothing() throws Exception {
		answer = OFF_AIR;
		openRadio(false);
		screen.findViewById(R.id.button_radio_94_hd3).performClick();
		// With no live channels, the selection stays on the first channel.
		assertTrue(screen.findViewById(R.id.button_radio_94).isSelected());
		assertFalse(screen.findViewById(R.id.button_radio_94_hd3).isSelected());
	}

	@Test
	public void ratingAnsweredWithoutJsonShowsAnError() throws Exception {
		openRadio(true);
		View player = tapClip("Morning Talk");
		// Set after the clip plays, so only the rating request gets a non-JSON body.
		answerWith("not json");
		player.findViewById(R.id.layout_rating).performClick();
		rate(4);
		assertEquals(activity.getString(R.string.text_error_reply), dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		screen.findViewById(R.id.layout_rating_bar).performClick();
		rate(4);
		assertEquals(activity.getString(R.string.text_error_reply), dialogMessage());
	}

	/** Opens the radio and, before its answers come, the TV5 schedule. */
	private void openRadioAndLeave() throws Exception {
		tapRadio();
		// Forces the radio fragment in at once, so the screen is left before its requests are
		// answered.
		activity.getSupportFragmentManager().executePendingTransactions();
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		menu.expandGroup(4);
		// Opens the first entry of menu group 4, replacing the radio screen.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 0)), 0);
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void answersArrivingAfterTheRadioIsLeftAreDropped() throws Exception {
		activity = launch();
		waitForLiveTv();
		openRadioAndLeave();
		waitFor("the schedule", () -> loaded(activity));
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		openRadioAndLeave();
		// The time-out still shows as a dialog after the radio screen is gone.
		assertEquals(activity.getString(R.string.text_error_connection_time_out), dialogMessage());
		// Waits for late answers, then runs the main looper once so they are delivered; the test
		// passes if that throws nothing.
		Thread.sleep(500);
		idleFor(1);
	}
}
