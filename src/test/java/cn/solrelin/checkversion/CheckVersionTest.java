package cn.solrelin.checkversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionTest {
	private StandInServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Runs the check and waits for the answer to reach the UI thread.
	private AlertDialog check(String version) throws Exception {
		server.settings.put("version", version);
		new CheckVersion(activity).Check();
		// Polls up to 500 times at 10 ms until the check's request reaches the server.
		for (int i = 0; i < 500 && server.seen("/checkversion/").isEmpty(); i++) {
			Thread.sleep(10);
		}
		// The answer arrives on the UI thread, so each 10 ms wait also idles the main looper; the
		// method returns null if no dialog shows within about half a second.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionOffersTheDownload() throws Exception {
		AlertDialog dialog = check("2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://update.plumber.example/download/plumber.apk", intent.getDataString());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		assertNull(check("1"));
		// The single request proves the check ran and got its answer, so the missing dialog means
		// that answer offered nothing.
		assertEquals(1, server.seen("/checkversion/").size());
	}
}
