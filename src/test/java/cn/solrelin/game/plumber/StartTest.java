/*
 * Checks that starting the app's launcher activity starts MainActivity with the extra "from" set
 * to 1008 and finishes itself. A MainActivity built from that same intent then shows the intro's
 * next button.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartTest {

	@Test
	public void launcherOpensMainActivityWithTheIntro() {
		// Frames come only as the clock moves, so the endless star and intro animations end.
		ShadowChoreographer.setPaused(true);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1008, next.getIntExtra("from", 0));
		assertTrue(launcher.isFinishing());

		// Built from the launcher's own intent, so MainActivity sees exactly the extras the
		// launcher sent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertNotNull(main.findViewById(R.id.btn_cartoonnext));
	}
}
