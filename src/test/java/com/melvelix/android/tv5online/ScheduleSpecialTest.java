/*
 * Drives the schedule and specials screens through the slide menu and checks what they show
 * against the test service's answers. Every test calls open first: it records each media source
 * the shadow player is given, launches the app, taps a menu group and child, and waits until the
 * right fragment's interface is visible. The tests then tap days, pick dates, tap specials and
 * read row colours, labels and dialogs through the small helpers below. The answer field and
 * answerWith replace the service's replies after launch, and answerFromService restores them.
 * Setting the tv5online.service property points later requests at a local port where they fail.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvelix.android.tv5online.fragment.FragmentMediaPlayer;
import com.melvelix.android.tv5online.fragment.FragmentProgramSchedule;
import com.melvelix.android.tv5online.fragment.FragmentProgramSpecial;
import com.melvelix.android.tv5online.model.ModelProgramSchedule;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The programme schedule and the programme specials, opened from the slide menu. */
public class ScheduleSpecialTest extends AppTestBase {
	/**
	 * SCHEDULE and SPECIAL are the menu's group positions for the two screens. WHITE is opaque
	 * white as an ARGB colour int, the colour the code treats as marking the on-air or selected
	 * row.
	 */
	private static final int SCHEDULE = 4, SPECIAL = 5, WHITE = 0xFFFFFFFF;
	/**
	 * Ordered Sunday first, so that DayOfWeek.getValue() % 7 indexes it: Monday 1 gives 1,
	 * Saturday 6 gives 6 and Sunday 7 gives 0.
	 */
	private static final int[] DAYS = {R.id.text_sunday, R.id.text_monday, R.id.text_tueday, R.id.text_wednesday,
			R.id.text_thursday, R.id.text_friday, R.id.text_saturday};

	/**
	 * Set by open, which must run before any helper that reads resources or fragments through it.
	 */
	private ActivityFragmentParent activity;
	/**
	 * Filled by the media info provider on every data source a shadow MediaPlayer is given; plays
	 * waits on it to know which stream was requested.
	 */
	private final List<DataSource> played = new ArrayList<>();
	/** When set, the body every request gets once the app has started (see answerWith). */
	private String answer;

