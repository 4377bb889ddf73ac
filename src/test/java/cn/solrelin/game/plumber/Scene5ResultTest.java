/*
 * Tests the scene-5 result dialog activity, given the win flag and score as intent extras. Its
 * buttons report their choice through the static GameActivityScene5.iIntoState, so each test reads
 * that field and checks whether the dialog finished. Where a test checks that the field stays
 * unchanged, it first sets the field itself. The next-level test also sets the app's scene and
 * level, because those decide whether the purchase prompt appears.
 */
package cn.solrelin.game.plumber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Scene5ResultTest {
    @org.junit.ClassRule
    public static final org.junit.rules.TestRule SERVER = new standin.StandInServerRule();


    /**
     * Builds and sets up the dialog with the extras bWin and iScore. The assertions below check
     * the layout on every call, so each test also checks where the panel sits.
     */
    private static DialogResultScene5 result(boolean win, int score) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DialogResultScene5.class);
        i.putExtra("bWin", win);
        i.putExtra("iScore", score);
        DialogResultScene5 r = Robolectric.buildActivity(DialogResultScene5.class, i).setup().get();
        View panel = ((android.view.ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0);
        // A panel centred at (60, 30) on a 480 by 320 screen is 360 by 260 px.
        assertEquals(60, panel.getLeft()); // centred on the 480x320 screen
        assertEquals(30, panel.getTop());
        return r;
    }

    @Test
    public void winShowsScoreAndStarsAndAgainReplays() {
        DialogResultScene5 r = result(true, 3600);
        // Moves the main looper's clock 2 s, so that anything the dialog posts with a delay has
        // run before the stars and score images are checked.
        Scene5Play.idle(2000);
        for (int id : new int[] {R.id.ivXing1, R.id.ivXing2, R.id.ivXing3}) {
            assertEquals(View.VISIBLE, r.findViewById(id).getVisibility());
        }
        // The score 3600 decides which drawable each score digit image is created from. The check
        // compares resource ids through the shadow, not the pixels.
        assertEquals(R.drawable.img_bizhi3, shadowOf(r.findViewById(R.id.iv_score1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.img_bizhi6, shadowOf(r.findViewById(R.id.iv_score2).getBackground()).getCreatedFromResId());
        r.findViewById(R.id.btn_dialog_again).performClick();
        assertEquals(GameActivityScene5.INTO_STATE_REPLAY, GameActivityScene5.iIntoState);
        assertTrue(r.isFinishing());
    }

    @Test
    public void lossOffersHomeAndAgainOnly() {
        DialogResultScene5 r = result(false, 0);
        assertNull(r.findViewById(R.id.btn_dialog_next));
        r.findViewById(R.id.btn_dialog_home).performClick();
        assertEquals(GameActivityScene5.INTO_STATE_BACKLEVEL, GameActivityScene5.iIntoState);
        assertTrue(r.isFinishing());
    }

    @Test
    public void nextPastLevelFiveOfTheLockedSceneAsksForThePurchase() {
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        app.setiCurScene(5);
        app.setiCurLevel(5);
        // Starts from a known value, so the unchanged LEVEL asserted after the purchase prompt
        // shows that the first press of "next" chose nothing.
        GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_LEVEL;
        DialogResultScene5 r = result(true, 1000);
        r.findViewById(R.id.btn_dialog_next).performClick();
        // While the scene is locked, "next" keeps the dialog open and shows a prompt instead.
        assertFalse(r.isFinishing());
        Dialog pop = ShadowDialog.getLatestDialog();
        pop.findViewById(R.id.btn_jihuo).performClick();
        assertFalse(pop.isShowing());
        // The prompt's button closes it and opens a further dialog, which becomes the latest one.
        assertNotSame(pop, ShadowDialog.getLatestDialog()); // the purchase
        assertEquals(GameActivityScene5.INTO_STATE_LEVEL, GameActivityScene5.iIntoState);

        // Once the app is opened, the same button moves on to the next level and finishes the
        // dialog.
        app.setOpen();
        r.findViewById(R.id.btn_dialog_next).performClick();
        assertEquals(GameActivityScene5.INTO_STATE_NEXTLEVEL, GameActivityScene5.iIntoState);
        assertTrue(r.isFinishing());
    }
}
