/*
 * Tests GameActivityScene3 on a 10 by 4 board of Pipe objects, with inlets in column 0, trees in
 * column 9 and turnable pipes between. The tests set pipe types and props straight in arrPipes,
 * then call check or touch a cell and read iState, the fruit counter and the dialogs. Flow, refill
 * and item effects run on the main looper and are moved on with idle, while the game clock runs on
 * a Timer thread and needs real sleep as well. start deals boards until one is waiting for play,
 * and tearDown ends whichever controller is current.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ProgressBar;

import cn.solrelin.game.plumber.pipe.Pipe;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServerRule;

/** Scene 3 (GameActivityScene3): water from the inlets to the fruit trees on a random 10x4 board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameScene3Test {
    private PlumberApp app;
    /**
     * Always the latest screen built; start reassigns it, so tearDown ends only that one.
     */
    private ActivityController<GameActivityScene3> controller;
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

    /** As MenuActivity does; a random board that already links starts flowing, so another is dealt. */
    private GameActivityScene3 start(int level) {
        // Scene and level are set before the build because the screen reads them at setup.
        app.setiCurScene(3);
        app.setiCurLevel(level);
        while (true) {
            controller = Robolectric.buildActivity(GameActivityScene3.class, new Intent(app, GameActivityScene3.class)).setup();
            GameActivityScene3 a = controller.get();
            // A failed setup starts another activity, which would make every later check
            // meaningless.
            assertNull("setup failed and left for MainActivity", shadowOf(a).getNextStartedActivity());
            if (a.iState == GameActivityScene3.STATE_RUNNING) return a;
            // A board that is not RUNNING is discarded and a new one dealt.
            controller.pause().stop().destroy();
        }
    }

    /** Every inner pipe upright: no inlet (open to the right) meets an opening. */
    private static void block(GameActivityScene3 a) {
        // Cell = row * 10 + column; columns 0 and 9 keep their inlet and tree pipes.
        for (int i = 0; i < 40; i++) if (i % 10 != 0 && i % 10 != 9) a.arrPipes[i].iType = 11;
    }

    private static void setRow(GameActivityScene3 a, int row, int type) {
        // Columns 1 to 8 only; for row 2 that is cells 21 to 28.
        for (int c = 1; c <= 8; c++) a.arrPipes[row * 10 + c].iType = type;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** The game clock is a java.util.Timer thread: let it tick, then run what it posted. */
    static void sleepAndIdle() {
        try {
            // A real 20 ms lets the Timer thread tick before idle runs what it posted.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        idle(20);
    }

    private void touch(GameActivityScene3 a, int cell) {
        // getPointWithIndex gives the cell's top-left corner in pixels.
        touch(a.rlPipe, a.getPointWithIndex(cell), a.dm.density);
    }

    /** A finger goes down on the middle of the 50 dp cell at p. */
    static void touch(android.view.View board, Point p, float density) {
        // Half of a 50 dp cell; at mdpi density 1 that is 25 px.
        int half = (int) (25 * density);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + half, p.y + half, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The last fruit wanted comes from a fertilised flow along row 0. */
    private void win(GameActivityScene3 a) {
        block(a);
        // One fruit short of the target, so a single fruitful flow wins.
        a.iCurFruitCount = a.iMaxFruitCount - 1;
        setRow(a, 0, 12);
        for (int c = 1; c <= 8; c++) a.arrPipes[c].iPropType = 0; // no random sun on the path
        // The fertiliser at cell 3 makes this one flow yield the last fruit.
        a.arrPipes[3].iPropType = Pipe.PROP_TYPE_FEILIAO;
        a.check();
        // Two seconds of looper time let the flow finish and the win be judged.
        idle(2000);
        assertEquals(GameActivityScene3.STATE_SUCCESS, a.iState);
    }

    @Test
    public void aLevelDealsItsBoardTargetAndTime() {
        GameActivityScene3 a = start(1);
        assertEquals(40, a.rlPipe.getChildCount());
        for (int i = 0; i < 40; i++) {
            Pipe p = a.arrPipes[i];
            // Column 0 holds left pipes and column 9 right pipes: cell 10 is left, cell 19 right.
            int kind = i % 10 == 0 ? Pipe.PIPE_TYPE_LEFT : i % 10 == 9 ? Pipe.PIPE_TYPE_RIGHT : Pipe.PIPE_TYPE_CENTER;
            assertEquals(kind, p.iPipeType);
            if (kind == Pipe.PIPE_TYPE_CENTER) {
                assertTrue(Arrays.asList(11, 12, 21, 22, 23, 24, 31, 32, 33, 34, 41).contains(p.iType));
            } else {
                // The end pipes are always the horizontal 12, open toward the board.
                assertEquals(12, p.iType);
            }
            // Every tree carries a prop from 1 to 3.
            if (kind == Pipe.PIPE_TYPE_RIGHT) assertTrue(p.iPropType >= 1 && p.iPropType <= 3);
        }
        // Level 1 asks for 5 fruits in a bar of 6000; level 7 asks for 11 in 12000.
        assertEquals("0/5", a.tvFruitCount.getText().toString());
        assertEquals(6000, ((ProgressBar) a.findViewById(R.id.pb_time)).getMax());
        controller.pause().stop().destroy();
        a = start(7);
        assertEquals("0/11", a.tvFruitCount.getText().toString());
        assertEquals(12000, ((ProgressBar) a.findViewById(R.id.pb_time)).getMax());
    }

    @Test
    public void aTapTurnsAPipe() {
        GameActivityScene3 a = start(1);
        block(a);
        // Touches step 24 to 21 to 22, so the cycle wraps after 24.
        a.arrPipes[12].iType = 24;
        touch(a, 12);
        assertEquals(21, a.arrPipes[12].iType);
        touch(a, 12);
        assertEquals(22, a.arrPipes[12].iType);
        touch(a, 10); // the inlets do not turn
        assertEquals(12, a.arrPipes[10].iType);
    }

    @Test
    public void waterFlowsOnlyAlongMatchingOpeningsFromAnInletToATree() {
        GameActivityScene3 a = start(1);
        block(a);
        // Row 1 runs straight from inlet 10 to tree 19 but for cell 15.
        setRow(a, 1, 12);
        a.arrPipes[15].iType = 11; // a gap
        a.check();
        assertEquals(GameActivityScene3.STATE_RUNNING, a.iState);
        // inlet 10 -> 11 -> down at 12 -> 22 -> right along row 2 up to the tree at 29
        a.arrPipes[12].iType = 23;
        a.arrPipes[22].iType = 21;
        // setRow also overwrites cell 22, so its 21 is set again below.
        setRow(a, 2, 12);
        // The upright at 21 keeps inlet 20 out; row 2 is reached only from 12 through 22.
        a.arrPipes[21].iType = 11;
        a.arrPipes[22].iType = 21;
        touch(a, 12); // 23 -> 24: open up and left, no way on
        assertEquals(GameActivityScene3.STATE_RUNNING, a.iState);
        a.arrPipes[12].iType = 23;
        // The touch turned 12 away; it is set back and judged again.
        a.check();
        assertEquals(GameActivityScene3.STATE_RUNNING_FLOW, a.iState);
        boolean reached = false;
        // Each arrConnPipes entry starts with a cell index; 29 is the tree at the end of row 2.
        for (int[] e : a.arrConnPipes) reached |= e[0] == 29;
        assertTrue(reached);
    }

    @Test
    public void flowingWaterGrowsTheTreeThenTheBoardRefills() {
        GameActivityScene3 a = start(1);
        block(a);
        setRow(a, 0, 12);
        for (int c = 1; c <= 8; c++) a.arrPipes[c].iPropType = 0; // no sun or fertilizer that ripens at once
        Pipe tree = a.arrPipes[9];
        // The first ten pipes as they were, to tell kept objects from new ones.
        Pipe[] before = Arrays.copyOf(a.arrPipes, 10);
        a.check();
        assertEquals(GameActivityScene3.STATE_RUNNING_FLOW, a.iState);
        // Five seconds of looper time take the flow through the tree and the refill.
        idle(5000);
        assertEquals(1, tree.iPropLevel); // the first flow only shakes the tree
        assertEquals(0, a.iCurFruitCount);
        assertSame(before[0], a.arrPipes[0]);
        assertSame(tree, a.arrPipes[9]);
        // the flowed pipes dropped away and new ones fell in; the clock runs again
        for (int c = 1; c <= 8; c++) {
            assertTrue(before[c].isFlowed);
            assertNotSame(before[c], a.arrPipes[c]);
            assertFalse(a.arrPipes[c].isFlowed);
        }
        // The new pipes are dealt at random and may join again, so either running state is
        // accepted.
        assertTrue(a.iState == GameActivityScene3.STATE_RUNNING || a.iState == GameActivityScene3.STATE_RUNNING_FLOW);
    }

    /** Row 0 joined, with no prop on its pipes, and the water set going; frames only as the clock moves. */
    private static void flowRow0(GameActivityScene3 a) {
        // With the choreographer paused, frames come only as the looper clock moves.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        block(a);
        setRow(a, 0, 12);
        for (int c = 1; c <= 8; c++) a.arrPipes[c].iPropType = 0;
        a.check();
        // 300 ms sets the water moving without reaching the end of the row.
        idle(300);
    }

    @Test
    public void theWaterWaitsWhileTheScreenIsAwayThenFlowsOnce() {
        GameActivityScene3 a = start(1);
        flowRow0(a);
        // Cell 8, the last inner pipe of row 0, is the one the water reaches last.
        Pipe last = a.arrPipes[8];
        controller.pause();
        // While paused, three seconds pass with no flow reaching cell 8.
        idle(3000);
        assertFalse(last.isFlowed);
        controller.resume();
        idle(5000);
        assertEquals(1, a.arrPipes[9].iPropLevel); // one flow shook the tree, not two
    }

    @Test
    public void restartFromThePauseDialogStopsTheFlow() {
        GameActivityScene3 a = start(1);
        flowRow0(a);
        a.findViewById(R.id.btn_pause).performClick();
        idle(10);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gamerestart).performClick();
        // Runs tasks one at a time only while the restart message is queued, so what the new board
        // queues later is not run.
        while (a.mHandler.hasMessages(200003)) { // TAG_BTN_RESTART, before any water of the new board
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // After the restart no step of the old flow is still scheduled.
        assertFalse(a.mHandler.hasCallbacks(a.flowRunnable));
    }

    @Test
    public void reachingTheTargetWinsAndOffersNextAgainHome() {
        GameActivityScene3 a = start(1);
        win(a);
        assertEquals(a.iMaxFruitCount, a.iCurFruitCount);
        // Scene 3 stores its score under "scene-level", here "3-1".
        assertTrue(a.getSharedPreferences("score", 0).getInt("3-1", 0) > 0);
        assertEquals(1, app.getPerSceneToLevel(3));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_dialog_again).performClick();
        // Again keeps level 1 and resets the counter to 0 of 5.
        assertEquals(1, app.iCurLevel);
        assertEquals("0/5", a.tvFruitCount.getText().toString());

        win(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        // Next goes to level 2, whose target is 6.
        assertEquals(2, app.iCurLevel);
        assertEquals("0/6", a.tvFruitCount.getText().toString());

        win(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_home).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextPastLevel5OfALockedSceneAsksForThePurchase() {
        // Level 5 of scene 3, where next asks for a purchase first.
        GameActivityScene3 a = start(5);
        win(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        // The level stays 5 while the popup is up.
        assertEquals(5, app.iCurLevel);
        Dialog pop = ShadowDialog.getLatestDialog();
        assertNotNull(pop.findViewById(R.id.btn_jihuo));
        pop.findViewById(R.id.btn_jihuo).performClick();
        assertFalse(pop.isShowing());
        // btn_jihuo closes the popup and another dialog takes its place.
        assertNotSame(pop, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theClockRunningOutFails() {
        GameActivityScene3 a = start(1);
        block(a);
        // With the time at zero, the next clock tick ends the game; 250 rounds of about 40 ms
        // bound the wait.
        a.iTime = 0;
        for (int i = 0; i < 250 && a.iState != GameActivityScene3.STATE_OVER; i++) sleepAndIdle();
        assertEquals(GameActivityScene3.STATE_OVER, a.iState);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // A failure offers no next button.
        assertNull(d.findViewById(R.id.btn_dialog_next));
    }

    @Test
    public void refreshPauseAndFruitItemsCountDownAndAreBoughtAtZero() {
        GameActivityScene3 a = start(1);
        block(a);
        Pipe inlet = a.arrPipes[20], tree = a.arrPipes[29], inner = a.arrPipes[25];
        a.findViewById(R.id.butRefresh).performClick();
        // One refresh leaves 4 uses.
        assertEquals(4, app.getFreshTimes());
        assertSame(inlet, a.arrPipes[20]);
        assertSame(tree, a.arrPipes[29]);
        // Refresh deals new inner pipes only; row 2's inlet and tree are the same objects.
        assertNotSame(inner, a.arrPipes[25]);

        block(a);
        a.findViewById(R.id.btnPause).performClick();
        assertEquals(4, app.getPauseTimes());
        Button btnPause = a.findViewById(R.id.btnPause);
        for (int i = 0; i < 250 && btnPause.getText().length() == 0; i++) sleepAndIdle();
        // The pause item shows its 20 seconds first.
        assertEquals("20", btnPause.getText().toString());

        a.findViewById(R.id.btnFruit).performClick();
        assertEquals(4, app.getFruitTimes());
        // A little over a second lets the fruit item add one fruit: 1 of 5.
        idle(1100);
        assertEquals("1/5", a.tvFruitCount.getText().toString());

        app.setFreshTimes(0);
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.butRefresh).performClick();
        // With no refreshes left, the button is disabled and a new dialog opens.
        assertFalse(a.findViewById(R.id.butRefresh).isClickable());
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // what PayDialog sends when the purchase succeeds
        a.mHandler.obtainMessage(100001, 16003, 0).sendToTarget();
        // The button is enabled again only by this message; the purchase leaves 5 refreshes.
        a.mHandler.sendEmptyMessage(GameActivityScene3.BTN_ENABLE);
        idle(10);
        assertEquals(5, app.getFreshTimes());
        assertTrue(a.findViewById(R.id.butRefresh).isClickable());
    }

    @Test
    public void pauseButtonAndBackKeyOpenTheirDialogs() {
        GameActivityScene3 a = start(1);
        block(a);
        a.findViewById(R.id.btn_pause).performClick();
        idle(10);
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseDialog && pause.isShowing());
        pause.findViewById(R.id.btn_continue).performClick();
        idle(10);
        assertFalse(pause.isShowing());

        // Back reaches the screen through dispatchKeyEvent and opens an exit AlertDialog.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        controller.pause(); // the exit dialog keeps the pause dialog away
        idle(10);
        assertSame(exit, ShadowDialog.getLatestDialog());
        // Yes sets app.tag to 0 and starts MenuActivity.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, app.tag);
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The controller is resumed again before tearDown pauses, stops and destroys it.
        controller.resume();
    }
}
