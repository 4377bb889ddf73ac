/*
 * Plays GameActivityXmas, scene 4, under Robolectric: a 40-cell board of pieces whose lamps must
 * all be lit from one source. start sets the scene and level on the application and rebuilds the
 * activity until the dealt board is still running. level reads a level's cells from string
 * resources. open and inside give each orientation code's openings and the board's edges, and
 * solve uses them to rotate pieces by backtracking until the activity's own check reports success.
 * Looper stepping and touches come from GameScene3Test's static helpers.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cn.solrelin.game.plumber.GameScene3Test.idle;
import static cn.solrelin.game.plumber.GameScene3Test.sleepAndIdle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import cn.solrelin.game.plumber.pipe.PipeXmas;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServerRule;

/** Scene 4 (GameActivityXmas): lamps lit from the source on an 8x5 board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameXmasTest {
    private PlumberApp app;
    /**
     * Set by start and torn down after each test. It stays null when a test fails before start,
     * hence the null check.
     */
    private ActivityController<GameActivityXmas> controller;
    @Rule
    public final TestRule server = new StandInServerRule(); // the analytics the screens report to

    @Before
    public void setUp() throws Exception {
        app = (PlumberApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** As MenuActivity does; a random board that is already lit wins at once, so another is dealt. */
    private GameActivityXmas start(int level) {
        app.setiCurScene(4);
        app.setiCurLevel(level);
        while (true) {
            controller = Robolectric.buildActivity(GameActivityXmas.class, new Intent(app, GameActivityXmas.class)).setup();
            GameActivityXmas a = controller.get();
            // A failed setup would have started another screen, so none may be pending.
            assertNull("setup failed and left for MainActivity", shadowOf(a).getNextStartedActivity());
            if (a.iState == GameActivityXmas.STATE_RUNNING) return a;
            // The rejected activity is destroyed before the next build, so only one stays alive.
            controller.pause().stop().destroy();
        }
    }

    private static int[] level(Context c, int k) {
        // Finds the string resource "scene4_level" + k by name, so any level number works. An
        // unknown name makes getIdentifier return 0, and getString then throws.
        String s = c.getString(c.getResources().getIdentifier("scene4_level" + k, "string", c.getPackageName()));
        String[] p = s.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }

    /**
     * N is the cell count. Cells are numbered row by row, C to a row.
     */
    private static final int C = GameActivityXmas.ITEM_COL, N = C * GameActivityXmas.ITEM_ROW;
    /**
     * Steps to the up, right, down and left neighbour. Index k + 2 mod 4 is always the opposite
     * side.
     */
    private static final int[] DIRS = {-C, 1, C, -1};

    /** The openings of an orientation code, in DIRS order (up, right, down, left). */
    private static boolean[] open(int ori) {
        switch (ori) {
            case 11: return new boolean[] {true, false, true, false};
            case 12: return new boolean[] {false, true, false, true};
            case 21: return new boolean[] {true, true, false, false};
            case 22: return new boolean[] {false, true, true, false};
            case 23: return new boolean[] {false, false, true, true};
            case 24: return new boolean[] {true, false, false, true};
            case 31: return new boolean[] {true, false, true, true};
            case 32: return new boolean[] {true, true, false, true};
            case 33: return new boolean[] {true, true, true, false};
            case 34: return new boolean[] {false, true, true, true};
            case 41: return new boolean[] {true, true, true, true};
            case 51: return new boolean[] {false, false, false, true};
            case 52: return new boolean[] {true, false, false, false};
            case 53: return new boolean[] {false, true, false, false};
            case 54: return new boolean[] {false, false, true, false};
            // Any other code, including 0 for an empty cell, has no openings. For example, 21
            // opens up and right.
            default: return new boolean[4];
        }
    }

    private static boolean inside(int i, int d) {
        int n = i + d;
        // True when a step d from i stays on the board: within 0..N-1 and not wrapping across a
        // row edge, such as right from column C - 1.
        return n >= 0 && n < N && !(d == 1 && i % C == C - 1) && !(d == -1 && i % C == 0);
    }

    /** Turns the pieces (through rotate) over the leak-free boards until the game's check wins. */
    private static boolean solve(GameActivityXmas a, int i) {
        PipeXmas[] p = a.arrPipes;
        if (i == N) {
            // Once every cell is set, the activity's own check decides, and its state is read
            // back.
            a.check();
            return a.iState == GameActivityXmas.STATE_SUCCESS;
        }
        // Cells with orientation 0 hold nothing to turn.
        if (p[i].iOri == 0) return solve(a, i + 1);
        for (int turn = 0; turn < 4; turn++) {
            boolean ok = true;
            boolean[] o = open(p[i].iOri);
            // Each side must agree with what is known. Off the board it must be closed. Towards an
            // earlier, fixed cell it must match that cell's opposite side. Towards a later cell,
            // an opening needs a piece there. For example, code 12 in column 0 fails, because its
            // left side is open.
            for (int k = 0; k < 4 && ok; k++) {
                int n = i + DIRS[k];
                if (!inside(i, DIRS[k])) ok = !o[k];
                else if (n < i) ok = o[k] == open(p[n].iOri)[(k + 2) % 4];
                else if (o[k]) ok = p[n].iOri != 0;
            }
            if (ok && solve(a, i + 1)) return true;
            // Turns the piece and tries the next orientation. After four failures this cell gives
            // up, and the caller turns its own piece.
            p[i].rotate();
        }
        return false;
    }

    private void touch(GameActivityXmas a, int cell) {
        // Passes the pipe layout, the cell's point from getPointWithIndex, and the screen density
        // to GameScene3Test.touch.
        GameScene3Test.touch(a.rlPipe, a.getPointWithIndex(cell), a.dm.density);
    }

    private boolean lit(PipeXmas lamp) {
        // A lamp counts as lit while its prop image's animation is running.
        return ((AnimationDrawable) lamp.ivProp.getDrawable()).isRunning();
    }

    /** Level 1 by its solution: lamp 28 down, lamp 34 right, straight 35 across, source 36 up-left. */
    private void solveLevel1(GameActivityXmas a, int lamp28) {
        a.arrPipes[28].iOri = lamp28;
        a.arrPipes[34].iOri = 53;
        a.arrPipes[35].iOri = 12;
        a.arrPipes[36].iOri = 24;
        // Setting iOri directly does not evaluate the board; check does.
        a.check();
    }

    @Test
    public void levelLoadsItsBoardAndATapTurnsAPiece() {
        GameActivityXmas a = start(1);
        int[] cells = level(a, 1);
        assertEquals(40, cells.length);
        for (int i = 0; i < N; i++) {
            // Each cell's type comes from the level string, and only empty cells (type 0) have no
            // root view.
            assertEquals(cells[i], a.arrPipes[i].iType);
            assertEquals(cells[i] == 0, a.arrPipes[i].ivRoot == null);
        }
        assertEquals(GameActivityXmas.STATE_RUNNING, a.iState);
        a.arrPipes[28].iOri = 51; // lamp 28 faces away, so the taps below never win the level
        a.arrPipes[35].iOri = 11;
        // A tap turns the straight piece from 11 to 12 and back.
        touch(a, 35);
        assertEquals(12, a.arrPipes[35].iOri);
        touch(a, 35);
        assertEquals(11, a.arrPipes[35].iOri);
    }

    @Test
    public void everyLevelIsWonWhenItsPiecesAreTurnedRight() {
        GameActivityXmas a = start(1);
        // One activity walks all 64 levels, and refresh redeals the board for the level now set.
        for (int k = 1; k <= 64; k++) {
            app.setiCurLevel(k);
            a.findViewById(R.id.butRefresh).performClick();
            int[] cells = level(a, k);
            int src = -1, near = 0;
            // Finds the source (type 6) and counts its neighbours that hold a piece.
            for (int i = 0; i < N; i++) if (cells[i] == 6) src = i;
            for (int d : DIRS) if (inside(src, d) && cells[src + d] != 0) near++;
            // the source's shape comes from its neighbours: 1 -> one opening, 2 corner, 3 tee, 4 cross
            assertEquals("level " + k, near == 1 ? 5 : near, a.arrPipes[src].iOri / 10);
            // A level the deal has already won is accepted as it is; any other must be solvable by
            // turning pieces.
            assertTrue("level " + k, a.iState == GameActivityXmas.STATE_SUCCESS || solve(a, 0));
        }
    }

    @Test
    public void lampsLightOnlyThroughMatchingOpeningsAndAllMustBeLinked() {
        GameActivityXmas a = start(1);
        solveLevel1(a, 51); // lamp 28 faces left: its opening does not meet the source
        assertEquals(GameActivityXmas.STATE_RUNNING, a.iState);
        assertTrue(lit(a.arrPipes[34]));
        assertFalse(lit(a.arrPipes[28]));
        a.arrPipes[35].iOri = 11; // the straight no longer joins lamp 34 either
        a.check();
        assertFalse(lit(a.arrPipes[34]));
        assertEquals(GameActivityXmas.STATE_RUNNING, a.iState);
    }

    @Test
    public void winningSavesTheTimeAndOffersNextAgainHome() {
        GameActivityXmas a = start(1);
        solveLevel1(a, 54);
        assertTrue(lit(a.arrPipes[28]) && lit(a.arrPipes[34]));
        assertEquals(GameActivityXmas.STATE_SUCCESS, a.iState);
        // Lets the work posted after the win run before the score and dialog are read.
        idle(100);
        int score = a.getSharedPreferences("score", 0).getInt("4-1", 0);
        // The saved score for "4-1" lies above 3500 and at most 5000, and gives three stars.
        assertTrue(score > 3500 && score <= 5000);
        assertEquals(3, app.getPerLevelXingXing(4, 1));
        assertEquals(1, app.getPerSceneToLevel(4));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Again keeps level 1 and puts the game back to running.
        d.findViewById(R.id.btn_dialog_again).performClick();
        assertEquals(1, app.iCurLevel);
        assertEquals(GameActivityXmas.STATE_RUNNING, a.iState);

        solveLevel1(a, 54);
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        assertEquals(2, app.iCurLevel);
        // Next loads level 2's cells.
        assertEquals(level(a, 2)[21], a.arrPipes[21].iType);

        // Forced to running, so the success solve returns must come from this board's check.
        a.iState = GameActivityXmas.STATE_RUNNING;
        assertTrue(solve(a, 0));
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_home).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void nextPastLevel5AsksForThePurchaseAndTheLastLevelReturnsToScenes() {
        GameActivityXmas a = start(5);
        assertTrue(solve(a, 0));
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        // Next stays on level 5 and opens a pop-up with the buy button. That button closes the
        // pop-up and opens a different dialog.
        assertEquals(5, app.iCurLevel);
        Dialog pop = ShadowDialog.getLatestDialog();
        assertNotNull(pop.findViewById(R.id.btn_jihuo));
        pop.findViewById(R.id.btn_jihuo).performClick();
        assertFalse(pop.isShowing());
        assertNotSame(pop, ShadowDialog.getLatestDialog());

        // From level 64, Next goes back to the scene list.
        app.setiCurLevel(64);
        a.findViewById(R.id.butRefresh).performClick();
        assertTrue(solve(a, 0));
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        assertEquals(SceneActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theClockRunningOutFails() {
        GameActivityXmas a = start(1);
        // With no time left, the test waits up to 250 rounds of real time and looper for the game
        // to end.
        a.iTime = 0;
        for (int i = 0; i < 250 && a.iState != GameActivityXmas.STATE_OVER; i++) sleepAndIdle();
        assertEquals(GameActivityXmas.STATE_OVER, a.iState);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNull(d.findViewById(R.id.btn_dialog_next));
        // A fail saves no score.
        assertEquals(0, a.getSharedPreferences("score", 0).getInt("4-1", 0));
    }

    @Test
    public void refreshRestartsTheLevel() {
        GameActivityXmas a = start(3);
        PipeXmas old = a.arrPipes[13];
        a.iTime = 100;
        a.findViewById(R.id.butRefresh).performClick();
        // Refresh deals new piece objects and puts iTime back to within 20 of 5010.
        assertNotSame(old, a.arrPipes[13]);
        assertEquals(5010, a.iTime, 20);
        assertEquals(GameActivityXmas.STATE_RUNNING, a.iState);
    }

    @Test
    public void pauseAndHelpItemsCountDownAndAreBoughtAtZero() {
        GameActivityXmas a = start(2);
        a.findViewById(R.id.btnPause).performClick();
        assertEquals(4, app.getPauseTimes());
        android.widget.Button btnPause = a.findViewById(R.id.btnPause);
        // Waits until the pause button shows its countdown.
        for (int i = 0; i < 250 && btnPause.getText().length() == 0; i++) sleepAndIdle();
        assertEquals("20", btnPause.getText().toString());

        a.findViewById(R.id.butPlayHelp).performClick();
        assertEquals(4, app.getHelpTimes());
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // Help opens the page ending in "3_2.html", titled with the app name.
        assertTrue(help.getStringExtra("url").endsWith("3_2.html"));
        assertEquals(a.getString(R.string.app_name), help.getStringExtra("title"));

        // With no help left, no page opens, the button turns unclickable and a new dialog appears.
        app.setHelpTimes(0);
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.butPlayHelp).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.findViewById(R.id.butPlayHelp).isClickable());
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // what PayDialog sends when the purchase succeeds
        a.mHandler.obtainMessage(100001, 16002, 0).sendToTarget();
        // BTN_ENABLE makes the help button clickable again, and the purchase message leaves five
        // help items.
        a.mHandler.sendEmptyMessage(GameActivityXmas.BTN_ENABLE);
        idle(10);
        assertEquals(5, app.getHelpTimes());
        assertTrue(a.findViewById(R.id.butPlayHelp).isClickable());
    }

    @Test
    public void pauseButtonAndBackKeyOpenTheirDialogs() {
        GameActivityXmas a = start(1);
        a.findViewById(R.id.btn_pause).performClick();
        idle(10);
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseDialog && pause.isShowing());
        pause.findViewById(R.id.btn_continue).performClick();
        idle(10);
        assertFalse(pause.isShowing());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pausing while the exit dialog is up opens no pause dialog over it.
        controller.pause(); // the exit dialog keeps the pause dialog away
        idle(10);
        assertSame(exit, ShadowDialog.getLatestDialog());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // Confirming the exit leaves app.tag at 0 and opens the menu.
        assertEquals(0, app.tag);
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        controller.resume();
    }
}
