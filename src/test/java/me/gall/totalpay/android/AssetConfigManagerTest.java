/*
 * Checks which charge list AssetConfigManager serves as the asset "totalpay.conf": the packaged
 * one, or one downloaded through updateChargesPayments. The test server's
 * "totalpay.update.charges" setting decides each reply.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONArray;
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
public class AssetConfigManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String firstFid(AssetConfigManager config) throws Exception {
		// Reads the served file as a JSON array and returns the first charge's TP_fid.
		return new JSONArray(Util.consumeStream(config.readAsset("totalpay.conf"))).getJSONObject(0).getString("TP_fid");
	}

	@Test
	public void downloadedChargesWinOverAssetsUntilTheChannelChanges() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AssetConfigManager config = AssetConfigManager.getInstance(app);
		config.load();
		config.applyChannelInfo("1001", false);
		assertEquals("101", firstFid(config));

		// A reply that is not a JSON list is ignored, and the packaged list stays.
		server.settings.put("totalpay.update.charges", "not a list");
		config.updateChargesPayments("1001");
		assertEquals("101", firstFid(config));

		server.settings.put("totalpay.update.charges", "[{\"TP_fid\":\"901\",\"TP_price\":\"400\"}]");
		config.updateChargesPayments("1001");
		assertEquals("901", firstFid(config));

		// Switching to another channel drops the downloaded list, so the packaged one is served
		// again.
		config.applyChannelInfo("1002", false);
		assertEquals("101", firstFid(config));
		assertNull(config.open("missing.conf"));
	}
}
