/*
 * Robolectric tests for the level menu. Each test sets a scene on the shared PlumberApp, seeds the
 * "score" preferences, builds MenuActivity, and then inspects the paged grid of level items: star
 * backgrounds, lock icons, page and dot counts, clicks that start a game, back-key navigation and
 * digit images under another locale. The helper scene3 writes one score per level under
 * "3-<level>" keys before launching. The helper item walks from the scroll layout to a grid page
 * to one item view. Because the activity reads the scene and scores during setup, both must be
 * written before the build.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class LevelMenuTest {

	/**
	 * The application instance the menu reads from; tests set the current scene and level state on
	 * it before building an activity.
	 */
	private final PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();

	/** Scene 3 draws its levels from the progress alone: (best/16 + 2) pages of 16. */
	private MenuActivity scene3(int... scores) {
		// Set before the build because the menu picks its scene during setup.
		app.setiCurScene(3);
		SharedPreferences.Editor e = app.getSharedPreferences("score", 0).edit();
		for (int level = 1; level <= scores.length; level++) {
			// Example: scene3(1, 1749) stores "3-1"=1 and "3-2"=1749; with 20 scores, 20/16 + 2
			// gives 3 pages, and with none, 0/16 + 2 gives 2.
			e.putInt("3-" + level, scores[level - 1]);
		}
		// commit writes synchronously, so the activity built on the next line sees the scores.
		e.commit();
		return Robolectric.buildActivity(MenuActivity.class, new Intent()).setup().get();
	}

	private static int res(android.graphics.drawable.Drawable d) {
		// Compares the resource id Robolectric recorded when the drawable was loaded, not its
		// pixels.
		return shadowOf(d).getCreatedFromResId();
	}

	private static View item(MenuActivity a, int page, int index) {
		// page selects a GridView child of the scroll layout; index selects an item view the grid
		// has already laid out.
		ViewGroup pages = (ViewGroup) a.findViewById(R.id.menuScrollLayout);
		return ((GridView) pages.getChildAt(page)).getChildAt(index);
	}

	@Test
	public void levelsShowStarsFromScoreBandsLocksPastTheNextAndTheSceneTotal() {
		// The stored star total of scene 3 is 7; the header shows it as the single digit image
		// img_bizhi7 and hides the second digit.
		app.getSharedPreferences("plumber.scr", 0).edit().putInt("scene_3_xingxingCount", 7).commit();
		// Scores sit on each side of the band edges: 1 and 1749 give menu_item1, 1750 and 3499
		// menu_item2, 3500 menu_item3; level 6, the next playable, shows menu_item0; levels 7 and
		// 8 show menu_item4 and are locked.
		MenuActivity a = scene3(1, 1749, 1750, 3499, 3500);
		int[] star = { 1, 1, 2, 2, 3, 0, 4, 4 };
		for (int i = 0; i < star.length; i++) {
			View it = item(a, 0, i);
			assertEquals("level " + (i + 1), a.getResources().getIdentifier("menu_item" + star[i], "drawable",
					a.getPackageName()), res(it.findViewById(R.id.iv_menu_star).getBackground()));
			// The lock icon shows only on items whose star code is 4.
			assertEquals(star[i] == 4 ? View.VISIBLE : View.GONE, it.findViewById(R.id.ivMenuSuo).getVisibility());
		}
		// The first page is filled to 16 items even though only five levels have scores.
		assertEquals(16, ((GridView) ((ViewGroup) a.findViewById(R.id.menuScrollLayout)).getChildAt(0)).getCount());
		ImageView total = (ImageView) a.findViewById(R.id.iv_menu_star1);
		assertEquals(R.drawable.img_bizhi7, res(total.getBackground()));
		assertEquals(View.GONE, a.findViewById(R.id.iv_menu_star2).getVisibility());
		// Page dots are found by ids equal to their page index; the current page's dot (page 0
		// here) shows scene_dian_2.
		assertEquals(R.drawable.scene_dian_2, res(((ImageView) a.findViewById(0)).getDrawable()));
	}

	@Test
	public void pageCountFollowsSixteenLevelsAPage() {
		// No scores: 0/16 + 2 = 2 pages.
		assertEquals(2, ((ViewGroup) scene3().findViewById(R.id.menuScrollLayout)).getChildCount());
		int[] twenty = new int[20];
		MenuActivity a = scene3(twenty);
		assertEquals(3, ((ViewGroup) a.findViewById(R.id.menuScrollLayout)).getChildCount());
		// Each page gets one dot in menuDianLayout.
		assertEquals(3, ((ViewGroup) a.findViewById(R.id.menuDianLayout)).getChildCount());
		// Counts open items over all 48 slots of the three pages.
		int open = 0;
		for (int k = 0; k < 3; k++) {
			android.widget.Adapter page = ((GridView) item(a, k, 0).getParent()).getAdapter();
			assertEquals(16, page.getCount());
			for (int j = 0; j < 16; j++) {
				// An item whose "ivIndex" entry equals the empty string is not counted; every
				// other item adds one.
				open += "".equals(((java.util.Map<?, ?>) page.getItem(j)).get("ivIndex")) ? 0 : 1;
			}
		}
		assertEquals(21, open); // the passed levels and the next
	}

	@Test
	public void aSwipeChangesPageAndIsRemembered() {
		MenuActivity a = scene3();
		// A leftward drag moves to page 1, which the app stores as its page level and which
		// switches the highlighted dot to id 1.
		ScenePickerTest.swipe(a.findViewById(R.id.menuScrollLayout), 400, 100);
		assertEquals(1, app.getPageLevel());
		assertEquals(R.drawable.scene_dian_2, res(((ImageView) a.findViewById(1)).getDrawable()));
		View reopened = scene3().findViewById(R.id.menuScrollLayout);
		// A fresh menu opens on the remembered page, so it is scrolled by exactly one page width.
		assertEquals(reopened.getWidth(), reopened.getScrollX());
	}

	@Test
	public void anOpenLevelStartsTheGameALockedOneNothing() {
		// With one score, levels 1 and 2 are open; index 5 is level 6, which is locked, so
		// clicking it starts nothing.
		MenuActivity a = scene3(100);
		item(a, 0, 5).findViewById(R.id.ibMenuItem).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		item(a, 0, 1).findViewById(R.id.ibMenuItem).performClick();
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(GameActivityScene3.class.getName(), game.getComponent().getClassName());
		// The clicked level number is stored on the app before the game starts.
		assertEquals(2, app.iCurLevel);
	}

	@Test
	public void eachSceneOpensItsOwnGameAndSceneFourHasItsOwnStarBands() {
		Class<?>[] game = { GameActivity.class, GameActivity.class, GameActivityScene3.class,
				GameActivityXmas.class, GameActivityScene5.class, GameActivityScene6.class };
		// Scene 4 uses its own band edges: 2699 gives menu_item1, 2700 menu_item2 and 5400
		// menu_item3.
		app.getSharedPreferences("score", 0).edit().putInt("4-1", 2699).putInt("4-2", 2700)
				.putInt("4-3", 5400).commit();
		// Scenes 1 and 2 share GameActivity; each other scene starts its own class.
		for (int scene = 1; scene <= 6; scene++) {
			app.setiCurScene(scene);
			MenuActivity a = Robolectric.buildActivity(MenuActivity.class, new Intent()).setup().get();
			if (scene == 4) {
				for (int i = 0; i < 3; i++) {
					assertEquals(a.getResources().getIdentifier("menu_item" + (i + 1), "drawable", a.getPackageName()),
							res(item(a, 0, i).findViewById(R.id.iv_menu_star).getBackground()));
				}
			}
			item(a, 0, 0).findViewById(R.id.ibMenuItem).performClick();
			assertEquals(game[scene - 1].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backReturnsToTheScenePicker() {
		MenuActivity a = scene3();
		// Calls onKeyDown directly, as the system would for a back press.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SceneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "+ar")
	public void levelDigitsShowUnderALocaleWithOtherDigits() {
		// Page 1, index 5 is level 16 + 5 + 1 = 22. Under the "ar" qualifier, both digits are
		// still drawn as images, each img_bizhi2.
		View it = item(scene3(), 1, 5); // level 22
		assertEquals(R.drawable.img_bizhi2, res(it.findViewById(R.id.iv_menu_star2).getBackground()));
		assertEquals(R.drawable.img_bizhi2, res(it.findViewById(R.id.iv_menu_star3).getBackground()));
	}

	@Test
	public void aFailedSetupReturnsToTheMainScreenAndClosesCleanly() {
		app.setiCurScene(1);
		// A "best" entry in scene 1's scores makes the menu's setup fail, and the menu then starts
		// MainActivity.
		app.getSharedPreferences("score", 0).edit().putInt("best", 100).commit();
		ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class, new Intent()).setup();
		assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// The rest of the lifecycle must still run without throwing after the failed setup.
		c.pause().stop().destroy();
	}
}
