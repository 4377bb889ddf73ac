package cn.solrelin.android.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.solrelin.android.pay.mmbilling.EMOnPurchaseListener;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.R;
import cn.solrelin.game.plumber.pay.PayDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayChannelTest {
	private static final int MSG_START_ACT = 1;
	private static StandInServer server;
	private final List<Integer> messages = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};
	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// Offers level 6 of scene 1 as MenuActivity does, under the SIM operator given.
	private cn.solrelin.android.pay.util.PayDialog offerLevel6(String operator) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator(operator);
		EMPayManager.choose(activity);
		((PlumberApp) activity.getApplication()).iCurScene = 1;
		new PayDialog(activity, handler, MSG_START_ACT, R.drawable.pay_title_full, 9, 400);
		cn.solrelin.android.pay.util.PayDialog dialog = (cn.solrelin.android.pay.util.PayDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	// Presses the pay button and waits for the buy buttons to come back.
	private void payAndWait(cn.solrelin.android.pay.util.PayDialog dialog) throws Exception {
		((ViewGroup) dialog.btnNo.getParent()).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		for (int i = 0; i < 500 && !messages.contains(PayDialog.BTN_ENABLE); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		assertTrue(messages.contains(PayDialog.BTN_ENABLE));
	}

	// Waits for the channel's failed (state 0) report of the level-6 product.
	private void assertReported(String company) throws InterruptedException {
		String report = "/" + company + "/16007/";
		for (int i = 0; i < 500 && server.seen(report).isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(server.seen(report).get(0).contains("/400/1/0/"));
	}

	@Test
	public void chinaMobilePaysThroughMmAndStaysLocked() throws Exception {
		payAndWait(offerLevel6("46000"));
		assertFalse(messages.contains(MSG_START_ACT));
		assertFalse(((PlumberApp) activity.getApplication()).isOpen());
		assertReported("1003");
	}

	@Test
	public void chinaUnicomPaysThroughBxAndStaysLocked() throws Exception {
		cn.solrelin.android.pay.util.PayDialog dialog = offerLevel6("46001");
		payAndWait(dialog);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertFalse(progress == dialog || progress.isShowing());
		assertFalse(messages.contains(MSG_START_ACT));
		assertFalse(((PlumberApp) activity.getApplication()).isOpen());
		assertReported("1001");
	}

	@Test
	public void paidMmOrderUnlocksTheScene() throws Exception {
		server.seen.clear();
		Field instance = SMSPurchase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new SMSPurchase() {
			@Override
			public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener) {
				listener.onBillingFinish(1001, new HashMap<String, String>());
			}
		});
		try {
			payAndWait(offerLevel6("46002"));
		} finally {
			instance.set(null, null);
		}
		assertTrue(messages.contains(MSG_START_ACT));
		assertTrue(((PlumberApp) activity.getApplication()).isOpen());
		for (int i = 0; i < 500 && server.seen("/1003/16007/").isEmpty(); i++) {
			Thread.sleep(10);
		}
		server.seen.clear();
	}

	@Test
	public void noButtonGivesTheBuyButtonsBack() {
		cn.solrelin.android.pay.util.PayDialog dialog = offerLevel6("");
		dialog.btnNo.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[" + PayDialog.BTN_ENABLE + "]", messages.toString());
	}

	@Test
	public void mmCountsOnlyItsTwoPurchaseCodesAsPaid() throws Exception {
		final List<Integer> results = new ArrayList<Integer>();
		OnPayFinishListener listener = new OnPayFinishListener() {
			public void onPayFinish(int status) {
				results.add(status);
			}
		};
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] codes = { 1001, 1214, 1201, 1100 };
		for (int code : codes) {
			new EMOnPurchaseListener(activity, 16001, 100, "0008", listener).onBillingFinish(code, null);
		}
		assertEquals("[1, 1, 0, 0]", results.toString());
		for (int i = 0; i < 500 && server.seen("/1003/16001/").size() < codes.length; i++) {
			Thread.sleep(10);
		}
		assertEquals(codes.length, server.seen("/1003/16001/").size());
	}
}
