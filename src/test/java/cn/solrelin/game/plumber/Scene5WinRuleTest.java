package cn.solrelin.game.plumber;

import static org.junit.Assert.*;

import cn.solrelin.game.plumber.pipe.ItemImgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The win check, over the board a level string lays out, with pipes put on the free cells. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Scene5WinRuleTest {
    @org.junit.ClassRule
    public static final org.junit.rules.TestRule SERVER = new standin.StandInServerRule();


    @SuppressWarnings("unchecked")
    private static List<ItemImgView> list(GameActivityScene5 a, String name) throws Exception {
        Field f = GameActivityScene5.class.getDeclaredField(name);
        f.setAccessible(true);
        return (List<ItemImgView>) f.get(a);
    }

    /** Puts cell/type pairs on the board, walks it as a drop does, then takes them off again. */
    private static boolean wins(GameActivityScene5 a, int... cellType) throws Exception {
        List<ItemImgView> board = list(a, "arrUseImg");
        List<ItemImgView> flow = list(a, "arrFlowWater");
        List<ItemImgView> added = new ArrayList<ItemImgView>();
        for (int i = 0; i < cellType.length; i += 2) {
            ItemImgView p = new ItemImgView(a);
            p.setid(cellType[i]);
            p.setType(cellType[i + 1]);
            added.add(p);
        }
        board.addAll(added);
        flow.clear();
        for (ItemImgView p : board) {
            p.setbCheck(false);
            if (p.getid() == -2 || p.getid() == -1) {
                flow.add(p);
            }
        }
        Method check = GameActivityScene5.class.getDeclaredMethod("check");
        check.setAccessible(true);
        boolean won = (Boolean) check.invoke(a);
        board.removeAll(added);
        return won;
    }

    @Test
    public void inletTileMustOpenToTheInletAndBranchesMustBeClosed() throws Exception {
        GameActivityScene5 a = Scene5Play.start(9).get(); // "1-2,7-502,502": inlet row 1
        int[] rest = {0, 506, 1, 502, 3, 502, 4, 502, 5, 502, 6, 502};
        assertTrue(wins(a, join(rest, 8, 504)));
        assertFalse(wins(a, join(rest, 8, 505))); // no opening on the left
        assertFalse(wins(a, join(rest, 8, 507))); // its branch down leaks
        assertTrue(wins(a, join(rest, 8, 507, 16, 512))); // a cap closes it
        assertFalse(wins(a, join(rest, 8, 507, 16, 513))); // a cap facing away does not
    }

    @Test
    public void waterMustLeaveThroughTheOutletBesideCellSeven() throws Exception {
        GameActivityScene5 a = Scene5Play.start(4).get(); // "1-1,4,11-502,502,11"
        int[] start = {8, 504, 0, 506, 2, 502, 3, 502, 5, 502};
        assertTrue(wins(a, join(start, 6, 502, 7, 502)));
        assertFalse(wins(a, join(start, 6, 502))); // cell 7 empty
        assertFalse(wins(a, join(start, 6, 502, 7, 506))); // no opening toward cell 6
        assertTrue(wins(a, join(start, 6, 503, 14, 505, 15, 504, 7, 506))); // up into 7 from below
        assertFalse(wins(a, join(start, 6, 503, 14, 505, 15, 502))); // off the board's right edge
        assertFalse(wins(a, join(start, 6, 503, 14, 505, 15, 504, 7, 502)));
    }

    @Test
    public void everyFixedPipeMustBeOnThePath() throws Exception {
        GameActivityScene5 a = Scene5Play.start(3).get(); // "2-2,8,23-502,501,11"
        assertTrue(wins(a, 16, 504, 0, 506, 1, 502, 3, 502, 4, 502, 5, 502, 6, 502, 7, 502));
        // a closed path that leaves out both fixed pipes
        assertFalse(wins(a, 16, 502, 17, 502, 18, 502, 19, 502, 20, 502, 21, 502, 22, 504, 14, 501, 6, 506, 7, 502));
    }

    private static int[] join(int[] a, int... b) {
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
