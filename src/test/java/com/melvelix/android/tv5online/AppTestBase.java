/*
 * Runs every test class under Robolectric against a local HTTP service from ServiceStub, started
 * once per class and found by the app through a system property. Every media source gets a
 * one-minute length. The helpers launch the app through its splash screen, hold background tasks
 * until a test releases them, and idle the main looper until a condition holds. A second raw
 * server can replace the service's replies for one test, and the property goes back to the service
 * after each test.
 */
package com.melvelix.android.tv5online;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import tv5stub.ServiceStub;

/**
 * Shared ground of the tests: the stand-in service on 127.0.0.1, the app launched as the splash
 * screen hands over to it, and waiting for the service's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Shared by all tests of a class: it is started before the first test and stopped after the
	 * last.
	 */
	protected static ServiceStub service;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system choose a free port. The app reads the service address from this
		// property, so a test redirects the app's requests just by changing it.
		service = ServiceStub.start(0);
		System.setProperty("tv5online.service", service.url());
	}

	@AfterClass
	public static void stopService() {
		// Also stops the raw server if a test created one, so that its port is freed and the next
		// class starts afresh.
		service.stop();
		if (raw != null) {
			raw.stop(0);
			raw = null;
		}
	}

	/**
	 * Created by the first answerWith call and reused for the rest of the class. rawBody is
	 * volatile because the server's handler thread reads what the test thread wrote.
	 */
	private static HttpServer raw;
	private static volatile String rawBody;

	/** Points the app's next requests at a server that answers each with this body, a reply the stand-in never gives. */
	protected static void answerWith(String body) throws IOException {
		if (raw == null) {
			raw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			raw.createContext("/", x -> {
				// Every request, whatever its path or method, gets status 200 with the current
				// body. The app therefore sees the same reply for each call until answerWith is
				// called again.
				byte[] b = rawBody.getBytes(StandardCharsets.UTF_8);
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			raw.start();
		}
		// Keeps the service's path and changes only the host and port, so the app builds its
		// requests as before and they now reach the raw server.
		rawBody = body;
		System.setProperty("tv5online.service", "http://127.0.0.1:" + raw.getAddress().getPort() + "/webservice/Services.php");
	}

	/** Points the app's requests back at the stand-in service. */
	@After
	public void answerFromService() {
		// Runs after each test, so that a test which switched to the raw server or to an
		// unreachable address cannot affect the next one.
		System.setProperty("tv5online.service", service.url());
	}

	/** The device's part: any stream plays, a minute long. */
	@Before
	public void setUpDevice() {
		// Every data source reports 60,000 ms with no preparation delay. The seek bar test's 1:00
		// end time and its percentages rest on this length.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/** The activity after the splash screen's hand-over, with its controller. */
	protected static ActivityController<ActivityFragmentParent> startFromSplash() throws Exception {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		// peek leaves the intent queued, so the next line can take it and build the main activity
		// from the very intent the splash sent.
		waitFor("the splash's hand-over", () -> shadowOf(splash).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ActivityFragmentParent.class, shadowOf(splash).getNextStartedActivity()).setup();
	}

	/** Launches the splash screen and, after its 2 s, the activity it starts. */
	protected ActivityFragmentParent launch() throws Exception {
		ActivityFragmentParent activity = startFromSplash().get();
		// Returns only once the content screen shows its data and the slide menu has its adapter,
		// since the menu's entries come from a separate answer.
		waitFor("the live screen and the menu", () -> loaded(activity)
				&& ((android.widget.ExpandableListView) activity.findViewById(R.id.expand_listview)).getExpandableListAdapter() != null);
		return activity;
	}

	/** Whether the screen in the content area has shown its data, as a user waits for it. */
	protected static boolean loaded(ActivityFragmentParent activity) {
		android.support.v4.app.Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
		// A missing fragment, or one without a view yet, counts as not loaded; otherwise the
		// screen counts as loaded once its layout_interface is visible.
		View view = screen == null ? null : screen.getView();
		return view != null && view.findViewById(R.id.layout_interface).getVisibility() == View.VISIBLE;
	}

	/** Background work waits until the test runs it, as on a busy device. */
	protected static PausedExecutorService holdBackground() {
		PausedExecutorService background = new PausedExecutorService();
		// From here on, AsyncTasks queue on this executor until runAll. A test can therefore
		// change state first, such as destroying the activity, and only then let the work start.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** The activity goes; then the held background work runs, and its request is answered or fails. */
	protected static void destroyThenFinish(ActivityController<ActivityFragmentParent> c, PausedExecutorService background) throws InterruptedException {
		// The listener is added before runAll so that the request the work sends cannot finish
		// unseen, and the one-element array lets the lambda set the flag. The test passes when
		// handling the answer on the destroyed activity throws nothing.
		c.pause().stop().destroy();
		boolean[] done = {false};
		SingletonHelper.VOLLEYQUEUE.addRequestFinishedListener(r -> done[0] = true);
		background.runAll();
		waitFor("the answer", () -> done[0]);
	}

	/** Runs the main looper until the condition holds, or fails after 20 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Idles the main looper every 20 ms of real time, so that posted callbacks and delivered
		// responses run, and checks the condition after each pass. Real time is needed because the
		// service answers on other threads.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the given time pass on the main looper's clock. */
	protected static void idleFor(long millis) {
		// Advances the looper's clock and fires the posts that come due, such as a delayed hiding
		// of controls, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The texts of the shown text views under the view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Hidden views and everything under them are skipped, and empty texts are left out. The
		// rest are walked depth first in child order, so nested texts follow their parent's
		// position.
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