	/** Launches the app, taps the menu's group and its child, and waits for the screen's answer. */
	private View open(int group, int child) throws Exception {
		// Must be installed before launch so the first player created already uses it. Each source
		// gets a 60000 ms duration and no preparation delay, and it is recorded in played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		activity = launch();
		// Applied only after launch, so the requests made while starting up still get the normal
		// answers.
		if (answer != null) answerWith(answer);
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		// The group position must exist before it can be clicked; without this wait the flat
		// position lookup would run against an empty or partly filled adapter.
		waitFor("the menu", () -> menu.getExpandableListAdapter() != null && menu.getExpandableListAdapter().getGroupCount() > group);
		// Expands the group first. The child's flat position is only computed on the next line,
		// after the expansion, because it does not exist while the group is collapsed.
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		// The fragment must be a FragmentParent of the class that matches the group:
		// FragmentProgramSchedule for SCHEDULE and FragmentProgramSpecial otherwise. This keeps
		// the wait from ending on the screen that was there before.
		waitFor("the screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment) instanceof FragmentParent
				&& activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getClass() == (group == SCHEDULE
						? FragmentProgramSchedule.class : FragmentProgramSpecial.class));
		View root = activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment).getView();
		// layout_interface turning visible is what the tests take as the screen having handled its
		// first answer, whether that answer holds rows or a message.
		waitFor("the service's answer", () -> root.findViewById(R.id.layout_interface).getVisibility() == View.VISIBLE);
		return root;
	}

	/**
	 * Builds a fresh row with no view to reuse, so the colour comes from the adapter's current
	 * state rather than from a row still on screen.
	 */
	private static int color(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getCurrentTextColor();
	}

	private int logo(View root) {
		// Returns the resource id the logo's drawable was created from, so it can be compared with
		// R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(R.id.image_channel_logo)).getDrawable()).getCreatedFromResId();
	}

	private String label(LocalDate d) {
		// getMonthValue is 1-based, hence the -1 into the month array. The year is shifted by 543
		// and cut to two digits: 5 March 2024 gives "5 " followed by the array's third entry and "
		// 67", because 2567 % 100 = 67.
		return d.getDayOfMonth() + " " + activity.getResources().getStringArray(R.array.arr_thai_month)[d.getMonthValue() - 1]
				+ " " + (d.getYear() + 543) % 100;
	}

	/** Taps the calendar and sets the date in its picker. */
	private void pick(View root, LocalDate d) throws InterruptedException {
		// Opening the picker this way also exercises the screen's own calendar button.
		root.findViewById(R.id.button_calendar).performClick();
		waitFor("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes zero-based months, while LocalDate's are 1-based.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String firstDate(ListView list) {
		// Returns "" when there is no adapter or no rows. This keeps the equals checks inside
		// waitFor conditions false instead of throwing while a week is still loading.
		return list.getAdapter() == null || list.getAdapter().getCount() == 0 ? "" : ((ModelProgramSchedule) list.getAdapter().getItem(0)).getDate();
	}

	/**
	 * Covers a phone in portrait: today's label and weekday, the row colours around the on-air
	 * row, a tap on another day, and a week chosen in the calendar.
	 */
	@Test
	public void scheduleShowsTheWeekItsDaysAndAPickedWeek() throws Exception {
		View root = open(SCHEDULE, 0);
		ListView list = (ListView) root.findViewById(R.id.listview_program_schedule);
		TextView date = (TextView) root.findViewById(R.id.text_date);
		LocalDate today = LocalDate.now();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(R.drawable.image_logo_tv5, logo(root));
		assertEquals(label(today), date.getText().toString());
		// For example, on a Wednesday getValue() is 3, and 3 % 7 = 3 selects text_wednesday.
		assertTrue(root.findViewById(DAYS[today.getDayOfWeek().getValue() % 7]).isSelected());
		assertEquals(today.toString(), firstDate(list));
		int gray = activity.getResources().getColor(R.color.gray_light_text_color), blue = activity.getResources().getColor(R.color.blue_text_color);
		int onAir = -1, n = list.getAdapter().getCount();
		// Keeps the index of the last row whose programme text is white, and -1 when no row is
		// white.
		for (int i = 0; i < n; i++) onAir = color(list, i, R.id.text_program) == WHITE ? i : onAir;
		assertTrue("no on-air row", onAir >= 0);
		// Time colours must split around that row: gray before it, white on it and blue after it.
		// With onAir 2, row 0 is gray, row 2 is white and row 5 is blue.
		for (int i = 0; i < n; i++) assertEquals(i < onAir ? gray : i > onAir ? blue : WHITE, color(list, i, R.id.text_time));

		// Another day of the week: its rows, past or later.
		LocalDate sunday = today.minusDays(today.getDayOfWeek().getValue() % 7), other = sunday.plusDays(today.equals(sunday) ? 1 : 0);
		// other is this week's Sunday, or Monday when today is Sunday, so the tap always moves to
		// a different day of the same week.
		root.findViewById(DAYS[other.getDayOfWeek().getValue() % 7]).performClick();
		assertEquals(label(other), date.getText().toString());
		assertTrue(root.findViewById(DAYS[other.getDayOfWeek().getValue() % 7]).isSelected());
		assertEquals(other.toString(), firstDate(list));
		// A day before today shows its first programme in gray and a later day shows it in blue.
		assertEquals(other.isBefore(today) ? gray : blue, color(list, 0, R.id.text_program));

		// The calendar loads the week of the picked date and shows that day.
		LocalDate next = today.plusDays(9);
		// Nine days ahead always falls outside the current Sunday-to-Saturday week, so picking it
		// forces a new week to be loaded.
		pick(root, next);
		// The list's first row carries the picked date only once that week has loaded and the
		// picked day has been selected in it.
		waitFor("the picked week", () -> firstDate(list).equals(next.toString()));
		assertEquals(label(next), date.getText().toString());
		assertTrue(root.findViewById(DAYS[next.getDayOfWeek().getValue() % 7]).isSelected());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/**
	 * The large qualifier gives the tablet layout, which asks for landscape. Menu child 1 has the
	 * other channel's logo.
	 */
	@Test
	@Config(qualifiers = "large")
	public void scheduleOfAWeekWithoutOneShowsTheServiceMessage() throws Exception {
		View root = open(SCHEDULE, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(R.drawable.image_logo_tgn, logo(root));
		// Eight weeks ahead is the week for which the test service answers with a message instead
		// of rows.
		LocalDate far = LocalDate.now().plusWeeks(8);
		pick(root, far);
		TextView none = (TextView) root.findViewById(R.id.text_no_list);
		waitFor("the service's message", () -> none.getVisibility() == View.VISIBLE);
		// The message names the Sunday that starts the picked week, in English with the full day
		// and month names. For example, a Wednesday 20 March 2024 gives "Sunday 17 March 2024".
		LocalDate sunday = far.minusDays(far.getDayOfWeek().getValue() % 7);
		assertEquals("No schedule has been published for the week of "
				+ sunday.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.ENGLISH)) + ".", none.getText().toString());
		assertEquals(View.GONE, root.findViewById(R.id.listview_program_schedule).getVisibility());
		// Even when the week has no rows, the date label follows the picked date.
		assertEquals(label(far), ((TextView) root.findViewById(R.id.text_date)).getText().toString());
	}

	/**
	 * A weekday tap in a week that returned only a message must leave the message and the picked
	 * date's label as they were.
	 */
	@Test
	public void weekdayTapAfterAWeekWithoutScheduleKeepsTheMessage() throws Exception {
		View root = open(SCHEDULE, 0);
		LocalDate far = LocalDate.now().plusWeeks(8);
		pick(root, far);
		TextView none = (TextView) root.findViewById(R.id.text_no_list);
		waitFor("the service's message", () -> none.getVisibility() == View.VISIBLE);
		String message = none.getText().toString();
		// Indexes the day after far, wrapping Saturday's 7 % 7 = 0 round to Sunday.
		root.findViewById(DAYS[(far.getDayOfWeek().getValue() + 1) % 7]).performClick();
		assertEquals(message, none.getText().toString());
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(label(far), ((TextView) root.findViewById(R.id.text_date)).getText().toString());
	}

	/**
	 * The answer is set before open, so the week loaded right after launch gets status "999" and
	 * its message.
	 */
	@Test
	public void firstWeekWithoutScheduleThenAPickedWeek() throws Exception {
		answer = "{\"status\":{\"status\":\"999\",\"message\":\"No schedule this week.\"}}";
		View root = open(SCHEDULE, 0);
		assertEquals("No schedule this week.", ((TextView) root.findViewById(R.id.text_no_list)).getText().toString());
		// Normal answers are restored before the pick, so the next week's request gets real rows.
		answerFromService();
		ListView list = (ListView) root.findViewById(R.id.listview_program_schedule);
		// Seven days ahead is always in the next week, on the same weekday as today.
		LocalDate next = LocalDate.now().plusDays(7);
		pick(root, next);
		waitFor("the picked week", () -> firstDate(list).equals(next.toString()));
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	/** This week's schedule with one programme a day, today's rows as given; taps another day of it. */
	private void otherDayAfter(String todayRows) throws Exception {
		// Sunday of the current week: getValue() % 7 is the number of days since Sunday.
		LocalDate today = LocalDate.now(), sunday = today.minusDays(today.getDayOfWeek().getValue() % 7);
		// Yesterday, or tomorrow when today is Sunday, so other always lies inside the week built
		// below and is never today.
		LocalDate other = today.equals(sunday) ? today.plusDays(1) : today.minusDays(1);
		JSONObject week = new JSONObject();
		// Keys the days by English full day names. Every day but today gets one row at 09:00 with
		// onAir_enable "0", and today gets the JSON passed in.
		for (LocalDate d = sunday; d.isBefore(sunday.plusDays(7)); d = d.plusDays(1)) {
			week.put(d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH), d.equals(today) ? new JSONObject(todayRows)
					: new JSONObject().put("0", new JSONObject().put("date", d.toString()).put("time", "09:00").put("title", "Show").put("onAir_enable", "0")));
		}
		// Status "000" with the week under "result", which is how this test builds an answer that
		// carries rows.
		answer = new JSONObject().put("status", new JSONObject().put("status", "000").put("message", "")).put("result", week).toString();
		View root = open(SCHEDULE, 0);
		ListView list = (ListView) root.findViewById(R.id.listview_program_schedule);
		// Tapping the other day must show its rows and hide the no-list message, whatever today's
		// entry held.
		root.findViewById(DAYS[other.getDayOfWeek().getValue() % 7]).performClick();
		assertEquals(other.toString(), firstDate(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.text_no_list).getVisibility());
	}

	/**
	 * Today's entry is an empty object.
	 */
	@Test
	public void scheduleWithAnEmptyTodayShowsTheOtherDays() throws Exception {
		otherDayAfter("{}");
	}

	/**
	 * Today's only row has an empty time and onAir_enable "-1", so it holds just a message.
	 */
	@Test
	public void scheduleWithOnlyAMessageTodayShowsTheOtherDays() throws Exception {
		otherDayAfter("{\"0\":{\"date\":\"" + LocalDate.now() + "\",\"time\":\"\",\"title\":\"Nothing today.\",\"onAir_enable\":\"-1\"}}");
	}

	/** The player fragment shown in the screen's player box. */
	private FragmentMediaPlayer player(View root) {
		// Matches the player whose view sits directly in this screen's player box, and returns
		// null when none does.
		View box = root.findViewById(R.id.layout_media_fragment);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentMediaPlayer && f.getView() != null && f.getView().getParent() == box) return (FragmentMediaPlayer) f;
		}
		return null;
	}

	/** Waits for the special's player, gives it its surface and waits until it plays that stream. */
	private FragmentMediaPlayer plays(View root, String id) throws Exception {
		// The stream URL is the service URL with its path webservice/Services.php replaced. For id
		// 9001 this gives …/stream/special/9001.m3u8.
		DataSource stream = DataSource.toDataSource(service.url().replace("webservice/Services.php", "stream/special/" + id + ".m3u8"));
		// Waits both for the fragment and for that exact source to reach the shadow player.
		waitFor("the special's player", () -> player(root) != null && played.contains(stream));
		FragmentMediaPlayer player = player(root);
		// Hands the surface holder to the player directly; the wait below ends when the play
		// button turns selected, which the tests read as playing.
		player.surfaceCreated(((SurfaceView) player.getView().findViewById(R.id.surface_view)).getHolder());
		waitFor("playing", () -> player.getView().findViewById(R.id.button_play).isSelected());
		return player;
	}

	/** The dialog's message; taps its OK. */
	private static String okDialog() throws Exception {
		// Requires a text_message view, so that only the app's message dialog ends the wait and
		// not some other dialog, such as a date picker.
		waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text_message) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		String message = ((TextView) d.findViewById(R.id.text_message)).getText().toString();
		// The message is read before OK is tapped.
		d.findViewById(R.id.button_ok).performClick();
		return message;
	}

	/** Counts a view of the special at the stand-in and returns its count. */
	private static int views(String id) {
		try {
			// setDoOutput makes HttpURLConnection send a POST with the form body below. The
			// reply's result.watch_view_count is the count after this call's own view.
			HttpURLConnection c = (HttpURLConnection) new URL(service.url()).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("method=setCountViews&type_id=" + id).getBytes(StandardCharsets.UTF_8));
			}
			String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return new JSONObject(body).getJSONObject("result").getInt("watch_view_count");
		} catch (Exception e) {
			// Checked exceptions are wrapped as unchecked, so the method can be used inside a
			// waitFor condition.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Plays the first special, checks that the app counted a view, then taps the second special,
	 * which answers with status "300".
	 */
	@Test
	public void specialPlaysCountsTheViewAndSwitches() throws Exception {
		// The count just after the test's own call. It is kept in a one-element array so the
		// lambda below can update it.
		int[] mine = {views("9001")};
		View root = open(SPECIAL, 0);
		ListView list = (ListView) root.findViewById(R.id.listview_program_list);
		assertEquals("Special Programs", ((TextView) root.findViewById(R.id.text_program_title)).getText().toString());
		assertEquals("Royal Barge Procession", ((TextView) root.findViewById(R.id.text_program_detail)).getText().toString());
		// The special has two programmes, and the first one's title is white because it is
		// selected.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(WHITE, color(list, 0, R.id.text_title));
		FragmentMediaPlayer player = plays(root, "9001");
		// Gives the player time to update its end label, which shows "LIVE" for this stream.
		idleFor(200);
		assertEquals("LIVE", ((TextView) player.getView().findViewById(R.id.text_video_end)).getText().toString());
		// Each poll adds one view itself, and the pre-increment keeps pace with it. The condition
		// therefore turns true only after the app has added a view: starting from 5, an app view
		// makes the first poll return 7 against 6.
		waitFor("the app's view count", () -> views("9001") > ++mine[0]);

		// Another special: the player stops and the new one loads; it is unavailable ("300").
		MediaPlayer media = (MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(player, "mMediaPlayer");
		// The old MediaPlayer was read from the fragment's private field just before the tap, so
		// its state can be checked once the new special has loaded.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(WHITE, color(list, 1, R.id.text_title));
		assertEquals("The broadcast rights for this special have ended.", okDialog());
		// END is the shadow's state after release, so the previous special's player has been let
		// go.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
		assertEquals("Asian Games Highlights", ((TextView) root.findViewById(R.id.text_program_detail)).getText().toString());
		// The error text stays visible after OK, and the detail switches to the second special.
		assertEquals(View.VISIBLE, root.findViewById(R.id.text_error_player).getVisibility());
	}

	/**
	 * On a tablet, menu child 1 opens with the unavailable special. Its type list holds 4 rows of
	 * categories and programmes.
	 */
	@Test
	@Config(qualifiers = "large")
	public void unavailableSpecialShowsMessageThenErrorAndCategoriesOnTablet() throws Exception {
		View root = open(SPECIAL, 1);
		TextView error = (TextView) root.findViewById(R.id.text_error_player);
		ListView rows = (ListView) root.findViewById(R.id.listview_type_program);
		assertEquals(4, rows.getAdapter().getCount());
		List<String> shown = texts(rows);
		assertTrue(shown.toString(), shown.contains("News") && shown.contains("Drama") && shown.contains("Morning News"));
		assertEquals(View.GONE, error.getVisibility());
		// The error text stays hidden until the dialog's OK is tapped.
		assertEquals("The broadcast rights for this special have ended.", okDialog());
		assertEquals(View.VISIBLE, error.getVisibility());
		// An unavailable special never gets a player in the box.
		assertNull(player(root));

		ListView list = (ListView) root.findViewById(R.id.listview_program_list);
		// Tapping the first special hides the error again and starts its stream.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(View.GONE, error.getVisibility());
		plays(root, "9001");
		assertEquals("Royal Barge Procession", ((TextView) root.findViewById(R.id.text_program_detail)).getText().toString());
	}
	/**
	 * answerWith is called after open, so only the tap's request gets status "400"; the dialog
	 * then shows the service's own message.
	 */
	@Test
	public void specialAnsweredWithAnotherStatusShowsItsMessage() throws Exception {
		View root = open(SPECIAL, 0);
		answerWith("{\"status\":{\"status\":\"400\",\"message\":\"This special is not known.\"}}");
		ListView list = (ListView) root.findViewById(R.id.listview_program_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("This special is not known.", okDialog());
	}

	@Test
	@Config(qualifiers = "large")
	public void anotherSpecialOnTabletListsItsOwnProgrammes() throws Exception {
		View root = open(SPECIAL, 0);
		ListView rows = (ListView) root.findViewById(R.id.listview_type_program);
		// The new special carries its own stream_url and a single "Concerts" category with one
		// programme.
		answerWith("{\"status\":{\"status\":\"000\",\"message\":\"\"},\"result\":{\"specialPlayer\":{\"stream_url\":\"http://127.0.0.1:1/x.m3u8\"},\"channel_list\":{\"0\":{\"title\":\"Concerts\",\"result\":{\"0\":{\"detail\":\"\",\"duration\":\"1:00\","
				+ "\"thumbnail_img\":\"\",\"title\":\"Temple Fair\",\"video_id\":\"1\",\"watch_view_count\":\"1\"}}}}}}");
		ListView list = (ListView) root.findViewById(R.id.listview_program_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The box's player must also be Constants.mFMMediaPlayer and must have been given the new
		// stream_url, so that the wait ends only on the new special's player.
		waitFor("the new special's player", () -> player(root) != null && player(root) == com.melvelix.android.tv5online.helper.Constants.mFMMediaPlayer
				&& played.contains(DataSource.toDataSource("http://127.0.0.1:1/x.m3u8")));
		// The type list is replaced by the new special's one category rather than added to.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Concerts", ((com.melvelix.android.tv5online.model.ModelTypeProgramList) rows.getAdapter().getItem(0)).getTitle());
	}

	/** Opens a menu entry's screen at once, as a tap on the menu does, without waiting for its answer. */
	private void go(int group, int child) {
		// Unlike open, this does not launch anything; it acts on the activity open already set up.
		ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.expand_listview);
		// Expanding directly gives the child a flat position without a click on the group, which
		// would toggle it.
		menu.expandGroup(group);
		menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
		// Runs the fragment change at once, so the next go or wait sees the new screen.
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Answers and failures for screens already left must cause no dialog, crash or screen change;
	 * only the screen still showing may report its failure.
	 */
	@Test
	public void answersArrivingAfterTheScreenIsLeftAreDropped() throws Exception {
		View root = open(SPECIAL, 0);
		ListView list = (ListView) root.findViewById(R.id.listview_program_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The tap's request is still out when the schedule replaces the special.
		go(SCHEDULE, 0); // the special's answer comes after it is left
		waitFor("the schedule", () -> loaded(activity));

		// Every request from here on goes to local port 1 and fails.
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		go(SPECIAL, 0); // the special's load fails after it is left...
		go(SCHEDULE, 1); // ...and so does the schedule's
		go(SPECIAL, 1);
		// Only the last screen, the one still showing, offers its timeout dialog.
		assertEquals(activity.getString(R.string.text_error_connection_time_out), okDialog());
		// Gives the failures of the screens already left time to arrive and be handled on the main
		// looper; the test fails if handling them throws.
		Thread.sleep(500);
		idleFor(1);
	}
}
