/*
 * Robolectric tests of escrow payments, by prepaid card and by Alipay, through PaymentActivity.
 * payAndChoose pays 400 with TYPE_ESCROW, checks that the channel list holds the card and Alipay
 * images in that order, and clicks one, with TotalPayChargesTest.settle run after each step. The
 * card tests fill the form and check the request sent to the card host, the shown result and the
 * listener calls. The Alipay tests cover the missing secure-pay app and a signed order whose
 * answer is a failure.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalPayEscrowTest {

	private StandInServer server;
	private Activity game;
	private ActivityController<PaymentActivity> screen;
	/**
	 * One entry per listener call; failures include the message, for example "fail Billing fail".
	 */
	final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Started before init, because the init work drained below sends its requests to it.
		server = StandInServer.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * escrow is the list position: 0 chooses the card channel and 1 chooses Alipay, following the
	 * order the assertions below check.
	 */
	PaymentActivity payAndChoose(int escrow) throws Exception {
		TotalPayManager.pay(400, "激活游戏", TotalPayManager.TYPE_ESCROW, "message", new TotalPayManager.TotalPayListener() {
			public void onComplete(int count) { heard.add("complete " + count); }
			public void onSuccess(PaymentDetail detail) { heard.add("success " + detail.getId()); }
			public void onFail(String msg, PaymentDetail failedOrder) { heard.add("fail " + msg); }
			public void onCancel() { heard.add("cancel"); }
		});
		Intent intent = shadowOf(game).getNextStartedActivity();
		screen = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
		PaymentActivity activity = screen.get();
		TotalPayChargesTest.settle();
		ListView list = (ListView) view(activity, "tp_list_content");
		assertEquals(2, list.getAdapter().getCount());
		// The adapter items are drawable resource ids, looked up by name.
		assertEquals(Util.getDrawableIdentifier(activity, "tp_img_yeepaycp"), list.getAdapter().getItem(0));
		assertEquals(Util.getDrawableIdentifier(activity, "tp_img_alipayws"), list.getAdapter().getItem(1));
		// Passes the same value as position and row id, with no view.
		list.performItemClick(null, escrow, escrow);
		TotalPayChargesTest.settle();
		return activity;
	}

	/**
	 * Finds a view by its resource name through Util.getViewIdentifier; the proxy tests use it
	 * too.
	 */
	static View view(Activity activity, String name) {
		return activity.findViewById(Util.getViewIdentifier(activity, name));
	}

	@Test
	public void yeepayCardRefusesAnEmptyNumberThenShowsTheUnpaidFailure() throws Exception {
		PaymentActivity activity = payAndChoose(0);
		((Spinner) view(activity, "tp_yeepaycp_cardtype")).setSelection(1);
		TotalPayChargesTest.settle();
		((EditText) view(activity, "tp_yeepaycp_cardpwd")).setText("123456");
		view(activity, "tp_yeepaycp_confirm_button").performClick();
		// A missing card number is rejected with a toast before any request is sent.
		assertEquals("卡号未填写", ShadowToast.getTextOfLatestToast());

		((EditText) view(activity, "tp_yeepaycp_cardno")).setText("1234567890");
		view(activity, "tp_yeepaycp_confirm_button").performClick();
		TotalPayChargesTest.settle();
		// Exactly one card request reached the card host after the number was filled in.
		assertEquals(1, server.seen("GET http://pay.payhost.example/cardpro/req.jsp?p1_MerId=").size());
		assertTrue(server.seen("GET http://pay.payhost.example/cardpro/req.jsp").get(0).contains("pa8_cardNo=1234567890"));
		TextView reason = (TextView) view(activity, "tp_yeepaycp_fail_reason");
		// The order is not marked paid on the server, so the screen shows the unpaid reason.
		assertTrue(reason.getText().toString().contains("充值卡无效或余额不足"));

		view(activity, "tp_yeepaycp_back_button").performClick();
		TotalPayChargesTest.settle();
		// Leaving the failure page reports one failure with the message "Billing fail".
		assertEquals("[fail Billing fail]", heard.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void yeepayCardShowsItsInfoAndThePaidOrdersSuccess() throws Exception {
		PaymentActivity activity = payAndChoose(0);
		view(activity, "tp_yeepaycp_info").performClick();
		TotalPayChargesTest.settle();
		assertTrue(((TextView) view(activity, "tp_yeepaycp_info_text")).getText().toString().startsWith("充值卡支付说明"));
		view(activity, "tp_yeepaycp_back_button").performClick();
		TotalPayChargesTest.settle();

		((Spinner) view(activity, "tp_yeepaycp_cardtype")).setSelection(2);
		TotalPayChargesTest.settle();
		((EditText) view(activity, "tp_yeepaycp_cardno")).setText("1234567890");
		((EditText) view(activity, "tp_yeepaycp_cardpwd")).setText("123456");
		// Marks this order paid on the server, keyed by the orderid in the activity's billing
		// JSON, before the card is submitted.
		server.settings.put("totalpay.paid." + activity.getBilling().getString("orderid"), "1");
		view(activity, "tp_yeepaycp_confirm_button").performClick();
		TotalPayChargesTest.settle();
		// Card type index 2 is sent as pd_FrpId=UNICOM.
		assertTrue(server.seen("GET http://pay.payhost.example/cardpro/req.jsp").get(0).contains("pd_FrpId=UNICOM"));
		assertTrue(((TextView) view(activity, "tp_yeepaycp_success_info")).getText().toString().startsWith("支付成功"));

		view(activity, "tp_yeepaycp_back_button").performClick();
		TotalPayChargesTest.settle();
		// The id 4 comes from the server's order.
		assertEquals("[success 4, complete 400]", heard.toString());
	}

	@Test
	public void aStartedScreenClosingWithoutAResultLeavesThePaymentOpen() throws Exception {
		PaymentActivity activity = payAndChoose(0);
		// Request code 1 returns RESULT_CANCELED with no data, and the screen must stay open.
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void alipayWithoutTheAppCancelsWhenThePluginIsStillMissingOnReturn() throws Exception {
		payAndChoose(1);
		// The positive button starts the installer and reports the plugin as not installed. No
		// package is added, so the check made on resume still fails.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // off to install it
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		// The pause/resume cycle makes the screen check for the plugin again.
		screen.pause().resume();
		TotalPayChargesTest.settle(); // lets the report of the cancel finish within the test
		assertTrue(ShadowToast.showedToast("安装支付宝快捷支付插件失败"));
		assertEquals("[cancel]", heard.toString());
	}

	@Test
	public void alipaySignsTheServersOrderAndTheUnpaidAnswerEndsAsAFailure() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit RSA pair gives the payment a working key for signing the order.
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		JSONArray escrows = new JSONArray(Util.consumeStream(AssetConfigManager.getInstance(game).open("escrow.conf")));
		// Entry 1 of escrow.conf is the Alipay entry; its keys are Base64 without line breaks and
		// are served to the app through totalpay.update.escrows.
		escrows.getJSONObject(1).put("partner", "2088000000000000").put("seller", "seller@example.com")
				.put("rsa_private", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP))
				.put("rsa_public", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		server.settings.put("totalpay.update.escrows", escrows.toString());
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		// Registers the secure-pay package, so the plugin counts as installed and no install
		// dialog appears.
		shadowOf(game.getPackageManager()).installPackage(alipay);

		PaymentActivity activity = payAndChoose(1);
		// Advances the main looper by two seconds so that delayed posts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TotalPayChargesTest.settle();

		assertEquals(1, server.seen("POST http://billing.totalpay.example/tpserver/order").size());
		// The answer code 4000 reaches onFail and the toast unchanged.
		assertEquals("[fail 4000]", heard.toString());
		assertEquals("计费失败:4000", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The first result POST's body is read from the parallel bodies list, and its state must
		// be 4.
		String result = server.bodies.get(server.seen.indexOf("POST http://billing.totalpay.example/tpserver/result"));
		assertEquals(4, new JSONObject(result).getInt("state"));
	}
}
