/*
 * Drives live TV, the media player fragment, the back key and the connection banner through the
 * UI, as a user would, against the local service. Helpers find the newest player fragment and
 * raise its surface so the shadow media player prepares. They also read the player's private
 * MediaPlayer and wait for dialogs by their message text. Tests run in phone and large
 * configurations. Several hold background tasks to check that answers arriving after the activity
 * is gone, or replies the screen cannot read, end quietly or with a message.
 */
package com.melvelix.android.tv5online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Dialog;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.*;
import android.net.*;
import android.support.v4.app.*;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.android.tv5online.fragment.*;
import com.melvelix.android.tv5online.model.ModelProgramSchedule;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.taptwo.android.widget.*;

/** Live TV, the video player, the back key and the connection. */
public class LiveTvTest extends AppTestBase {

	/**
	 * Compared with a layout height to tell a full-screen video frame from one at its normal dimen
	 * height.
	 */
	private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

	private static Fragment content(ActivityFragmentParent a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	private static View find(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	private static String text(Fragment f, int id) {
		return ((TextView) find(f, id)).getText().toString();
	}

	/** The newest player shown, once it is not {@code old}. */
	private static FragmentMediaPlayer player(ActivityFragmentParent a, Fragment old) throws Exception {
		// Waits for a fragment in the media slot that differs from old and already has a view.
		// Passing null accepts the first player; passing the previous player waits for its
		// replacement after a channel or quality change.
		FragmentManager fm = a.getSupportFragmentManager();
		waitFor("a player", () -> fm.findFragmentById(R.id.layout_media_fragment) != old
				&& fm.findFragmentById(R.id.layout_media_fragment).getView() != null);
		return (FragmentMediaPlayer) fm.findFragmentById(R.id.layout_media_fragment);
	}

	/** The device's part: the surface comes up and the stream prepares. */
	private static MediaPlayer play(FragmentMediaPlayer p) throws Exception {
		// The test calls the surface callback itself, standing for the device. The 100 ms of
		// looper time then lets the stream prepare and start.
		p.surfaceCreated(((SurfaceView) find(p, R.id.surface_view)).getHolder());
		idleFor(100);
		return media(p);
	}

	private static MediaPlayer media(FragmentMediaPlayer p) throws Exception {
		// Reads the fragment's private mMediaPlayer field by reflection, so this name must follow
		// any rename of that field.
		return (MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(p, "mMediaPlayer");
	}

	private static DataSource stream(Context c, String path) {
		// Builds the expected stream address from the service's base by swapping its web service
		// path for the stream path, so it matches whatever port the service got.
		return DataSource.toDataSource(c, Uri.parse(service.url().replace("/webservice/Services.php", path)));
	}

	/** Taps a flat row of the slide menu: 1-3 are TV online's TV5, TGN and web cam. */
	private static void menu(ActivityFragmentParent a, int row) throws Exception {
		ExpandableListView m = (ExpandableListView) a.findViewById(R.id.expand_listview);
		// Waits until the row exists, then clicks it as the list's own click would, passing the
		// flat row as the position and 0 as the id.
		waitFor("the menu", () -> m.getChildCount() > row);
		m.performItemClick(m.getChildAt(row), row, 0);
	}

	private static Dialog dialog() throws Exception {
		// Waits for a showing dialog that has a message view, which passes over dialogs without
		// one, such as a progress spinner.
		waitFor("a dialog", () -> message(ShadowDialog.getLatestDialog()) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog d) {
		// Null for no dialog, for one that is no longer showing, or for one without text_message.
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.text_message);
		return t == null ? null : t.getText().toString();
	}

	private static int height(Context c) {
		return (int) c.getResources().getDimension(R.dimen.video_view_height);
	}

	private static void back(ActivityFragmentParent a) {
		// Sends only the down event; backKeyUpLeavesTheExitToTheDialog adds the matching up event.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static View firstChild(ViewGroup list) throws Exception {
		waitFor("a row", () -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	// ---------- 1. Live TV ----------

	@Test
	public void phoneLiveTvShowsChannelsAndOpensProgramme() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer tv5 = player(a, null);
		Fragment live = content(a);
		assertTrue(text(live, R.id.text_date).length() > 0);
		assertTrue(text(live, R.id.text_time_program).length() > 0);
		// The player's view must sit inside the live screen's own media frame.
		assertSame(find(live, R.id.layout_media_fragment), tv5.getView().getParent());
		assertEquals(stream(a, "/stream/live/tv5.m3u8"), shadowOf(media(tv5)).getDataSource());
		ListView rows = (ListView) find(live, R.id.listview_type_program);
		// The live answer gives four programme-type rows; the first row holds five programmes.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals(5, ((TwoWayView) firstChild(rows).findViewById(R.id.horizontal_listview)).getAdapter().getCount());

		// Menu row 2 is the second live channel. Its player must replace the first one and play
		// that channel's stream.
		menu(a, 2);
		FragmentMediaPlayer tgn = player(a, tv5);
		assertEquals(stream(a, "/stream/live/tgn.m3u8"), shadowOf(media(tgn)).getDataSource());
		rows = (ListView) find(content(a), R.id.listview_type_program);
		TwoWayView programmes = (TwoWayView) firstChild(rows).findViewById(R.id.horizontal_listview);
		// Clicking the second programme opens its page. The page is recognised by a title anywhere
		// in its visible view tree.
		programmes.performItemClick(programmes.getChildAt(1), 1, 1);
		waitFor("the programme page", () -> content(a) instanceof FragmentProgramVideo
				&& texts(content(a).getView()).contains("Global Report"));
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletLiveTvPagesRowsAndScrollsScheduleToOnAir() throws Exception {
		ActivityFragmentParent a = launch();
		player(a, null);
		Fragment live = content(a);
		View row = firstChild((ListView) find(live, R.id.listview_type_program));
		// On large screens each row is a paged ViewFlow with a circle indicator in place of the
		// horizontal list, and it holds the same five programmes.
		ViewFlow flow = (ViewFlow) row.findViewById(R.id.viewflow);
		assertEquals(5, flow.getChildCount());
		assertTrue(row.findViewById(R.id.viewflow_indic) instanceof CircleFlowIndicator);
		ListView schedule = (ListView) find(live, R.id.listview_program_schedule);
		// The schedule's selected position must be the entry the service marks as on air with
		// status 1. The header's programme time must start with that entry's time.
		ModelProgramSchedule onAir = (ModelProgramSchedule) schedule.getAdapter().getItem(schedule.getSelectedItemPosition());
		assertEquals("1", onAir.getOnAirStatus());
		assertTrue(text(live, R.id.text_time_program).startsWith(onAir.getTime()));

		// A page of the flow opens its programme, as a row item does on phones.
		flow.getChildAt(1).performClick();
		waitFor("the programme page", () -> content(a) instanceof FragmentProgramVideo
				&& texts(content(a).getView()).contains("Midday News"));
	}

	/** The harmless mistake: a channel with no stream answers "300". */
	private Fragment offAir() throws Exception {
		ActivityFragmentParent a = launch();
		player(a, null);
		menu(a, 3);
		Dialog d = dialog();
		assertEquals("The web cam is off the air at the moment. Please try again later.", message(d));
		View error = find(content(a), R.id.text_error_player);
		assertEquals(GONE, error.getVisibility());
		d.findViewById(R.id.button_ok).performClick();
		assertEquals(VISIBLE, error.getVisibility());
		assertTrue(text(content(a), R.id.text_date).length() > 0);
		return content(a);
	}

	@Test
	public void phoneChannelWithoutStreamShowsMessageThenPlayerError() throws Exception {
		offAir();
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletChannelWithoutScheduleShowsServiceText() throws Exception {
		Fragment live = offAir();
		// On large screens the empty schedule list is hidden, and the service's own text shows in
		// its place.
		assertEquals(GONE, find(live, R.id.listview_program_schedule).getVisibility());
		assertEquals("There is no programme schedule for Web Cam.", text(live, R.id.text_no_list));
	}

	// ---------- 2. The video player ----------

	@Test
	public void playerPlaysPausesMutesSwitchesHdAndHidesControls() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer p = player(a, null);
		MediaPlayer mp = play(p);
		View controls = find(p, R.id.media_control), play = find(p, R.id.button_play), sound = find(p, R.id.button_sound);
		// Playback starts by itself once the surface is up, with the play button selected and the
		// controls visible. Each tap on play then toggles both the playback and the selection.
		assertTrue(mp.isPlaying());
		assertTrue(play.isSelected());
		assertEquals(VISIBLE, controls.getVisibility());
		play.performClick();
		assertFalse(mp.isPlaying() || play.isSelected());
		play.performClick();
		assertTrue(mp.isPlaying() && play.isSelected());

		// Mute sets the music stream's volume to 0, and unmute brings back the earlier level of 5,
		// not a default.
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		sound.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		sound.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The controls are still visible after 3.5 s of looper time and gone after a further 0.6
		// s, so a change to their hide delay must stay in that window.
		idleFor(3500);
		assertEquals(VISIBLE, controls.getVisibility());
		idleFor(600);
		assertEquals(GONE, controls.getVisibility());

		// HD brings in a new player fragment on the HD stream, with the HD button selected.
		// Tapping HD again returns to the standard stream with the button cleared.
		find(p, R.id.button_hd).performClick();
		FragmentMediaPlayer hd = player(a, p);
		assertEquals(stream(a, "/stream/live/tv5_hd.m3u8"), shadowOf(media(hd)).getDataSource());
		assertTrue(find(hd, R.id.button_hd).isSelected());
		// The replaced MediaPlayer must reach END, that is be released, so that two streams never
		// keep playing.
		waitFor("the old stream's release", () -> shadowOf(mp).getState() == State.END);
		find(hd, R.id.button_hd).performClick();
		FragmentMediaPlayer sd = player(a, hd);
		assertEquals(stream(a, "/stream/live/tv5.m3u8"), shadowOf(media(sd)).getDataSource());
		assertFalse(find(sd, R.id.button_hd).isSelected());
	}

	@Test
	public void seekBarAndTimesFollowThePlayback() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer live = player(a, null);
		play(live);
		// A live stream disables the seek bar and shows LIVE as its end time, while the start text
		// counts the 2 s of looper time played.
		idleFor(2000);
		assertFalse(find(live, R.id.seekbar_player).isEnabled());
		assertEquals("LIVE", text(live, R.id.text_video_end));
		assertEquals("0:02", text(live, R.id.text_video_start));

		TwoWayView programmes = (TwoWayView) firstChild((ListView) find(content(a), R.id.listview_type_program))
				.findViewById(R.id.horizontal_listview);
		// A programme video has a length: the 60,000 ms from setUpDevice shows as 1:00. After 10 s
		// the bar reads 10,000 × 100 / 60,000 = 16.
		programmes.performItemClick(programmes.getChildAt(0), 0, 0);
		FragmentMediaPlayer video = player(a, live);
		MediaPlayer mp = play(video);
		idleFor(10000);
		SeekBar seek = (SeekBar) find(video, R.id.seekbar_player);
		assertEquals("1:00", text(video, R.id.text_video_end));
		assertEquals("0:10", text(video, R.id.text_video_start));
		assertEquals(16, seek.getProgress());
		// Setting 50 and ending the touch seeks to 50 percent of 60,000 = 30,000 ms. The 300 ms
		// tolerance covers the 200 ms idled afterwards.
		seek.setProgress(50);
		video.onStopTrackingTouch(seek);
		idleFor(200);
		assertEquals(30000, mp.getCurrentPosition(), 300);
		assertEquals("0:30", text(video, R.id.text_video_start));
	}

	// ---------- The live player after a pause, and answers the live screen cannot use ----------

	@Test
	public void liveStreamPlaysAgainWhenTheScreenComesBack() throws Exception {
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		FragmentMediaPlayer p = player(c.get(), null);
		MediaPlayer old = play(p);
		// The executor is held across pause and restart, so the old stream's release cannot run
		// before the resume. Once the work runs, the resumed screen must play a new stream while
		// the old player ends in END.
		PausedExecutorService background = holdBackground();
		c.pause().stop();
		c.restart().resume(); // the old stream's release has not run yet
		background.runAll();
		// Raises the surface again, as the device does when the screen comes back.
		assertTrue(play(p).isPlaying());
		assertEquals(State.END, shadowOf(old).getState());
	}

	/** TGN's answer comes, or fails, after the activity has gone: nothing more happens. */
	private void liveAnswerAfterTheActivityIsGone(String url) throws Exception {
		// Background work is held before the channel switch, so the second channel's request is
		// only sent after destroyThenFinish has destroyed the activity. The property is set first,
		// so that this request goes to the given URL.
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		player(c.get(), null);
		Fragment tv5 = content(c.get());
		PausedExecutorService background = holdBackground();
		System.setProperty("tv5online.service", url);
		menu(c.get(), 2);
		waitFor("TGN's screen", () -> content(c.get()) != tv5 && content(c.get()).getView() != null);
		destroyThenFinish(c, background);
	}

	@Test
	public void liveAnswerAfterTheActivityIsGoneIsDropped() throws Exception {
		// The service answers normally, so the success path runs on the destroyed activity.
		liveAnswerAfterTheActivityIsGone(service.url());
	}

	@Test
	public void liveFailureAfterTheActivityIsGoneIsDropped() throws Exception {
		// Nothing answers at this address, so the request fails and the error path runs on the
		// destroyed activity.
		liveAnswerAfterTheActivityIsGone("http://127.0.0.1:1/webservice/Services.php");
	}

	/** TGN's reply is one the live screen cannot use: the loading ends with a message. */
	private Dialog liveAnswer(ActivityFragmentParent a, String body) throws Exception {
		// The raw server is set before the channel switch, so its body becomes the channel's
		// reply. Whatever the reply, no progress dialog may be left spinning.
		player(a, null);
		answerWith(body);
		menu(a, 2);
		Dialog d = dialog();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
		}
		return d;
	}

	@Test
	public void liveStatusItDoesNotHandleShowsTheServiceMessage() throws Exception {
		// A status the live screen does not handle shows the service's own message text.
		Dialog d = liveAnswer(launch(), "{\"status\":{\"status\":\"400\",\"message\":\"Please log in again.\"}}");
		assertEquals("Please log in again.", message(d));
	}

	@Test
	public void liveReplyItCannotReadOffersToTryAgain() throws Exception {
		ActivityFragmentParent a = launch();
		// An unreadable body shows the generic reply error. After the app is pointed back at the
		// service, OK retries the same channel, and a new player plays its stream.
		Dialog d = liveAnswer(a, "not json");
		assertEquals(a.getString(R.string.text_error_reply), message(d));
		FragmentMediaPlayer old = (FragmentMediaPlayer) a.getSupportFragmentManager().findFragmentById(R.id.layout_media_fragment);
		answerFromService();
		d.findViewById(R.id.button_ok).performClick();
		assertEquals(stream(a, "/stream/live/tgn.m3u8"), shadowOf(media(player(a, old))).getDataSource());
	}

	/** A member rates a programme in the player; the rating fails after the activity has gone: nothing more happens. */
	@Test
	public void ratingFailureAfterTheActivityIsGoneIsDropped() throws Exception {
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		ActivityFragmentParent a = c.get();
		FragmentMediaPlayer live = player(a, null);
		// Logs in first, since the rating is sent for a member. The welcome dialog's OK then leads
		// back to live TV.
		a.findViewById(R.id.text_login).performClick();
		waitFor("the login screen", () -> content(a) instanceof FragmentLogin && content(a).getView() != null);
		((TextView) find(content(a), R.id.edit_username)).setText("somchai");
		((TextView) find(content(a), R.id.edit_password)).setText("tv5pass");
		find(content(a), R.id.button_login).performClick();
		dialog().findViewById(R.id.button_ok).performClick();
		waitFor("the live screen", () -> loaded(a));
		TwoWayView programmes = (TwoWayView) firstChild((ListView) find(content(a), R.id.listview_type_program))
				.findViewById(R.id.horizontal_listview);
		programmes.performItemClick(programmes.getChildAt(0), 0, 0);
		waitFor("the video page", () -> content(a) instanceof FragmentProgramVideo && loaded(a));
		FragmentMediaPlayer video = player(a, live);
		play(video);
		find(video, R.id.layout_rating).performClick();
		// Background work is held and the address made unreachable just before the rating is
		// confirmed. The rating request therefore fails only after the activity is destroyed.
		PausedExecutorService background = holdBackground();
		System.setProperty("tv5online.service", "http://127.0.0.1:1/webservice/Services.php");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		destroyThenFinish(c, background);
	}

	private static void rotate(ActivityController<ActivityFragmentParent> c, int orientation) {
		// Swaps the width and height in dp and sets the orientation, as a turned device reports
		// them, then delivers the result as a configuration change.
		Configuration conf = new Configuration(c.get().getResources().getConfiguration());
		int width = conf.screenWidthDp;
		conf.screenWidthDp = conf.screenHeightDp;
		conf.screenHeightDp = width;
		conf.orientation = orientation;
		c.configurationChange(conf);
	}

	@Test
	public void phoneRotationGoesFullScreenAndBack() throws Exception {
		ActivityController<ActivityFragmentParent> c = startFromSplash();
		ActivityFragmentParent a = c.get();
		FragmentMediaPlayer p = player(a, null);
		Fragment live = content(a);
		View header = find(live, R.id.layout_title_header), frame = find(live, R.id.layout_media_fragment);
		View fullScreen = find(p, R.id.button_full_screen);
		// On phones the full-screen button only requests landscape. The layout changes when the
		// configuration change arrives, which the test sends itself.
		fullScreen.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		rotate(c, Configuration.ORIENTATION_LANDSCAPE);
		assertSame(a, c.get()); // the manifest's configChanges
		// In landscape the navigation, the advert and the header are hidden, the media frame fills
		// the height and the button shows as selected.
		assertEquals(GONE, a.mViewNavigation.getVisibility());
		assertEquals(GONE, a.mViewAdvertise.getVisibility());
		assertEquals(GONE, header.getVisibility());
		assertEquals(MATCH, frame.getLayoutParams().height);
		assertTrue(fullScreen.isSelected());

		// In full screen, Back requests portrait rather than asking to exit. The rotation back
		// brings back the bars, the dimen height and the unselected button.
		back(a);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		rotate(c, Configuration.ORIENTATION_PORTRAIT);
		assertEquals(VISIBLE, a.mViewNavigation.getVisibility());
		assertEquals(VISIBLE, a.mViewAdvertise.getVisibility());
		assertEquals(VISIBLE, header.getVisibility());
		assertEquals(height(a), frame.getLayoutParams().height);
		assertFalse(fullScreen.isSelected());
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletFullScreenButtonHidesBarsAndSchedule() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer p = player(a, null);
		Fragment live = content(a);
		View fullScreen = find(p, R.id.button_full_screen), frame = find(live, R.id.layout_media_fragment);
		// On large screens the button toggles full screen in place, with no orientation request:
		// it hides the navigation and the slide menu layout and stretches the frame, and a second
		// tap undoes it.
		fullScreen.performClick();
		assertEquals(GONE, a.mViewNavigation.getVisibility());
		assertEquals(GONE, find(live, R.id.layout_slide_menu).getVisibility());
		assertEquals(MATCH, frame.getLayoutParams().height);
		fullScreen.performClick();
		assertEquals(VISIBLE, a.mViewNavigation.getVisibility());
		assertEquals(VISIBLE, find(live, R.id.layout_slide_menu).getVisibility());
		assertEquals(height(a), frame.getLayoutParams().height);
	}

	// ---------- 3. The back key and the connection ----------

	private void backAsksBeforeExit() throws Exception {
		ActivityFragmentParent a = launch();
		MediaPlayer mp = play(player(a, null));
		back(a);
		Dialog d = dialog();
		assertEquals("Exit TV5 Online?", message(d));
		d.findViewById(R.id.button_cancel).performClick();
		// Cancel closes the dialog and keeps the activity running and the stream playing. Only OK
		// finishes the activity, and the stream's player is then released to END.
		assertFalse(d.isShowing() || a.isFinishing());
		assertTrue(mp.isPlaying());
		back(a);
		dialog().findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
		waitFor("the stream's release", () -> shadowOf(mp).getState() == State.END);
	}

	@Test
	public void phoneBackAsksBeforeExit() throws Exception {
		backAsksBeforeExit();
	}

	@Test
	@Config(qualifiers = "large")
	public void tabletBackAsksBeforeExit() throws Exception {
		backAsksBeforeExit();
	}

	@Test
	public void backKeyUpLeavesTheExitToTheDialog() throws Exception {
		ActivityFragmentParent a = launch();
		// The key-up that follows the down must not finish the activity by itself; only the
		// dialog's OK does.
		back(a);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Dialog d = dialog();
		assertFalse(a.isFinishing());
		d.findViewById(R.id.button_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backPopsTheBackStack() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer live = player(a, null);
		// A search from the keyboard action opens the results without a back stack entry. Opening
		// a result adds one entry, and Back then pops to the results instead of asking to exit.
		a.mETSearch.setText("News");
		a.mETSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("the results", () -> content(a) instanceof FragmentSearchList && content(a).getView() != null);
		ListView results = ((PullToRefreshListView) find(content(a), R.id.listview_program_list)).getRefreshableView();
		// Child 1 is clicked, so the list must hold at least two children first.
		waitFor("a result", () -> results.getChildCount() > 1);
		results.performItemClick(results.getChildAt(1), 1, 1);
		player(a, live); // the programme page's answer came
		assertTrue(content(a) instanceof FragmentProgramVideo);
		assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
		back(a);
		waitFor("the results again", () -> content(a) instanceof FragmentSearchList && content(a).getView() != null);
		assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(a.isFinishing());
	}

	@Test
	public void noConnectionShowsBannerThenDialogOnLoad() throws Exception {
		ActivityFragmentParent a = launch();
		FragmentMediaPlayer old = player(a, null);
		View banner = a.findViewById(R.id.text_no_internet);
		assertEquals(GONE, banner.getVisibility());
		// A connectivity broadcast with the no-connectivity extra shows the banner. Loading a
		// channel then shows the no-connection dialog instead of sending a request.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor("the banner", () -> banner.getVisibility() == VISIBLE);
		menu(a, 2);
		Dialog d = dialog();
		assertEquals("No internet connection.", message(d));

		// A broadcast without the extra counts as connected and hides the banner. OK on the dialog
		// then retries the load, and the second channel plays.
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the banner to go", () -> banner.getVisibility() == GONE);
		d.findViewById(R.id.button_ok).performClick();
		FragmentMediaPlayer tgn = player(a, old);
		assertEquals(stream(a, "/stream/live/tgn.m3u8"), shadowOf(media(tgn)).getDataSource());
	}
}
