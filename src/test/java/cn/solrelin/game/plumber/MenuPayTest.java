/*
 * Robolectric tests that buy the locked level 6 of scene 1 through the payment channel chosen from
 * the SIM operator string, with a StandInServer started once per class to record reports.
 * offerLevel6 seeds scores for levels 1–5, sets the operator, builds the menu, has EMPayManager
 * choose a channel and initialises EMTotalPayManager, then clicks level 6 and its activation
 * button to get the pay dialog. pay presses the dialog's pay button and polls until the menu's
 * handler holds a BTN_ENABLE message. assertLockedAndReported then checks that the level stayed
 * locked and polls the server for the channel's report. Each test must call offerLevel6 first,
 * since it sets the menu field the other helpers use.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.solrelin.android.pay.common.EMPayManager;
import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.pay.PayDialog;

import java.lang.reflect.Field;
import java.util.HashMap;

import me.gall.totalpay.android.PaymentActivity;
import me.gall.totalpay.android.TotalPayManagerTest;
import mm.sms.purchasesdk.OnSMSPurchaseListener;
import mm.sms.purchasesdk.SMSPurchase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The locked level 6 of scene 1 bought through each carrier's channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics: the dialog lays out as on a device
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MenuPayTest {
	private static StandInServer server;
	/**
	 * Assigned by offerLevel6 and read by every other helper.
	 */
	private MenuActivity menu;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// Opens scene 1's menu with levels 1-5 played, the SIM operator given and the channels
	// started as MainActivity starts them; then asks for level 6.
	private cn.solrelin.android.pay.util.PayDialog offerLevel6(String operator) throws Exception {
		PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
		app.iCurScene = 1;
		SharedPreferences.Editor score = app.getSharedPreferences("score", Context.MODE_PRIVATE).edit();
		for (int i = 1; i <= 5; i++) {
			// Scene 1's score keys are bare level numbers "1" to "5", unlike the "3-<level>" keys
			// of scene 3.
			score.putInt(String.valueOf(i), 100);
		}
		score.commit();
		// Each test passes its own operator string, which decides the channel the managers pick.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Channel choice and TotalPay setup take the live menu as context, so they follow the
		// build and precede the click.
		EMPayManager.choose(menu);
		EMTotalPayManager.init(menu);
		TotalPayManagerTest.drain(); // TotalPay fetches its channel's state
		return clickLevel6();
	}

	private cn.solrelin.android.pay.util.PayDialog clickLevel6() {
		// Runs pending layout work so the grid has built its item views before getChildAt.
		shadowOf(Looper.getMainLooper()).idle();
		GridView page = (GridView) ((ViewGroup) menu.findViewById(R.id.menuScrollLayout)).getChildAt(0);
		page.getChildAt(5).findViewById(R.id.ibMenuItem).performClick();
		// The level dialog's btn_jihuo opens the pay dialog, which then becomes the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_jihuo).performClick();
		cn.solrelin.android.pay.util.PayDialog dialog = (cn.solrelin.android.pay.util.PayDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// On this screen the picture, the text and both buttons show whole.
		ViewGroup root = (ViewGroup) dialog.btnNo.getParent().getParent();
		assertTrue(root.getChildAt(0).getHeight() > 0 && root.getChildAt(1).getHeight() > 0);
		int[] at = new int[2];
		dialog.btnNo.getLocationInWindow(at);
		int wrap = dialog.btnNo.getHeight();
		// measure(0, 0) asks for the unspecified size in both directions, so equality with the
		// laid-out height shows the button was not squeezed.
		dialog.btnNo.measure(0, 0);
		assertTrue(wrap > 0 && wrap == dialog.btnNo.getMeasuredHeight());
		// The button's bottom edge must lie within the window's decor view.
		assertTrue(at[1] + dialog.btnNo.getHeight() <= dialog.getWindow().getDecorView().getHeight());
		return dialog;
	}

	// Presses pay (unless pressed) and waits for the result to give the buy buttons back.
	private void pay(cn.solrelin.android.pay.util.PayDialog dialog) throws Exception {
		// A null dialog skips the press, for a test that already pressed pay itself; the pay
		// button is the first child of btnNo's parent.
		if (dialog != null) {
			((ViewGroup) dialog.btnNo.getParent()).getChildAt(0).performClick();
			assertFalse(dialog.isShowing());
		}
		// Polls up to 500 × 10 ms, about 5 s: idling runs posted work on the main looper, while
		// sleeping gives the channel's own threads time to answer.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (menu.mHandler.hasMessages(PayDialog.BTN_ENABLE)) {
				break;
			}
			Thread.sleep(10);
		}
		assertTrue(menu.mHandler.hasMessages(PayDialog.BTN_ENABLE));
	}

	// The level stays locked: no game starts and level 6 is offered again. The channel's report
	// of the level-6 product carries its count and state.
	private void assertLockedAndReported(String company, String countState) throws Exception {
		assertFalse(((PlumberApp) menu.getApplication()).isOpen());
		assertNull(shadowOf(menu).getNextStartedActivity());
		clickLevel6();
		// The report path combines the channel's company code with the product code of level 6.
		String report = "/" + company + "/16007/";
		// Waits up to about 5 s for the server to record a request on that path.
		for (int i = 0; i < 500 && server.seen(report).isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The first matching report must carry "/400/" followed by the expected count and state
		// pair.
		assertTrue(server.seen(report).get(0).contains("/400/" + countState + "/"));
	}

	@Test
	public void chinaMobileGoesThroughMm() throws Exception {
		pay(offerLevel6("46000"));
		assertLockedAndReported("1003", "1/0");
	}

	@Test
	public void chinaUnicomGoesThroughBx() throws Exception {
		cn.solrelin.android.pay.util.PayDialog dialog = offerLevel6("46006");
		pay(dialog);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The latest dialog is now a different one, the progress dialog shown while paying.
		assertFalse(progress == dialog);
		for (int i = 0; i < 500 && progress.isShowing(); i++) { // the pay thread reports, then closes it
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(progress.isShowing());
		assertLockedAndReported("1001", "1/0");
	}

	@Test
	public void noSimGoesThroughTotalPay() throws Exception {
		((ViewGroup) offerLevel6("").btnNo.getParent()).getChildAt(0).performClick();
		Intent payment = shadowOf(menu).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
		// The payment screen is built from the captured intent and backed out of twice; pay(null)
		// then only waits for the buy buttons to return.
		PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
		screen.onBackPressed();
		screen.onBackPressed();
		pay(null);
		assertLockedAndReported("1000", "1/2");
	}

	@Test
	public void paidOrderUnlocksTheLevel() throws Exception {
		// Swaps SMSPurchase's static instance by reflection for one whose smsOrder reports billing
		// finished with code 1001 at once; the finally block resets it to null so later tests do
		// not inherit it.
		Field instance = SMSPurchase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, new SMSPurchase() {
			@Override
			public void smsOrder(Context context, String payCode, OnSMSPurchaseListener listener) {
				listener.onBillingFinish(1001, new HashMap<String, String>());
			}
		});
		try {
			pay(offerLevel6("46007"));
		} finally {
			instance.set(null, null);
		}
		// A successful order opens the level, starts GameActivity and finishes the menu.
		assertTrue(((PlumberApp) menu.getApplication()).isOpen());
		assertEquals(GameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
	}
}
