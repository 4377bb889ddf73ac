/*
 * Robolectric tests of SMS charge payments made through TotalPayManager.pay and PaymentActivity,
 * with HTTP requests answered by a StandInServer started for each test. setUp grants SEND_SMS,
 * turns on telephony messaging, registers a proxy "isms" binder and a subscriber id, clears the
 * shadow SmsManager's last message, and then runs TotalPayManager.init on a plain Activity. Each
 * test opens the payment screen through open or pay. It then fires the SMS sent intent by hand and
 * runs settle to move work between the background executor and the main looper. Finally it checks
 * the SMS text, the listener calls gathered in heard, and the requests the server recorded.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.channel.SmsPayment;
import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalPayChargesTest {

	/**
	 * Some tests stop this server and assign a new one, so tearDown stops whichever instance is
	 * current at the end.
	 */
	private StandInServer server;
	private Activity game;
	/**
	 * Controller of the PaymentActivity built by the most recent open; tests that need lifecycle
	 * steps, such as pause and resume, go through it.
	 */
	private ActivityController<PaymentActivity> screen;
	/**
	 * Holds one entry per listener call, in order, for example "success 101" then "complete 400",
	 * and tests compare it through toString as "[success 101, complete 400]".
	 */
	final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// The server must be running before TotalPayManager.init, because the init work queued
		// below sends its requests to it.
		server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Lets the payment code find SEND_SMS granted when it checks before sending.
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// The host's SMS service: it answers only which subscription sends (SmsManager.divideMessage asks).
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new InvocationHandler() {
					// Answers every ISms call by its return type: an int call gets 1, a boolean
					// call gets false, asBinder gets a new Binder, and any other call gets null.
					public Object invoke(Object proxy, Method method, Object[] args) {
						Class<?> type = method.getReturnType();
						return type == int.class ? (Object) 1 : type == boolean.class ? (Object) false
								: method.getName().equals("asBinder") ? new Binder() : null;
					}
				}));
		// Gives the shadow TelephonyManager a subscriber id for the payment code to read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
		// The default SmsManager shadow can keep the last message across tests, so it is cleared
		// here; without this, backTwiceCancelsThePayment could not assert null.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		TotalPayManager.init(game);
		// Waits for the background tasks that init queued, so each test starts with init's
		// requests finished.
		TotalPayManagerTest.drain();
	}

	@After
	public void tearDown() throws Exception {
		if (TotalPayManager.isMobileProxyClient()) { // the flag is static: back to a plain device
			// The listener flag is false on this init, so a later test class starts as a plain
			// device.
			TotalPayManager.init(game, "1001", false, false);
			TotalPayManagerTest.drain();
		}
		server.stop();
	}

	/**
	 * Runs four rounds of draining the background executor and idling the main looper, so a chain
	 * that goes from a background task to a main-thread post and back completes within the test. A
	 * chain needing more than four such hops is still pending when settle returns.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			TotalPayManagerTest.drain();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	PaymentActivity pay(int price, String type) throws Exception {
		// Runs open, then settle, so the returned activity has finished its first fetch and has
		// sent its SMS or shown its dialog.
		open(price, type);
		settle();
		return screen.get();
	}

	// Starts the payment screen; its work in the background is left running.
	private void open(int price, String type) throws Exception {
		// Each callback appends to heard; success includes the detail id, so a test can tell
		// whether charge 101 or 102 was used.
		TotalPayManager.pay(price, "激活游戏", type, "message", new TotalPayManager.TotalPayListener() {
			public void onComplete(int count) { heard.add("complete " + count); }
			public void onSuccess(PaymentDetail detail) { heard.add("success " + detail.getId()); }
			public void onFail(String msg, PaymentDetail failedOrder) { heard.add("fail"); }
			public void onCancel() { heard.add("cancel"); }
		});
		// Under Robolectric, pay only records the started intent on game. The test takes that
		// intent and builds PaymentActivity from it, and setup runs create, start and resume.
		Intent intent = shadowOf(game).getNextStartedActivity();
		screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
	}

	@Test
	public void onlineChargeSendsTheSmsAndReportsThePayment() throws Exception {
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Address and text come from the charge the server supplies for price 400, whose fid is
		// 101.
		assertEquals("106900000001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("TP101", sms.getLastSentTextMessageParams().getText());
		// Fires the sent PendingIntent with RESULT_OK, as the radio would after sending; until
		// then the payment waits for the SMS result.
		sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		settle();

		// Success comes before complete, and complete carries the price, 400.
		assertEquals("[success 101, complete 400]", heard.toString());
		assertTrue(activity.isFinishing());
		// Exactly one result report reaches the server after the SMS succeeded.
		assertEquals(1, server.seen("POST http://billing.totalpay.example/tpserver/result").size());
	}

	@Test
	public void offlineChargeComesFromTheAssetsAndItsResultIsResentAtTheNextStart() throws Exception {
		// With the server stopped the charges cannot be fetched, so the 200 charge is taken from
		// the bundled assets, which give TP102.
		server.stop();
		PaymentActivity activity = pay(200, TotalPayManager.TYPE_CHARGES);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("TP102", sms.getLastSentTextMessageParams().getText());
		sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		settle();
		assertEquals("[success 102, complete 200]", heard.toString());
		// The result upload failed, so the result is kept as one entry in the results preferences.
		assertEquals(1, PreferenceStore.getInstance(activity).getResultsPrefs().getAll().size());

		server = StandInServer.start();
		// A new init with the server back sends the stored result, which empties the preferences
		// in the assertion below.
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
		assertEquals(1, server.seen("POST http://billing.totalpay.example/tpserver/result").size());
		assertTrue(PreferenceStore.getInstance(activity).getResultsPrefs().getAll().isEmpty());
	}

	@Test
	public void consumedChargeThatMayBeBoughtOnceIsSkipped() throws Exception {
		// A charge with fid 101, price 400 and TP_repeat "false", which syncResult records before
		// the server stops.
		PaymentDetail bought = new PaymentDetail(new JSONObject().put("TP_fid", "101").put("TP_type", "sms")
				.put("TP_price", "400").put("TP_repeat", "false"), PaymentDetail.MODE_CHARGES);
		BillingSync.getInstance(game).syncResult("0", bought, null, null);
		server.stop();
		// Offline, the 400 payment must skip the recorded charge 101 and send TP102 instead.
		pay(400, TotalPayManager.TYPE_CHARGES);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("TP102", sent.getText());
		// Fires the sent intent and settles so the payment finishes inside this test instead of
		// staying pending.
		sent.getSentIntent().send(Activity.RESULT_OK);
		settle();
	}

	@Test
	public void backTwiceCancelsThePayment() throws Exception {
		server.settings.put("totalpay.isPopMsg", "1"); // the channel list shows first: no SMS is sent
		// A new init is needed so that the isPopMsg setting put above is read.
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);
		// Null depends on the clear in setUp, since no SMS goes out before a channel is chosen.
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		activity.onBackPressed();
		// The first back press reports nothing; only the second one below cancels.
		assertTrue(heard.isEmpty());
		activity.onBackPressed();
		settle();
		assertEquals("[cancel]", heard.toString());
		assertTrue(activity.isFinishing());
		// seen and bodies are parallel lists, so indexOf finds the first result POST and its body
		// is read at the same index.
		String result = server.bodies.get(server.seen.indexOf("POST http://billing.totalpay.example/tpserver/result"));
		assertEquals(5, new JSONObject(result).getInt("state"));
	}

	/**
	 * Reads the text of tp_alert_content in the newest dialog, with the view id looked up by
	 * resource name through Util.getViewIdentifier.
	 */
	private String alertText(Activity activity) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(activity, "tp_alert_content"))).getText().toString();
	}

	@Test
	public void chargesThatCannotBeFetchedKeepTheirMessageOnTurningAndCancelClosesThePayment() throws Exception {
		// With totalpay.refuse set, the charges fetch fails and the payment shows an alert instead
		// of sending an SMS.
		server.settings.put("totalpay.refuse", "1");
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);
		String message = alertText(activity);
		// Calls the configuration-change handler by hand, as a rotation would, and the alert text
		// must not change.
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		assertEquals(message, alertText(activity));
		// The right button of the alert ends the payment as a cancel.
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(activity, "tp_alert_right_btn")).performClick();
		settle();
		assertEquals("[cancel]", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twoReadySimsWithoutPerSlotSubscriberIdsStillSendTheCharge() throws Exception {
		// Marks slot 1 ready as well, while the only subscriber id set is the default one from
		// setUp.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(1, TelephonyManager.SIM_STATE_READY);
		pay(400, TotalPayManager.TYPE_CHARGES);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The null check turns a missing SMS into an assertion failure on this line rather than an
		// exception.
		assertEquals("TP101", sent == null ? null : sent.getText());
		sent.getSentIntent().send(Activity.RESULT_OK);
		settle();
	}

	@Test
	public void anSmsTheOnlyReadySlotCannotSendFailsAtOnce() throws Exception {
		TelephonyManager phone = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// Slot 0 absent and slot 1 ready leave one ready slot, which this sendSms call cannot use.
		shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(phone).setSimState(1, TelephonyManager.SIM_STATE_READY);
		new SmsPayment().sendSms(game, "106900000001", "TP101", new SmsPayment.SmsCallback() {
			public void onTimeout() { heard.add("timeout"); }
			public void onSent() { heard.add("sent"); }
			public void error(String errorCode) { heard.add("error"); }
		});
		// No settle runs before this check, so sendSms must call error before it returns.
		assertEquals("[error]", heard.toString());
	}

	@Test
	public void proxyClientUploadRetriedOnceTheNetworkIsBackCompletesThePayment() throws Exception {
		// The last argument true makes the device a mobile proxy client, which tearDown turns
		// back.
		TotalPayManager.init(game, "1001", false, true);
		TotalPayManagerTest.drain();
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);
		// The server stops after the SMS is out but before its sent intent fires, so the result
		// upload that follows fails and an alert appears.
		server.stop();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		settle();
		// The left button is clicked, a new server is started, and a pause/resume cycle follows,
		// after which the upload succeeds and the payment completes.
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(activity, "tp_alert_left_btn")).performClick();
		server = StandInServer.start();
		screen.pause().resume();
		settle();
		assertEquals("[success 101, complete 400]", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void proxyClientCancelWhoseUploadIsRefusedClosesThePayment() throws Exception {
		server.settings.put("totalpay.isPopMsg", "1"); // the channel list shows first: no SMS is sent
		TotalPayManager.init(game, "1001", false, true);
		TotalPayManagerTest.drain();
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);
		// Refusal is set only after the screen opened, so only the cancel's upload is refused.
		server.settings.put("totalpay.refuse", "1");
		activity.onBackPressed();
		activity.onBackPressed();
		settle();
		assertEquals("[cancel]", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aMissingChargePluginIsFetchedWithItsProgressShown() throws Exception {
		// Holds back the plugin download's answer until the progress text has been checked; the
		// handler also counts down itself, so a second request does not wait.
		final CountDownLatch answer = new CountDownLatch(1);
		server.route("/tpserver/charges", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The only charge offered is fid 901 of type mmiap, which makes the payment fetch
				// a charge plugin.
				StandInServer.reply(ex, 200, "{\"charges\":[{\"TP_fid\":\"901\",\"TP_type\":\"mmiap\",\"TP_price\":\"400\",\"TP_carrier\":\"1\"}],\"escrows\":[]}");
			}
		});
		server.route("/totalpayserver/plugins/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					// Waits at most five seconds, so the server thread is freed even if the test
					// fails before releasing the latch.
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				answer.countDown();
				StandInServer.reply(ex, 404, "");
			}
		});
		open(400, TotalPayManager.TYPE_CHARGES);
		String shown = null;
		// Polls at most 150 times, 20 ms apart, which is about three seconds: the download runs on
		// a background thread, so the dialog text changes only after the main looper has been
		// idled following that thread's post.
		for (int i = 0; i < 150 && !"更新计费插件，请稍候。。。".equals(shown); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(game, "tipTextView"))).getText().toString();
			Thread.sleep(20);
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("更新计费插件，请稍候。。。", shown);
		// Releases the 404 answer; the failed plugin fetch then ends the payment as a cancel.
		answer.countDown();
		settle();
		assertEquals("[cancel]", heard.toString());
	}
}
