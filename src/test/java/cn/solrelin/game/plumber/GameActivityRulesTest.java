/*
 * Tests the rules GameActivity plays by, without playing a real level. setBoard writes an int[32]
 * of piece codes into the private levelImages field by reflection, check judges it, and wins reads
 * a win from butRefresh being disabled. Other tests cover the tap rotation cycle, the star bands
 * at a win, the mirrored flow frames of a tee and how a level string sets the cells.
 */
package cn.solrelin.game.plumber;

import static cn.solrelin.game.plumber.GameBoard.*;
import static org.junit.Assert.*;


import android.app.Dialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameActivityRulesTest {

    /** Down column 0, along row 3, out below cell 31. */
    private static int[] joined() {
        // 32 cells in 8 columns and 4 rows: cell = row * 8 + column, so column 0 is cells 0, 8,
        // 16, 24.
        int[] b = new int[32];
        b[0] = b[8] = b[16] = 11;
        // Code 21 opens up and right, turning the water from column 0 into row 3.
        b[24] = 21;
        Arrays.fill(b, 25, 31, 12);
        // Code 23 opens left and down, leading out below cell 31.
        b[31] = 23;
        return b;
    }

    private static void setBoard(GameActivity a, int[] board) throws Exception {
        // levelImages is private, so it is set by reflection; the board on screen is not redrawn.
        Field f = GameActivity.class.getDeclaredField("levelImages");
        f.setAccessible(true);
        f.set(a, board);
    }

    private static boolean wins(GameActivity a, int[] board) throws Exception {
        setBoard(a, board);
        a.check();
        boolean won = !a.findViewById(R.id.butRefresh).isEnabled();
        // A win disables the refresh button, so it is enabled again for the next board to be
        // judged alone.
        a.findViewById(R.id.butRefresh).setEnabled(true);
        return won;
    }

    @Test
    public void onlyAJoinedPathWithNoOpenEndWins() throws Exception {
        ActivityController<GameActivity> c = start(1, 2);
        GameActivity a = c.get();
        c.pause();
        assertTrue(wins(a, joined()));

        int[] leak = joined();
        leak[16] = 33; // a tee whose right arm meets nothing
        assertFalse(wins(a, leak));
        leak[17] = 51; // an end cap closes that arm
        assertTrue(wins(a, leak));
        leak[17] = 53; // a cap turned away does not
        assertFalse(wins(a, leak));

        int[] offGrid = joined();
        offGrid[27] = 34; // an arm down off the board
        assertFalse(wins(a, offGrid));

        int[] deadEnd = joined();
        deadEnd[31] = 51; // the path stops short of the outlet
        assertFalse(wins(a, deadEnd));

        int[] noInlet = joined();
        // Code 22 opens down and right but not up, so nothing takes the water in above cell 0.
        noInlet[0] = 22;
        assertFalse(wins(a, noInlet));

        // Along row 0 to the right edge, which must not lead on to cell 8 of the next row.
        int[] wrap = new int[32];
        wrap[0] = 21;
        Arrays.fill(wrap, 1, 8, 12);
        // Code 23 at cell 8 opens left; only counting 7 + 1 would join it to cell 7 at the end of
        // row 0.
        wrap[8] = 23;
        wrap[16] = 11;
        wrap[24] = 21;
        Arrays.fill(wrap, 25, 31, 12);
        wrap[31] = 23;
        assertFalse(wins(a, wrap));
        c.stop().destroy();
    }

    @Test
    public void aTapTurnsEachKindThroughItsCycle() throws Exception {
        ActivityController<GameActivity> c = start(1, 2);
        GameActivity a = c.get();
        // Cells 1 to 5 hold one piece of each kind in its first position.
        int[] board = new int[32];
        board[1] = 11;
        board[2] = 21;
        board[3] = 31;
        board[4] = 41;
        board[5] = 51;
        setBoard(a, board);
        // Expected codes after each of four taps: kind 1 swaps 11 and 12, kinds 2, 3 and 5 step
        // through four codes back to the first, and the cross 41 never changes.
        int[][] cycles = {{12, 11, 12, 11}, {22, 23, 24, 21}, {32, 33, 34, 31}, {41, 41, 41, 41}, {52, 53, 54, 51}};
        for (int cell = 1; cell <= 5; cell++) {
            int[] seen = new int[4];
            for (int i = 0; i < 4; i++) {
                tap(a, cell);
                seen[i] = code(a, cell);
            }
            assertArrayEquals(cycles[cell - 1], seen);
        }
        c.pause().stop().destroy();
    }

    @Test
    public void theScoreAtTheWinGivesTheStars() throws Exception {
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        ActivityController<GameActivity> c = start(1, 1);
        GameActivity a = c.get();
        // Each pair is a score at the win and the stars it must give; the last, 10 after a 3500
        // win, shows the stars follow the latest win.
        int[][] bands = {{1749, 1}, {1750, 2}, {3499, 2}, {3500, 3}, {10, 1}};
        for (int[] band : bands) {
            Dialog before = ShadowDialog.getLatestDialog();
            a.findViewById(R.id.btnPause).performClick(); // the pause item holds the clock
            a.iScore = band[0];
            // These three taps join the tutorial path, as in GameActivityPlayTest.
            tap(a, 5);
            tap(a, 11);
            tap(a, 21);
            // Waits for a dialog other than the one shown before this round.
            until(a, () -> ShadowDialog.getLatestDialog() != before);
            assertEquals(band[1], app.getPerLevelXingXing(1, 1));
            assertEquals(band[1], app.getPerSceneXingXing(1));
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_again).performClick();
            // Again rebuilds the grid; the next round waits for all 32 cells.
            until(a, () -> grid(a).getChildCount() == 32);
        }
        assertEquals(3500, a.getSharedPreferences("score", 0).getInt("1", 0)); // the best score stays
        c.pause().stop().destroy();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aTeeFlowedFromBelowShowsItsFramesMirrored() {
        ActivityController<GameActivity> c = start(1, 2);
        GameActivity a = c.get();
        new MyImageView(a, 31).flow(8); // tee 31 has only a mirror, no turn, for this side
        android.graphics.Bitmap plain = android.graphics.BitmapFactory.decodeResource(a.getResources(), R.drawable.a03121);
        // flow fills a.arrData; the frame stored under a03181 must differ, pixel for pixel, from
        // the plain a03121 resource.
        assertFalse(a.arrData.get("a03181").sameAs(plain));
        c.pause().stop().destroy();
    }

    @Test
    public void aLevelStringSetsEveryCellFromTheFirstDigit() {
        ActivityController<GameActivity> c = start(2, 9);
        GameActivity a = c.get();
        // One digit per cell, 32 in all.
        String digits = a.getString(R.string.scene2_level9);
        assertEquals(32, digits.length());
        for (int i = 0; i < 32; i++) {
            int kind = code(a, i) / 10;
            int digit = digits.charAt(i) - '0';
            // A nonzero digit fixes the cell's kind, its code divided by 10; a 0 leaves any kind
            // from 1 to 5.
            assertTrue(digit == 0 ? kind >= 1 && kind <= 5 : kind == digit);
        }
        c.pause().stop().destroy();
    }
}
