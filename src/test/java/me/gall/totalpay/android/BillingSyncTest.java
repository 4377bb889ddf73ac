/*
 * Tests BillingSync. Only a result with code "0" for a charge whose TP_repeat is "false" is
 * recorded as consumed. That record lives in the payment-record preferences and is rebuilt from
 * the server by syncRemote.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingSyncTest {

	@Rule
	public final TestRule server = new StandInServerRule();

	private static PaymentDetail charge(String fid, boolean repeat) throws Exception {
		// A charge-mode payment detail. TP_repeat is stored as the string "true" or "false".
		return new PaymentDetail(new JSONObject().put("TP_fid", fid).put("TP_type", "sms").put("TP_price", "400")
				.put("TP_repeat", String.valueOf(repeat)), PaymentDetail.MODE_CHARGES);
	}

	@Test
	public void onlyPaidNonRepeatableChargesAreConsumedAndTheServerRemembersThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BillingSync sync = BillingSync.getInstance(app);
		JSONObject billing = BillingService.getInstance(app).createBilling(400, "1001", "激活游戏", "app", null);
		PaymentDetail once = charge("101", false);
		PaymentDetail again = charge("102", true);
		PaymentDetail failed = charge("201", false);

		// Code "0" for the non-repeatable charge. The repeatable one gets the same code but must
		// not be consumed. Code "1", with a reason, marks a failure.
		sync.syncResult("0", once, billing, null);
		sync.syncResult("0", again, billing, null);
		sync.syncResult("1", failed, billing, "timeout");
		TotalPayManagerTest.drain();

		assertTrue(sync.isConsumed(once));
		assertFalse(sync.isConsumed(again));
		assertFalse(sync.isConsumed(failed));
		// After the reports are processed, no extra results are left waiting.
		assertTrue(PreferenceStore.getInstance(app).getResultsExtraPrefs().getAll().isEmpty());

		// A reinstall loses the local record; the remote sync brings it back.
		PreferenceStore.getInstance(app).getPaymentRecordPrefs().edit().clear().commit();
		assertFalse(sync.isConsumed(once));
		sync.syncRemote(app);
		// syncRemote restores only the paid one-off charge, not the failed one.
		assertTrue(sync.isConsumed(once));
		assertFalse(sync.isConsumed(failed));
	}
}
