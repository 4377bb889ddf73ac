package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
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

import com.android.internal.telephony.ISms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TotalPayChargesTest {

	private StandInServer server;
	private Activity game;
	final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		// The host's SMS service: it answers only which subscription sends (SmsManager.divideMessage asks).
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						Class<?> type = method.getReturnType();
						return type == int.class ? (Object) 1 : type == boolean.class ? (Object) false
								: method.getName().equals("asBinder") ? new Binder() : null;
					}
				}));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			TotalPayManagerTest.drain();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	PaymentActivity pay(int price, String type) throws Exception {
		TotalPayManager.pay(price, "激活游戏", type, "message", new TotalPayManager.TotalPayListener() {
			public void onComplete(int count) { heard.add("complete " + count); }
			public void onSuccess(PaymentDetail detail) { heard.add("success " + detail.getId()); }
			public void onFail(String msg, PaymentDetail failedOrder) { heard.add("fail"); }
			public void onCancel() { heard.add("cancel"); }
		});
		Intent intent = shadowOf(game).getNextStartedActivity();
		PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	@Test
	public void onlineChargeSendsTheSmsAndReportsThePayment() throws Exception {
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("106900000001", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("TP101", sms.getLastSentTextMessageParams().getText());
		sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		settle();

		assertEquals("[success 101, complete 400]", heard.toString());
		assertTrue(activity.isFinishing());
		assertEquals(1, server.seen("POST http://billing.totalpay.example/tpserver/result").size());
	}

	@Test
	public void offlineChargeComesFromTheAssetsAndItsResultIsResentAtTheNextStart() throws Exception {
		server.stop();
		PaymentActivity activity = pay(200, TotalPayManager.TYPE_CHARGES);

		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("TP102", sms.getLastSentTextMessageParams().getText());
		sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
		settle();
		assertEquals("[success 102, complete 200]", heard.toString());
		assertEquals(1, PreferenceStore.getInstance(activity).getResultsPrefs().getAll().size());

		server = StandInServer.start();
		TotalPayManager.init(game);
		TotalPayManagerTest.drain();
		assertEquals(1, server.seen("POST http://billing.totalpay.example/tpserver/result").size());
		assertTrue(PreferenceStore.getInstance(activity).getResultsPrefs().getAll().isEmpty());
	}

	@Test
	public void backTwiceCancelsThePayment() throws Exception {
		PaymentActivity activity = pay(400, TotalPayManager.TYPE_CHARGES);
		activity.onBackPressed();
		assertTrue(heard.isEmpty());
		activity.onBackPressed();
		settle();
		assertEquals("[cancel]", heard.toString());
		assertTrue(activity.isFinishing());
		String result = server.bodies.get(server.seen.indexOf("POST http://billing.totalpay.example/tpserver/result"));
		assertEquals(5, new JSONObject(result).getInt("state"));
	}
}
