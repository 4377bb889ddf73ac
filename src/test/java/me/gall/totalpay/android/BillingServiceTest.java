/*
 * Tests BillingService. createBilling gives each billing an order id and keeps its JSON in the
 * billing preferences under that id. A result the server refuses is moved to the results
 * preferences, and updateLocal sends it again. The "totalpay.refuse" setting on the test server
 * makes it refuse.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingServiceTest {

	private StandInServer server;
	private Application app;
	private BillingService service;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		app = RuntimeEnvironment.getApplication();
		service = BillingService.getInstance(app);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void eachBillingHasItsOwnOrderIdAndIsKeptLocally() throws Exception {
		JSONObject a = service.createBilling(400, "1001", "激活游戏", "app", null);
		JSONObject b = service.createBilling(400, "1001", "激活游戏", "app", null);

		String idA = a.getString("orderid");
		String idB = b.getString("orderid");
		assertNotEquals(idA, idB);
		// Two billings made back to back differ in id, but the ids have the same length.
		assertEquals(idA.length(), idB.length());
		SharedPreferences billings = PreferenceStore.getInstance(app).getBillingPrefs();
		assertEquals(400, new JSONObject(billings.getString(idA, null)).getInt("price"));
		assertTrue(billings.contains(idB));
	}

	@Test
	public void resultTheServerRefusedIsKeptAndResentByUpdateLocal() throws Exception {
		JSONObject billing = service.createBilling(200, "1001", "道具", "app", null);
		String orderId = billing.getString("orderid");
		SharedPreferences results = PreferenceStore.getInstance(app).getResultsPrefs();

		// The server refuses while this setting is present, so the reported result cannot be
		// delivered.
		server.settings.put("totalpay.refuse", "1");
		service.reportResult(billing, 1, 200);
		TotalPayManagerTest.drain();
		// The refused result is kept with state 1, the state reported, and the billing record is
		// dropped.
		assertEquals(1, new JSONObject(results.getString(orderId, null)).getInt("state"));
		assertFalse(PreferenceStore.getInstance(app).getBillingPrefs().contains(orderId));

		server.settings.remove("totalpay.refuse");
		service.updateLocal();
		assertFalse(results.contains(orderId));
		// Two posts to the result endpoint are expected: the refused one and the resend.
		assertEquals(2, server.seen("POST http://billing.totalpay.example/tpserver/result").size());
		String sent = server.bodies.get(server.seen.indexOf("POST http://billing.totalpay.example/tpserver/result"));
		assertEquals(200, new JSONObject(sent).getInt("paidamt"));
	}
}
