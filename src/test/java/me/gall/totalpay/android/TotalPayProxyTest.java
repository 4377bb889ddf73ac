/*
 * Robolectric tests of MobileProxyActivity, the screen used when the server sets
 * totalpay.isMobileProxy. openProxy sets that flag, runs init on a new Activity, pays 400 with
 * TYPE_ALL, checks that the started intent targets the proxy screen and builds it. Tests leave
 * through back and a confirm dialog, step through the code wizard and order verification, wait for
 * a late code behind a progress dialog, and close with no listener.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalPayProxyTest {

	private StandInServer server;
	final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * success is recorded without an id, since only the order of calls is compared.
	 */
	final TotalPayManager.TotalPayListener hearing = new TotalPayManager.TotalPayListener() {
		public void onComplete(int count) { heard.add("complete " + count); }
		public void onSuccess(PaymentDetail detail) { heard.add("success"); }
		public void onFail(String msg, PaymentDetail failedOrder) { heard.add("fail"); }
		public void onCancel() { heard.add("cancel"); }
	};

	// The game asks for a payment that the channel sends through the mobile proxy.
	private ActivityController<MobileProxyActivity> openProxy(TotalPayManager.TotalPayListener listener) throws Exception {
		// Set before init, so init reads it and pay then starts the proxy screen.
		server.settings.put("totalpay.isMobileProxy", "1");
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
		TotalPayManager.pay(400, "激活游戏", TotalPayManager.TYPE_ALL, "message", listener);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MobileProxyActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MobileProxyActivity.class, intent).setup();
	}

	@Test
	public void backThenConfirmCancelsOnce() throws Exception {
		ActivityController<MobileProxyActivity> controller = openProxy(hearing);
		TotalPayChargesTest.settle();
		MobileProxyActivity proxy = controller.get();
		// Back shows a confirm dialog, and its left button confirms leaving.
		proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(proxy, "tp_alert_left_btn")).performClick();
		assertTrue(proxy.isFinishing());
		controller.destroy();
		// The cancel is checked only after destroy, so it may be reported while the screen is
		// destroyed.
		assertEquals("[cancel]", heard.toString());
	}

	@Test
	public void proxyWizardShowsTheCodesThenTheOrderUnpaidThenPaid() throws Exception {
		MobileProxyActivity proxy = openProxy(hearing).get();
		TotalPayChargesTest.settle();
		// Opening the screen fetches exactly one random code.
		assertEquals(1, server.seen("mobileProxy/randomCode").size());

		// The first click shows the QR code bitmap; a second click and then tp_mobilepay_btn_2_2
		// send one /order request.
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_1").performClick();
		ImageView qr = (ImageView) TotalPayEscrowTest.view(proxy, "tp_proxypay_code_img");
		assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_1").performClick();
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_2_2").performClick();
		TotalPayChargesTest.settle();

		assertEquals(1, server.seen("/order").size());
		TextView intro = (TextView) TotalPayEscrowTest.view(proxy, "tp_proxypay_code_intro");
		// The order is not paid yet, so verification shows the failure text and no callback runs.
		assertTrue(intro.getText().toString().startsWith("验证失败"));
		assertTrue(heard.isEmpty());

		// Back asks to leave; staying keeps the wizard.
		proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The right button keeps the wizard open.
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(proxy, "tp_alert_right_btn")).performClick();
		assertTrue(heard.isEmpty());

		// Another phone pays for the code: verifying again completes the purchase.
		String code = server.seen("/order").get(0).split("/")[5];
		server.settings.put("totalpay.paid." + code, "400");
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_2_2").performClick();
		TotalPayChargesTest.settle();
		// The proxy path reports only complete with the price; no success call is made.
		assertEquals("[complete 400]", heard.toString());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void stepThreeWaitsForALateCodeWithItsProgressShown() throws Exception {
		final CountDownLatch answer = new CountDownLatch(1);
		server.route("/totalpayserver/mobileProxy/randomCode", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					// Holds the code answer for at most five seconds, until the test releases it.
					answer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				StandInServer.reply(ex, 200, "123456");
			}
		});
		MobileProxyActivity proxy = openProxy(hearing).get();
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_1").performClick();
		// The two clicks move past the QR step while the code is still pending, so a progress
		// dialog must appear.
		TotalPayEscrowTest.view(proxy, "tp_mobilepay_btn_1").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		answer.countDown();
		TotalPayChargesTest.settle();
		// Once the code arrives and the work settles, the progress dialog is dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backThenConfirmWithNoListenerCloses() throws Exception {
		// A null listener must not stop the confirm button from closing the screen.
		MobileProxyActivity proxy = openProxy(null).get();
		TotalPayChargesTest.settle();
		proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(proxy, "tp_alert_left_btn")).performClick();
		assertTrue(proxy.isFinishing());
	}
}
