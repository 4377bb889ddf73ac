package cn.solrelin.android.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.solrelin.android.pay.mmbilling.EMOnPurchaseListener;
import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.R;
import cn.solrelin.game.plumber.pay.PayDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.gall.totalpay.android.TotalPayManagerTest;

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
	private static final int MSG_BUY = 1;
	private static StandInServer server;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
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

	// Offers an item as the game screens do, with no SIM (TotalPay) and TotalPay started.
	private cn.solrelin.android.pay.util.PayDialog offerItem() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
		EMPayManager.choose(activity);
		EMTotalPayManager.init(activity);
		TotalPayManagerTest.drain(); // TotalPay fetches its channel's state
		// The constructed object is not kept: building the game's PayDialog shows the util
		// PayDialog, which is then read back as the latest dialog.
		new PayDialog(activity, handler, MSG_BUY, R.drawable.buyplupause, 16001, 200);
		return (cn.solrelin.android.pay.util.PayDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void backKeyAnswersAsTheNoButton() throws Exception {
		cn.solrelin.android.pay.util.PayDialog dialog = offerItem();
		dialog.onBackPressed();
		// Runs the queued handler messages, so the list holds whatever the dialog sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[" + PayDialog.BTN_ENABLE + "]", messages.toString());
	}

	@Test
	public void unavailableTotalPayGivesTheBuyButtonsBack() throws Exception {
		// Set before offerItem so that the channel state fetched during init already reads
		// disabled; it is removed in finally so that other tests see the default.
		server.settings.put("totalpay.channel.1001", "disabled");
		try {
			cn.solrelin.android.pay.util.PayDialog dialog = offerItem();
			// The disabled channel must leave TotalPay uninitialised. The click that follows goes
			// to the first child of the No button's parent.
			assertFalse(me.gall.totalpay.android.TotalPayManager.initialized);
			((ViewGroup) dialog.btnNo.getParent()).getChildAt(0).performClick();
		} finally {
			server.settings.remove("totalpay.channel.1001");
		}
		// Advances the main looper by half a second so that posts delayed after the click get to
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertEquals("[" + PayDialog.BTN_ENABLE + "]", messages.toString());
		assertFalse(((PlumberApp) activity.getApplication()).isOpen());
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
		// The expected [1, 1, 0, 0] means codes 1001 and 1214 report status 1, and codes 1201 and
		// 1100 report 0.
		int[] codes = { 1001, 1214, 1201, 1100 };
		for (int code : codes) {
			new EMOnPurchaseListener(activity, 16001, 100, "0008", listener).onBillingFinish(code, null);
		}
		assertEquals("[1, 1, 0, 0]", results.toString());
		// Reports reach the server asynchronously, so this polls up to 500 times at 10 ms, about
		// five seconds, until there is one request per code.
		for (int i = 0; i < 500 && server.seen("/1003/16001/").size() < codes.length; i++) {
			Thread.sleep(10);
		}
		assertEquals(codes.length, server.seen("/1003/16001/").size());
	}
}
