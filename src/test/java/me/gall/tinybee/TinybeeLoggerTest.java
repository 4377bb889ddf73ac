/*
 * Tests the tracking logger that EMTotalPayManager.init brings up, against a server the tests
 * start and stop. A Launch event is posted to the tracker. When it cannot be sent, it is kept in
 * the "_TB_1001" preferences and sent later, at a new start or at onResume. Other tests cover the
 * update prompt the server can request, and one logger per app id. Loggers and their
 * network-failure flags are static, so newProcess clears them before every test and again where a
 * test restarts the app. The logger works off the test thread, so every check polls through await.
 */
package me.gall.tinybee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class TinybeeLoggerTest {

	private StandInServer server;
	private Application app;
	/** The store where the logger keeps what it could not send, under the app id of the manifest. */
	private SharedPreferences store;

	@Before
	public void freshProcess() throws Exception {
		// Static logger state survives from the previous test in the same JVM, so it is reset
		// first.
		newProcess();
		app = RuntimeEnvironment.getApplication();
		// Grants the permissions needed to read network and Wi-Fi state, which the tests also
		// change through the connectivity shadow.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		store = app.getSharedPreferences("_TB_1001", Context.MODE_PRIVATE);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The app's start as MainActivity.onCreate makes it: EMTotalPayManager.init with the activity. */
	private Activity start() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EMTotalPayManager.init(activity);
		return activity;
	}

	@Test
	public void launchIsSentToTheTracker() throws Exception {
		server = StandInServer.start();
		start();
		await(() -> !server.seen("tracker.example/analysis/Launch").isEmpty());
		// seen and bodies are parallel lists, so the index of the first Launch request picks out
		// its body.
		String body = server.bodies.get(server.seen.indexOf("POST http://tracker.example/analysis/Launch"));
		// The body is the failure message. The channel id's slash is written as "\/", as the JSON
		// is escaped.
		assertTrue(body, body.contains("\"APPID\":\"1001\"") && body.contains("\"channelId\":\"plumberTotalPayKey\\/cn.solrelin.game.plumber\""));
	}

	@Test
	public void launchIsQueuedOfflineAndSentAtALaterStart() throws Exception {
		// A server stopped at once leaves nothing answering, so the Launch send fails and is kept
		// in the store.
		StandInServer.start().stop();
		start();
		await(() -> store.getAll().containsValue("Launch"));

		// Simulates a restart: loggers are gone, but the preferences store still holds the queued
		// Launch.
		newProcess();
		server = StandInServer.start();
		start();
		// Two Launch posts are expected: the one queued before the restart and the new start's
		// own. Afterwards the store's length counter is back to 0.
		await(() -> server.seen("tracker.example/analysis/Launch").size() == 2);
		assertEquals(0, store.getInt("_TB_Length", 0));
	}

	@Test
	public void eventsKeptWithoutNetworkAreSentOnResume() throws Exception {
		server = StandInServer.start();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Marks the mobile network disconnected before start, so Launch is kept instead of sent.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Activity main = start();
		await(() -> store.getAll().containsValue("Launch"));
		// Pauses before the network comes back, so only the onResume that follows can flush the
		// kept event.
		EMTotalPayManager.onPause(main);

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		EMTotalPayManager.onResume(main);
		await(() -> !server.seen("tracker.example/analysis/Launch").isEmpty());
	}

	@Test
	public void anUpdateOnTheServerShowsThePromptAndCancelClosesIt() throws Exception {
		server = StandInServer.start();
		server.settings.put("tinybee.update", "{\"TITLE\":\"New pipes\",\"VIEW\":0,\"CONTENT\":\"<b>More levels</b>\","
				+ "\"URL_TYPE\":1,\"URL\":\"http://vendor.example/plumber\",\"VERSION\":2,\"FORCE\":false}");
		Activity main = start();
		// getNextStartedActivity removes each intent it returns, so any other started activity is
		// skipped. Returning null keeps await polling until the update prompt's intent appears.
		Intent prompt = await(() -> {
			Intent next = shadowOf(main).getNextStartedActivity();
			return next == null || !next.getComponent().getClassName().equals(TinybeeUpdateActivity.class.getName()) ? null : next;
		});

		TinybeeUpdateActivity update = Robolectric.buildActivity(TinybeeUpdateActivity.class, prompt).setup().get();
		View root = update.getWindow().getDecorView();
		// Views are found by name, with the title and the HTML content taken from the server's
		// update settings.
		assertEquals("New pipes", ((TextView) TinybeeUpdateActivity.findViewByName(update, root, "title")).getText().toString());
		WebView web = (WebView) TinybeeUpdateActivity.findViewByName(update, root, "webcontainer");
		assertEquals("<b>More levels</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		TinybeeUpdateActivity.findViewByName(update, root, "cancel").performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void aDownloadFailingAfterCancelShowsNoDialog() throws Exception {
		server = StandInServer.start();
		Intent prompt = new Intent(app, TinybeeUpdateActivity.class).putExtra("AppId", "1001").putExtra("URL_Type", 0)
				.putExtra("URL", "http://vendor.example/plumber.apk").putExtra("Force", false);
		TinybeeUpdateActivity update = Robolectric.buildActivity(TinybeeUpdateActivity.class, prompt).setup().get();
		View root = update.getWindow().getDecorView();
		// The download runs at the press and fails (no such file); its result comes after cancel.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TinybeeUpdateActivity.findViewByName(update, root, "confirm").performClick();
		TinybeeUpdateActivity.findViewByName(update, root, "cancel").performClick();
		// Delivers what is queued on the main looper, including the failed download's result,
		// which comes after cancel. No alert dialog may appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The screen's own events reach the tracker before the server stops.
		await(() -> !server.seen("analysis/_TB_UPDATE_CANCEL").isEmpty());
	}

	@Test
	public void eventsKeptWhileTheTrackerWasDownAreSentOnResume() throws Exception {
		StandInServer.start().stop();
		Activity main = start();
		await(() -> store.getAll().containsValue("Launch"));

		server = StandInServer.start();
		EMTotalPayManager.onResume(main);
		await(() -> !server.seen("tracker.example/analysis/Launch").isEmpty());
	}

	@Test
	public void oneLoggerPerAppIdInitialisedOnce() throws Exception {
		server = StandInServer.start();
		start();
		start();
		Logger logger = LoggerManager.getLogger(app, "1001", null, null, false);
		// The same app id gives the same logger instance, and another id gives a different one.
		assertSame(logger, LoggerManager.getLogger(app, "1001", null, null, false));
		assertNotSame(logger, LoggerManager.getLogger(app, "1005", null, null, false));
		// Two starts must each produce a Launch and a _TB_launch post.
		await(() -> server.seen("tracker.example/analysis/Launch").size() == 2 && server.seen("/analysis/_TB_launch").size() == 2);
	}

	/** What a new process starts with: no loggers, no network failure seen yet. */
	private static void newProcess() throws Exception {
		Field loggers = LoggerManager.class.getDeclaredField("loggers");
		loggers.setAccessible(true);
		((Map<?, ?>) loggers.get(null)).clear();
		for (String name : new String[] {"networkError", "retry"}) {
			Field f = TinybeeLogger.class.getDeclaredField(name);
			f.setAccessible(true);
			// The boxed 0 and false are unwrapped by Field.set into the fields retry and
			// networkError.
			f.set(null, name.equals("retry") ? (Object) 0 : (Object) false);
		}
	}

	/**
	 * Polls up to 200 times, 50 ms apart, so it gives up after about 10 s. A result counts when it
	 * is neither null nor FALSE. It is returned, which lets a caller wait for an object such as an
	 * Intent.
	 */
	private static <T> T await(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
