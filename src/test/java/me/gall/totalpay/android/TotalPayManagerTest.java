/*
 * Robolectric test of the game-facing entry point: EMTotalPayManager.init must fetch the channel
 * and mark TotalPayManager initialized, and EMTotalPayManager.pay must start PaymentActivity with
 * the price and type. drain, defined here, is used by the other payment tests to wait for
 * background work.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalPayManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits for two empty tasks submitted one after the other through Util.submitTask. This waits
	 * for earlier work only if submitTask runs tasks in order, and the second task also covers a
	 * task that work running during the first wait queues.
	 */
	public static void drain() throws Exception {
		Util.submitTask(new Runnable() { public void run() { } }).get();
		Util.submitTask(new Runnable() { public void run() { } }).get();
	}

	@Test
	public void appStartInitChecksAssetsReadsChannelAndTheGamesPurchaseOpensPaymentActivity() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// As MainActivity.onCreate does; the channel is fetched only once the assets check passed.
		EMTotalPayManager.init(activity);
		drain();

		// Channel "1001" is read after init, and the request for that channel must appear below.
		assertEquals("1001", TotalPayManager.getChannelId(activity));
		assertTrue(server.seen.contains("GET http://totalpay.example/totalpayserver/channel/1001"));
		assertTrue(TotalPayManager.initialized);

		// The game passes a price of 400 and the type "charges"; the intent started on the
		// activity must carry both as extras.
		EMTotalPayManager.pay(activity, 16007, 400, "激活游戏", "message", "charges", null);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(400, started.getIntExtra("PRICE", 0));
		assertEquals("charges", started.getStringExtra("TYPE"));
	}
}
