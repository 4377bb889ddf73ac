/*
 * Robolectric tests for the main screen: the intro cartoon and its delayed next button, play
 * opening the scene picker, the settings panel sliding in and out, the more button firing a view
 * intent, the music toggle, the about and help dialogs, and the exit confirmation. Frames are
 * paused before each test. Time then moves only through idle, which advances the system clock and
 * runs the main looper, so each visibility change driven by a delayed task is checked at a chosen
 * moment. start builds the activity with a "from" extra, and the value 1008 selects the intro.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import cn.solrelin.game.plumber.tool.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class MainScreenTest {

	@Before
	public void pauseFrames() {
		// the stars pulse forever; unpaused, Robolectric runs each next frame at once, without end
		ShadowChoreographer.setPaused(true);
	}

	/** Started as the launcher starts it; without the intro it still carries extras. */
	private MainActivity start(boolean intro) {
		Intent intent = new Intent().putExtra("from", intro ? 1008 : 0);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Moves the clock at once rather than frame by frame (past the next paused frame, 16 ms). */
	private static void idle(long ms) {
		// The clock is advanced first so that every task posted with a delay up to ms is due when
		// the looper runs.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int resOf(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void introFadesInThenNextWaitsFiveSecondsOnFirstRunOnly() {
		MainActivity a = start(true);
		View next = a.findViewById(R.id.btn_cartoonnext);
		View cartoon = (View) next.getParent();
		// While the intro plays, the main layout is kept invisible.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.main_layout).getVisibility());
		// The sixth image starts its fade 5 × 1500 = 7500 ms after launch.
		assertEquals(5 * 1500, a.findViewById(R.id.img6).getAnimation().getStartOffset());
		// The next button appears between 4.9 s and 5.1 s: hidden after 4900 ms, visible after
		// another 200.
		idle(4900);
		assertEquals(View.INVISIBLE, next.getVisibility());
		idle(200);
		assertEquals(View.VISIBLE, next.getVisibility());
		// Next hides the cartoon container, the button's parent, and reveals the main layout.
		next.performClick();
		assertEquals(View.GONE, cartoon.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_layout).getVisibility());

		// A second intro shows the button within 150 ms, relying on state left by the first run,
		// so the five-second wait applies only once.
		MainActivity again = start(true);
		idle(150);
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_cartoonnext).getVisibility());
	}

	@Test
	public void withoutIntroTheMainScreenShowsAndPlayOpensTheScenePicker() {
		MainActivity a = start(false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_layout).getVisibility());
		// Without the intro, the cartoon button is not in the view hierarchy at all.
		assertEquals(null, a.findViewById(R.id.btn_cartoonnext));
		a.findViewById(R.id.play).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void settingsSlidesThePanelInAndOutAndMoreOpensThePublisher() {
		MainActivity a = start(false);
		View panel = a.findViewById(R.id.layoutBtn);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		a.findViewById(R.id.btn_Shezhi).performClick();
		// The slide-in runs on a delayed task, hence the idle before checking visibility.
		idle(100);
		assertEquals(View.VISIBLE, panel.getVisibility());
		android.view.animation.Animation in = panel.getAnimation();
		a.findViewById(R.id.btn_Shezhi).performClick();
		idle(100);
		// The second click sets a new animation object for the slide-out rather than reusing the
		// first.
		assertNotSame(in, panel.getAnimation());

		a.findViewById(R.id.more).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		// More fires an ACTION_VIEW intent carrying a fixed web address.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app.gamepublisher.example", view.getDataString());
	}

	@Test
	public void musicTogglesTheStoredStateAndTheButtonImage() {
		MainActivity a = start(false);
		View music = a.findViewById(R.id.btn_Music);
		// Music starts on in SoundPlayer's static state.
		assertTrue(SoundPlayer.isMusicSt());
		music.performClick();
		assertFalse(SoundPlayer.isMusicSt());
		// The stored value is read with a default of true, so false proves the off state was
		// written under the "sound" key.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("sound", 0).getBoolean("sound", true));
		assertEquals(R.drawable.btn_main_music_close_bg, resOf(music.getBackground()));
		music.performClick();
		assertTrue(SoundPlayer.isMusicSt());
		assertEquals(R.drawable.btn_main_music_open_bg, resOf(music.getBackground()));
	}

	@Test
	public void aboutAndHelpShowTheirTextAndClose() {
		MainActivity a = start(false);
		String[] about = a.getResources().getStringArray(R.array.aboutContent);
		StringBuilder lines = new StringBuilder();
		// The about text is the first seven entries of aboutContent, each followed by a newline,
		// including the last.
		for (int i = 0; i < 7; i++) {
			lines.append(about[i]).append('\n');
		}
		a.findViewById(R.id.btn_About).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("关于", ((TextView) d.findViewById(R.id.tv_dialog_title)).getText().toString());
		assertEquals(lines.toString(), ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		d.findViewById(R.id.btn_dialog_close).performClick();
		assertFalse(d.isShowing());

		a.findViewById(R.id.btn_Help).performClick();
		d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.helpContent),
				((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		d.findViewById(R.id.btn_dialog_close).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void backAndExitAskAndNoKeepsTheApp() {
		MainActivity a = start(false);
		// Returning true means the back press is consumed and a confirmation dialog is shown
		// instead of leaving.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(a.getString(R.string.dialog_exit_content), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Dismissal happens on a posted task, so the looper must run before the dialog reports it
		// is closed.
		idle(100);
		assertFalse(ask.isShowing());

		a.findViewById(R.id.btn_Exit).performClick();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(ask.isShowing());
		// Declining either prompt leaves the activity running.
		assertFalse(a.isFinishing());
	}
}
