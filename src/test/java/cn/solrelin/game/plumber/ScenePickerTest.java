/*
 * Tests the scene picker: a scroll layout of seven pages, a row of dot images whose view ids are
 * the page indexes 0, 1, 2 and so on, and the saved page kept in the app through setPageScene and
 * getPageScene. Each scene's progress is read from the "plumber.scr" preferences, which the first
 * test writes before the activity starts. The helpers swipe and tap build raw touch events, so
 * that the scroll layout's own intercepting decides whether a gesture scrolls or reaches the page
 * under it. Each test starts a new activity after setting the app state it needs.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class ScenePickerTest {

	private final PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();

	/**
	 * A new activity each time, so it reads whatever page and progress the app holds at that
	 * moment.
	 */
	private SceneActivity start() {
		return Robolectric.buildActivity(SceneActivity.class, new Intent()).setup().get();
	}

	/**
	 * The resource id a drawable was inflated from, as Robolectric recorded it. Tests compare
	 * these ids, not the images.
	 */
	private static int res(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** A finger goes down at x0 and moves to x1 in steps of 20 px, 10 ms apart, then lifts. */
	static void swipe(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
		// The number of 20 px moves, truncated. For example, 400 to 100 gives 300 / 20 = 15 moves
		// at x = 380, 360 … 100, timed t+10 to t+150, and the lift comes at t+160.
		int steps = (int) Math.abs(x1 - x0) / 20;
		for (int i = 1; i <= steps; i++) {
			float x = x0 + (x1 - x0) * i / steps;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * steps + 10, MotionEvent.ACTION_UP, x1, 100, 0));
		// Two seconds of looper time let the page snap finish before scrollX and the dots are
		// read.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
	}

	/** A finger touches the view where it shows in the window: through the scroll layout. */
	static void tap(View v) {
		int[] at = new int[2];
		// Window coordinates are used because the page's view is offset by the layout's scroll. A
		// touch sent to the root must aim where the view is drawn.
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		View root = v.getRootView();
		// The touch lands 20 px inside the view's corner. It is dispatched from the root, so it
		// passes through the scroll layout as a real finger would.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
		// Lifted 80 ms later, with no move between, so the layout sees a tap rather than a drag.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20, 0));
	}

	@Test
	public void opensOnTheSavedPageWithItsDotAndEachPagesProgress() {
		// The saved page 2 and two scenes' progress values are set before the activity starts,
		// because it reads them when it is created.
		app.setPageScene(2);
		app.getSharedPreferences("plumber.scr", 0).edit().putInt("scene_1tolevel", 23)
				.putInt("scene_5tolevel", 107).commit();
		SceneActivity a = start();
		ViewGroup pages = (ViewGroup) a.findViewById(R.id.sceneScrollLayout);
		assertEquals(7, pages.getChildCount());
		// The layout is scrolled by whole page widths, so page 2 means scrollX = 2 × width.
		assertEquals(2 * pages.getWidth(), pages.getScrollX());
		// The dot of the current page gets scene_dian_2 and the other dots get scene_dian_1.
		assertEquals(R.drawable.scene_dian_2, res(((ImageView) a.findViewById(2)).getDrawable()));
		assertEquals(R.drawable.scene_dian_1, res(((ImageView) a.findViewById(0)).getDrawable()));
		assertEquals(View.INVISIBLE, pages.getChildAt(2).findViewById(R.id.imgSceneZhao).getVisibility());
		assertEquals(View.VISIBLE, pages.getChildAt(0).findViewById(R.id.imgSceneZhao).getVisibility());

		View page0 = pages.getChildAt(0), page3 = pages.getChildAt(3);
		assertEquals(R.drawable.img_bizhi2, res(page0.findViewById(R.id.iv_guanka_bizhi1_1).getBackground()));
		assertEquals(R.drawable.img_bizhi3, res(page0.findViewById(R.id.iv_guanka_bizhi1_2).getBackground()));
		assertEquals(View.GONE, page0.findViewById(R.id.iv_guanka_bizhi1_3).getVisibility());
		assertEquals(R.drawable.img_bizhi6, res(page0.findViewById(R.id.iv_guanka_bizhi2_2).getBackground()));
		// page 3 is scene 5
		assertEquals(R.drawable.img_bizhi7, res(page3.findViewById(R.id.iv_guanka_bizhi1_3).getBackground()));
		// The seventh page, which opens no scene, has its bottom level bar gone.
		assertEquals(View.GONE, pages.getChildAt(6).findViewById(R.id.rl_bottom_guanka).getVisibility());
	}

	@Test
	public void aSwipeMovesOnePageMovesTheDotAndIsRemembered() {
		SceneActivity a = start();
		View pages = a.findViewById(R.id.sceneScrollLayout);
		swipe(pages, 400, 100);
		// Swiping from 400 to 100 moves one page forward and saves page 1 at once.
		assertEquals(1, app.getPageScene());
		assertEquals(R.drawable.scene_dian_2, res(((ImageView) a.findViewById(1)).getDrawable()));
		assertEquals(R.drawable.scene_dian_1, res(((ImageView) a.findViewById(0)).getDrawable()));
		// the drag was taken from the page under the finger: nothing opened
		assertNull(shadowOf(a).getNextStartedActivity());

		// A fresh activity opens on the remembered page: one page width of scroll.
		View reopened = start().findViewById(R.id.sceneScrollLayout);
		assertEquals(reopened.getWidth(), reopened.getScrollX());
	}

	@Test
	public void touchingAPageOpensItsSceneAndTheLastPageNothing() {
		// Page order differs from scene numbers: page 3 opens scene 5 and page 4 opens scene 4.
		// Page 6 has no entry because tapping it opens nothing.
		int[] sceneOfPage = { 1, 2, 3, 5, 4, 6 };
		for (int page = 0; page < 7; page++) {
			// Set before starting, so the tapped page is the one on screen.
			app.setPageScene(page); // the page shows
			SceneActivity a = start();
			// Cleared after start, so the check on iCurScene can only pass if the tap set it.
			app.setiCurScene(0);
			ViewGroup pages = (ViewGroup) a.findViewById(R.id.sceneScrollLayout);
			tap(pages.getChildAt(page).findViewById(R.id.btnSceneFront));
			Intent next = shadowOf(a).getNextStartedActivity();
			if (page == 6) {
				assertNull(next);
			} else {
				assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(sceneOfPage[page], app.iCurScene);
			}
		}
	}
}
