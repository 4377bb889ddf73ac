package cn.solrelin.android.pay.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.solrelin.android.pay.mmbilling.EMOnPurchaseListener;
import cn.solrelin.android.pay.util.PayDialog;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayChannelTest {
	private static StandInServer server;
	private final BlockingQueue<Integer> results = new LinkedBlockingQueue<Integer>();
	private final OnPayFinishListener listener = new OnPayFinishListener() {
		public void onPayFinish(int status) {
			results.add(status);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private Activity chooseWithSim(String operator) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator(operator);
		EMPayManager.choose(activity);
		return activity;
	}

	// Shows the level-6 purchase as pay/PayDialog does and presses its pay button.
	private PayDialog buyLevel(Activity activity) {
		PayDialog dialog = EMPayManager.payCommon(activity, 16007, 400, "0001", android.R.drawable.star_on,
				"msg", "激活游戏", "付费失败", "charges", true, listener);
		assertFalse(dialog.isShowing());
		dialog.show();
		((ViewGroup) dialog.btnNo.getParent()).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		return dialog;
	}

	private String report(String company) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			List<String> seen = server.seen("/" + company + "/16007/");
			if (!seen.isEmpty()) {
				return seen.get(0);
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void chinaMobilePaysThroughMmAndStaysUnpaid() throws Exception {
		Activity activity = chooseWithSim("46000");
		buyLevel(activity);
		assertEquals(Integer.valueOf(Constant.PAY_STATE_FAILED), results.poll(5, TimeUnit.SECONDS));
		assertTrue(report("1003").contains("/400/1/0/"));
	}

	@Test
	public void chinaUnicomPaysThroughBxAndDismissesItsProgress() throws Exception {
		Activity activity = chooseWithSim("46001");
		buyLevel(activity);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(Integer.valueOf(Constant.PAY_STATE_FAILED), results.poll(5, TimeUnit.SECONDS));
		assertTrue(report("1001").contains("/400/1/0/"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void mmCountsOnlyItsTwoPurchaseCodesAsPaid() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[][] codes = { { 1001, 1 }, { 1214, 1 }, { 1201, 0 }, { 1100, 0 } };
		for (int[] c : codes) {
			new EMOnPurchaseListener(activity, 16001, 100, "0008", listener).onBillingFinish(c[0], null);
			assertEquals(Integer.valueOf(c[1]), results.poll());
		}
		for (int i = 0; i < 500 && server.seen("/1003/16001/").size() < codes.length; i++) {
			Thread.sleep(10);
		}
		assertEquals(codes.length, server.seen("/1003/16001/").size());
	}
}
