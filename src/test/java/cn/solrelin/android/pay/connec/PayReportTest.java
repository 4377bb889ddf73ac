package cn.solrelin.android.pay.connec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import cn.solrelin.android.pay.common.EMPayManager;
import cn.solrelin.android.pay.common.PreferUtil;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayReportTest {

	/**
	 * Runs the report on its own thread and waits up to 15 seconds for it, so the assertions see
	 * its final state.
	 */
	private static void report(Context context) throws InterruptedException {
		ConnecThread thread = new ConnecThread(context, 1000, 16007, 400, 1, 1, null);
		thread.start();
		thread.join(15000);
	}

	@Test
	public void answeredReportIsDropped() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StandInServer server = StandInServer.start();
		try {
			report(activity);
			assertEquals(1, server.seen("/smspay/plumberTotalPayKey/1001/cn.solrelin.game.plumber/1000/16007/").size());
			assertTrue(PreferUtil.getAllKey(activity).isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void unansweredReportIsKeptAndResentAtTheNextStart() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A server that is started and stopped at once leaves nothing to answer the report.
		StandInServer.start().stop();
		report(activity);
		Set<String> keys = PreferUtil.getAllKey(activity);
		assertEquals(1, keys.size());
		// The stored value is the URL of the request that is resent later.
		String url = PreferUtil.getValue(activity, keys.iterator().next());

		StandInServer server = StandInServer.start();
		try {
			EMPayManager.choose(activity);
			// Polls for about five seconds until the resend has cleared the store.
			for (int i = 0; i < 500 && !PreferUtil.getAllKey(activity).isEmpty(); i++) {
				Thread.sleep(10);
			}
			assertTrue(PreferUtil.getAllKey(activity).isEmpty());
			// The resend must be the first request the new server sees, and it must reuse the
			// stored URL exactly.
			assertEquals("GET " + url, server.seen.get(0));
		} finally {
			server.stop();
		}
	}
}
