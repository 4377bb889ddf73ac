/*
 * Drives GameActivityScene6 under Robolectric with real touch events on its 32-cell GridView, and
 * reads each cell's state back as a piece code. start sets the scene and level on the application
 * before it builds the activity. idle and until advance the paused main looper in small steps, so
 * animation and timers move only when a test asks. For a dealt board, path searches depth-first
 * for a route of available pieces from cell 0 to cell 31, and solve then swaps those pieces into
 * place by tapping, as a player would.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import cn.solrelin.game.plumber.pipe.MyImageView6;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameScene6Test {
	/**
	 * The board the level 1 tutorial deals, in cell order, 8 cells a row over 4 rows. The first
	 * test checks it after start and again after Again.
	 */
	private static final int[] TUTORIAL = { 11, 12, 12, 12, 12, 12, 11, 11, 21, 12, 12, 54, 12, 41, 12, 23, 12, 12, 12, 12,
			11, 11, 11, 52, 11, 11, 11, 11, 11, 11, 11, 11 };
	@ClassRule
	public static final TestRule SERVER = new StandInServerRule();
	private PlumberApp app;
	/**
	 * Kept so that tests can pause, resume and destroy the same activity that a points to.
	 */
	private ActivityController<GameActivityScene6> controller;
	private GameActivityScene6 a;

	@Before
	public void setUp() {
		// the water and bubbles loop for ever: frames come only as the test moves the clock
		ShadowChoreographer.setPaused(true);
		// The application holds the current scene and level, and the stars and the pause and help
		// counts that the tests set and assert.
		app = (PlumberApp) RuntimeEnvironment.getApplication();
	}

	// As SceneActivity and MenuActivity do: the scene page sets the scene, a level button the level.
	private void start(int level, boolean clock) {
		app.setiCurScene(6);
		app.setiCurLevel(level);
		// setup runs create, start, resume and the first layout, so the grid's children exist by
		// the time board() reads them.
		controller = Robolectric.buildActivity(GameActivityScene6.class).setup();
		a = controller.get();
		if (!clock) {
			a.onWindowFocusChanged(false); // the real-time clock stands still while the test plays
		}
		// Runs 60 ms of posted work, in three 20 ms steps, so the board is dealt and laid out.
		idle(60);
	}

	private static void idle(long ms) {
		// Moving in 20 ms steps lets each frame callback and delayed message run at its own time
		// rather than all at once. ms is rounded up to a multiple of 20, so idle(10) still moves
		// 20 ms.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times. Each round sleeps 5 ms of real time, for the game clock that
		// start(level, true) leaves running, and moves the looper 40 ms. That is at most 16 s of
		// looper time before the final assertion fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(5);
			idle(40);
		}
		assertTrue(done.getAsBoolean());
	}

	private GridView grid() {
		return (GridView) a.findViewById(R.id.gridview);
	}

	private int stat(int cell) {
		// The child's state, taken as the piece code in that cell. A cell reads 0 while its piece
		// is lifted by a drag.
		return ((MyImageView6) grid().getChildAt(cell)).getiStat();
	}

	private int[] board() {
		int[] b = new int[32];
		for (int i = 0; i < 32; i++) {
			b[i] = stat(i);
		}
		return b;
	}

	private void touch(int action, int cell) {
		View c = grid().getChildAt(cell);
		long t = SystemClock.uptimeMillis();
		// The event is placed at the centre of the cell in grid coordinates and sent straight to
		// the grid. A drag is a DOWN on one cell and a MOVE and an UP on others.
		grid().dispatchTouchEvent(MotionEvent.obtain(t, t, action, c.getLeft() + c.getWidth() / 2f, c.getTop() + c.getHeight() / 2f, 0));
	}

	private void tap(int cell) {
		touch(MotionEvent.ACTION_DOWN, cell);
		touch(MotionEvent.ACTION_UP, cell);
	}

	private DialogResultScene6 result() throws InterruptedException {
		// Waits until the latest dialog is a result dialog that is also showing. Polling is needed
		// because the win or fail arrives only after the looper runs.
		until(() -> ShadowDialog.getLatestDialog() instanceof DialogResultScene6 && ShadowDialog.getLatestDialog().isShowing());
		return (DialogResultScene6) ShadowDialog.getLatestDialog();
	}

	// Piece with the openings a and b (directions -8 up, 8 down, -1 left, 1 right).
	private static int piece(int a, int b) {
		// Each direction has its own bit (up 1, down 2, left 4, right 8), so the OR picks a
		// two-opening piece whatever the order of a and b. For example, up with down gives 3,
		// which is code 11, and up with right gives 9, which is code 21.
		int m = mask(a) | mask(b);
		int[] codes = { 11, 12, 21, 22, 23, 24 };
		int[] masks = { 3, 12, 9, 10, 6, 5 };
		for (int i = 0; i < 6; i++) {
			if (masks[i] == m) {
				return codes[i];
			}
		}
		// No listed piece has both openings. path never asks for this, since it skips d equal to
		// in.
		return 0;
	}

	private static int mask(int d) {
		// Any value other than -8, 8 or -1 counts as right.
		return d == -8 ? 1 : d == 8 ? 2 : d == -1 ? 4 : 8;
	}

	// A path from cell 0 (entered from above) to cell 31 (left downwards) made of pieces on the board.
	private static boolean path(List<Integer> p, int[] left) {
		// p is the route so far, ending at the current cell. in points from c back to the previous
		// cell, or up (-8) for cell 0.
		int c = p.get(p.size() - 1);
		int in = p.size() == 1 ? -8 : p.get(p.size() - 2) - c;
		// Tries down first, then right, left and up. left counts the unused pieces by code: each
		// step takes one, and each backtrack returns it.
		for (int d : new int[] { 8, 1, -1, -8 }) {
			int n = c + d;
			// Cell 31 may leave downward off the board. That move ends the route, so it bypasses
			// the bounds check.
			boolean exit = c == 31 && d == 8;
			// Skips a step that goes off the board, wraps across a row edge (left from column 0,
			// right from column 7), revisits the route, or goes back out of the entry side.
			if (!exit && (n < 0 || n > 31 || (d == -1 && c % 8 == 0) || (d == 1 && c % 8 == 7) || p.contains(n) || d == in)) {
				continue;
			}
			// Cell c needs the piece joining its entry to d. For cell 0 going right that is
			// piece(-8, 1), code 21. If none is left, that direction is dropped.
			int k = piece(in, d);
			if (left[k] == 0) {
				continue;
			}
			left[k]--;
			if (exit) {
				return true;
			}
			p.add(n);
			if (path(p, left)) {
				return true;
			}
			// Undoes the step so that p and left match the route again before the next direction.
			p.remove(p.size() - 1);
			left[k]++;
		}
		return false;
	}

	// Plays the level as a user does: taps the pieces of a path into place one swap at a time.
	private void solve() {
		// left is indexed by the piece code itself and counts each code dealt on the board.
		int[] b = board(), left = new int[60];
		for (int k : b) {
			left[k]++;
		}
		List<Integer> p = new ArrayList<Integer>(Arrays.asList(0));
		// The deal must hold a route. path leaves it in p, from cell 0 to cell 31.
		assertTrue(path(p, left));
		for (int i = 0; i < p.size(); i++) {
			int c = p.get(i);
			// Recomputes the piece path chose for this cell: entered from the previous cell (from
			// above for cell 0), and leaving towards the next (downward past cell 31).
			int need = piece(i == 0 ? -8 : p.get(i - 1) - c, i == p.size() - 1 ? 8 : p.get(i + 1) - c);
			// Scans cells from 0 for a copy of the needed piece that is not on an earlier route
			// cell, then swaps it in with two taps. Taking one from a later route cell is fine,
			// since that cell is filled on its own turn.
			for (int j = 0; stat(c) != need; j++) {
				if (stat(j) == need && !p.subList(0, i).contains(j)) {
					tap(j);
					tap(c);
				}
			}
		}
	}

	@Test
	public void tutorialSwapsByTapThenByDragAndWins() throws Exception {
		start(1, false);
		// The tutorial is dealt in a fixed order, so its board is compared whole. View 2001 is the
		// tutorial overlay.
		assertArrayEquals(TUTORIAL, board());
		assertNotNull(a.findViewById(2001));
		idle(400); // the hand shows
		// A tap on 5, then on 11, swaps them: 5 held 12 and 11 held 54.
		tap(5);
		tap(11);
		assertEquals(54, stat(5));
		assertEquals(12, stat(11));
		idle(100);
		// the cross's lower branch runs off the board: a leak, no win
		assertTrue(a.findViewById(R.id.butRefresh).isEnabled());
		// A drag from 21, over 22, dropped on 23 swaps only 21 and 23, which held 11 and 52.
		touch(MotionEvent.ACTION_DOWN, 21);
		touch(MotionEvent.ACTION_MOVE, 22);
		touch(MotionEvent.ACTION_UP, 23);
		assertEquals(52, stat(21));
		assertEquals(11, stat(23));
		// The finished board removes the overlay and disables refresh.
		assertNull(a.findViewById(2001));
		assertFalse(a.findViewById(R.id.butRefresh).isEnabled());
		DialogResultScene6 d = result();
		// Scores are saved under the key "scene-level".
		assertTrue(a.getSharedPreferences("score", 0).getInt("6-1", 0) > 3500);
		assertEquals(3, app.getPerLevelXingXing(6, 1));
		assertEquals(3, app.getPerSceneXingXing(6));
		assertEquals(1, app.getPerSceneToLevel(6));
		// again: the same tutorial board
		d.findViewById(R.id.btn_dialog_again).performClick();
		assertFalse(d.isShowing());
		idle(100);
		assertArrayEquals(TUTORIAL, board());
		assertNotNull(a.findViewById(2001));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tutorialOverlayDrawsOnASoftwareCanvas() throws Exception {
		start(1, false);
		View root = a.getWindow().getDecorView();
		// Draws the whole window into a bitmap, so the overlay's drawing runs against a real
		// software canvas in native graphics mode.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		a.findViewById(2001).draw(new Canvas(b)); // alone, as a hardware-drawn window records each view
	}

	@Test
	public void levelDealsItsPiecesAndWinsWhenJoined() throws Exception {
		start(2, false);
		assertNull(a.findViewById(2001));
		List<Integer> cells = new ArrayList<Integer>();
		for (int k : board()) {
			cells.add(k);
		}
		// Each code in the level string must take away one matching cell, so the dealt board holds
		// every listed piece.
		for (String k : a.getString(R.string.scene6_level2).split(",")) {
			assertTrue(cells.remove(Integer.valueOf(k)));
		}
		// a drag swaps the piece it carries with the one it is dropped on; dropped off the board, it goes back
		int s30 = stat(30), s31 = stat(31);
		touch(MotionEvent.ACTION_DOWN, 30);
		touch(MotionEvent.ACTION_MOVE, 31);
		// While a drag is in progress, the lifted cell reads 0.
		assertEquals(0, stat(30));
		touch(MotionEvent.ACTION_UP, 31);
		assertEquals(s31, stat(30));
		assertEquals(s30, stat(31));
		touch(MotionEvent.ACTION_DOWN, 30);
		touch(MotionEvent.ACTION_MOVE, 31);
		long t = SystemClock.uptimeMillis();
		// An UP at (-20, -20) falls outside every cell, so the carried piece goes back and the
		// first drag's swap stands.
		grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -20, -20, 0));
		assertEquals(s31, stat(30));
		assertEquals(s30, stat(31));
		solve();
		DialogResultScene6 d = result();
		assertTrue(a.getSharedPreferences("score", 0).getInt("6-2", 0) > 0);
		d.findViewById(R.id.btn_dialog_next).performClick();
		assertFalse(d.isShowing());
		// Next moves the application to level 3 and leaves the grid enabled.
		assertEquals(3, app.iCurLevel);
		assertTrue(grid().isEnabled());
	}

	@Test
	public void leavingDuringTheWinningFlowStillEndsInTheResult() throws Exception {
		start(2, false);
		solve();
		for (int i = 0; i < 5000 && a.iRunnableTemp == 0; i++) { // till the first round of the water
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		}
		// the screen goes away just as the next round is sent (flowRunnable runs first, then this)
		new android.os.Handler(Looper.getMainLooper()).postAtTime(controller::pause, SystemClock.uptimeMillis() + 140);
		// The activity stays paused for the first part of this time. The result must still follow
		// once it resumes.
		idle(2000);
		controller.resume();
		assertNotNull(result().findViewById(R.id.btn_dialog_next));
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-420dpi")
	public void aTouchOnTheGridOutsideTheCellsIsNoTap() throws Exception {
		start(3, false);
		int s0 = stat(0), s1 = stat(1), y = grid().getHeight() - 1;
		android.graphics.Rect r = new android.graphics.Rect();
		for (int i = 0; i < 32; i++) {
			grid().getChildAt(i).getHitRect(r);
			assertFalse(r.contains(10, y)); // at this density the cells leave a strip below them
		}
		long t = SystemClock.uptimeMillis();
		// This DOWN/UP falls in that strip. If it counted as a first tap, tap(0) would pair with
		// it, and cells 0 and 1 would not swap.
		grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		grid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		tap(0);
		tap(1);
		assertEquals(s1, stat(0));
		assertEquals(s0, stat(1));
	}

	@Test
	public void noBubbleOutlivesTheScreen() throws Exception {
		start(3, false);
		idle(200);
		// mHandler is private, so it is read by reflection to inspect its queue.
		java.lang.reflect.Field f = GameActivityScene6.class.getDeclaredField("mHandler");
		f.setAccessible(true);
		android.os.Handler handler = (android.os.Handler) f.get(a);
		assertTrue(handler.hasMessages(8)); // PAOPAO
		controller.pause().stop().destroy();
		// Destroying the activity must leave no bubble message queued.
		assertFalse(handler.hasMessages(8));
	}

	@Test
	public void nextPastLevel5OfTheLockedSceneAsksForThePurchase() throws Exception {
		start(5, false);
		solve();
		DialogResultScene6 d = result();
		d.findViewById(R.id.btn_dialog_next).performClick();
		Dialog pop = ShadowDialog.getLatestDialog();
		// The pop-up's button closes it and opens the PayDialog, while the level stays 5 and the
		// result dialog stays up.
		pop.findViewById(R.id.btn_jihuo).performClick();
		assertFalse(pop.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof cn.solrelin.android.pay.util.PayDialog);
		assertEquals(5, app.iCurLevel);
		assertTrue(d.isShowing());
		// once the scene is bought, next goes on
		app.setOpen();
		d.findViewById(R.id.btn_dialog_next).performClick();
		assertEquals(6, app.iCurLevel);
		assertFalse(d.isShowing());
	}

	@Test
	public void clockRunningOutFails() throws Exception {
		start(3, true);
		// iScore falls with the running clock, as the pause check in the next test shows. Starting
		// it at 30 brings the fail result within until's wait, and a fail offers no Next.
		a.iScore = 30;
		DialogResultScene6 d = result();
		assertNull(d.findViewById(R.id.btn_dialog_next));
		assertFalse(grid().isEnabled());
		d.findViewById(R.id.btn_dialog_home).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void pauseAndHelpItemsAreUsedThenOfferedForSale() throws Exception {
		start(3, true);
		Button pause = (Button) a.findViewById(R.id.btnPause);
		pause.performClick();
		// A pause takes the stored count to 4.
		assertEquals(4, app.getPauseTimes());
		// The button then shows the pause's countdown, which starts at 20.
		until(() -> "20".equals(pause.getText().toString()));
		int score = a.iScore;
		Thread.sleep(300);
		assertEquals(score, a.iScore); // the clock stands while the pause runs
		a.findViewById(R.id.butPlayHelp).performClick();
		assertEquals(4, app.getHelpTimes());
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		// Help opens the page for scene 6, level 3.
		assertTrue(help.getStringExtra("url").endsWith("/6_3.html"));
		// none left: each is offered for sale, and the button waits for the answer
		app.setPauseTimes(0);
		pause.performClick();
		cn.solrelin.android.pay.util.PayDialog buy = (cn.solrelin.android.pay.util.PayDialog) ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		// The button stays unclickable until the offer is answered. No makes it clickable again
		// and leaves the count at 0.
		assertFalse(pause.isClickable());
		buy.btnNo.performClick();
		idle(100);
		assertTrue(pause.isClickable());
		assertEquals(0, app.getPauseTimes());
		app.setHelpTimes(0);
		a.findViewById(R.id.butPlayHelp).performClick();
		// With no help left, a new purchase dialog replaces the web page.
		assertNotSame(buy, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof cn.solrelin.android.pay.util.PayDialog);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pauseDialogAndBack() throws Exception {
		start(3, false);
		a.findViewById(R.id.btn_pause).performClick();
		idle(40);
		Dialog pause = ShadowDialog.getLatestDialog();
		assertTrue(pause instanceof PauseDialog && pause.isShowing());
		pause.findViewById(R.id.btn_continue).performClick();
		idle(40);
		assertFalse(pause.isShowing());
		// leaving the screen pauses the game
		controller.pause();
		idle(40);
		assertTrue(ShadowDialog.getLatestDialog() instanceof PauseDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
		controller.resume();
		// Back asks before leaving the level
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// Negative keeps the level. The second Back's positive button goes to the menu and
		// finishes the activity.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(40);
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(40);
		assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
