package me.gall.tinybee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import me.gall.totalpay.android.logger.LoggerWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinybeeLoggerTest {

	private StandInServer server;
	private Activity activity;

	@Before
	public void freshProcess() throws Exception {
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The app's start as EMTotalPayManager.init makes it: the wrapper's logger, then "Launch". */
	private Logger start(String appId) {
		LoggerWrapper.initTinybeeLogger(activity, appId, "cid/" + appId, "cname/" + appId, false);
		Logger logger = LoggerManager.getLogger(activity, appId, "cid/" + appId, "cname/" + appId, false);
		logger.send("Launch");
		return logger;
	}

	@Test
	public void launchIsSentToTheTracker() throws Exception {
		server = StandInServer.start();
		start("1001");
		await(() -> !server.seen("/analysis/Launch").isEmpty());
		String body = server.bodies.get(server.seen.indexOf("POST http://tracker.example/analysis/Launch"));
		assertTrue(body, body.contains("\"APPID\":\"1001\"") && body.contains("\"channelId\":\"cid\\/1001\""));
		assertEquals(1, server.seen("/analysis/_TB_launch").size());
	}

	@Test
	public void launchIsQueuedOfflineAndSentAtALaterStart() throws Exception {
		StandInServer.start().stop();
		start("1002");
		SharedPreferences store = activity.getSharedPreferences("_TB_1002", Activity.MODE_PRIVATE);
		await(() -> store.getAll().containsValue("Launch"));

		newProcess();
		server = StandInServer.start();
		start("1002");
		await(() -> server.seen("/analysis/Launch").size() == 2);
		assertEquals(0, store.getInt("_TB_Length", 0));
	}

	@Test
	public void eventsKeptWithoutNetworkAreSentOnResume() throws Exception {
		server = StandInServer.start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Logger logger = start("1006");
		SharedPreferences store = activity.getSharedPreferences("_TB_1006", Activity.MODE_PRIVATE);
		await(() -> store.getAll().containsValue("Launch"));
		logger.onPause(activity);

		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		logger.onResume(activity);
		await(() -> !server.seen("/analysis/Launch").isEmpty());
	}

	@Test
	public void anUpdateOnTheServerShowsThePromptAndCancelClosesIt() throws Exception {
		server = StandInServer.start();
		server.settings.put("tinybee.update", "{\"TITLE\":\"New pipes\",\"VIEW\":0,\"CONTENT\":\"<b>More levels</b>\","
				+ "\"URL_TYPE\":1,\"URL\":\"http://vendor.example/plumber\",\"VERSION\":2,\"FORCE\":false}");
		start("1003");
		Intent prompt = await(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(TinybeeUpdateActivity.class.getName(), prompt.getComponent().getClassName());

		TinybeeUpdateActivity update = Robolectric.buildActivity(TinybeeUpdateActivity.class, prompt).setup().get();
		assertEquals("New pipes", ((TextView) TinybeeUpdateActivity.findViewByName(update, update.getWindow().getDecorView(), "title")).getText().toString());
		WebView web = (WebView) TinybeeUpdateActivity.findViewByName(update, update.getWindow().getDecorView(), "webcontainer");
		assertEquals("<b>More levels</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		TinybeeUpdateActivity.findViewByName(update, update.getWindow().getDecorView(), "cancel").performClick();
		assertTrue(update.isFinishing());
	}

	@Test
	public void oneLoggerPerAppIdInitialisedOnce() throws Exception {
		server = StandInServer.start();
		Logger first = start("1004");
		assertSame(first, start("1004"));
		assertNotSame(first, start("1005"));
		await(() -> server.seen("/analysis/Launch").size() == 3);
		assertEquals(2, server.seen("/analysis/_TB_launch").size());
	}

	/** What a new process starts with: no loggers, no network failure seen yet. */
	private static void newProcess() throws Exception {
		Field loggers = LoggerManager.class.getDeclaredField("loggers");
		loggers.setAccessible(true);
		((Map<?, ?>) loggers.get(null)).clear();
		for (String name : new String[] {"networkError", "retry"}) {
			Field f = TinybeeLogger.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("retry") ? (Object) 0 : (Object) false);
		}
	}

	private static <T> T await(Callable<T> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T t = condition.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
