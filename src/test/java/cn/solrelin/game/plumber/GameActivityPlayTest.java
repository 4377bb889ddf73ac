/*
 * Plays GameActivity under Robolectric the way a player does, through the GameBoard helpers. start
 * sets the scene and level on the app and builds the screen, tap and play turn grid cells, and
 * until advances the looper and real time until a condition holds. Each test checks what the play
 * leaves behind: dialogs, views, the "score" preferences and the star and level records on
 * PlumberApp. Most tests end by taking the controller through pause, stop and destroy.
 */
package cn.solrelin.game.plumber;

import static cn.solrelin.game.plumber.GameBoard.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.solrelin.android.pay.util.PayDialog;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class GameActivityPlayTest {

    /**
     * The application that start writes the current scene and level into; star, level and item
     * counts are read back from it.
     */
    private final PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();

    /**
     * Used as an until condition: a DialogResultTwo is the dialog shown after both a win and a
     * clock failure (the clock test expects it with no next button).
     */
    private static boolean result() {
        return ShadowDialog.getLatestDialog() instanceof DialogResultTwo;
    }

    @Test
    public void tutorialAnswersOnlyItsCellsThenTheJoinedPathWinsAndIsSaved() throws Exception {
        // Scene 1 level 1 is the tutorial board.
        ActivityController<GameActivity> c = start(1, 1);
        GameActivity a = c.get();
        // A tap on cell 0 must leave it reading 11, the upright straight in GameBoard.openings.
        tap(a, 0);
        assertEquals(11, code(a, 0));
        tap(a, 5);
        tap(a, 11);
        // View 2000 is still attached after these two taps and is gone once the path is joined at
        // cell 21.
        assertNotNull(a.findViewById(2000));
        assertEquals(22, code(a, 5));
        tap(a, 21);
        assertNull(a.findViewById(2000));
        // until gives up after 1250 rounds of 4 ms sleep and 16 ms looper time, so a missing
        // dialog fails at the next line.
        until(a, GameActivityPlayTest::result);

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        int score = a.iScore;
        assertTrue(score > 0);
        // Scene 1 stores the score under the bare level number, here "1"; scene 2 uses "2-5"
        // below.
        assertEquals(score, a.getSharedPreferences("score", 0).getInt("1", 0));
        // Star bands: 3500 and up gives 3, 1750 to 3499 gives 2, anything lower 1; a score of 2000
        // gives 2.
        int stars = score >= 3500 ? 3 : score >= 1750 ? 2 : 1;
        assertEquals(stars, app.getPerLevelXingXing(1, 1));
        assertEquals(stars, app.getPerSceneXingXing(1));
        // After winning level 1, the scene's reached level reads 1.
        assertEquals(1, app.getPerSceneToLevel(1));
        assertNotNull(d.findViewById(R.id.btn_dialog_again));
        assertNotNull(d.findViewById(R.id.btn_dialog_home));

        // Next moves iCurLevel to 2 and closes the dialog; level 2 has no view 2000 and its grid
        // takes taps again.
        d.findViewById(R.id.btn_dialog_next).performClick();
        assertEquals(2, app.iCurLevel);
        assertNull(a.findViewById(2000));
        assertTrue(grid(a).isEnabled());
        assertFalse(d.isShowing());
        c.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tutorialOverlayDrawsOnACanvasOfItsOwn() {
        // as a hardware-drawn window records each view
        ActivityController<GameActivity> c = start(1, 1);
        // The overlay is drawn straight onto a 480x320 bitmap, the screen size in pixels for these
        // mdpi qualifiers; the test passes if drawing throws nothing.
        c.get().findViewById(2000).draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        c.pause().stop().destroy();
    }

    @Test
    public void nextPastLevelFiveOfALockedSceneAsksThePurchaseAndTheLastLevelGoesToTheScenes() throws Exception {
        ActivityController<GameActivity> c = start(2, 5);
        GameActivity a = c.get();
        // play reads each cell's kind, solves the board with GameBoard.solve and taps every piece
        // into its solved code.
        play(a);
        until(a, GameActivityPlayTest::result);
        assertEquals(5, app.getPerSceneToLevel(2));
        assertTrue(a.getSharedPreferences("score", 0).getInt("2-5", 0) > 0);
        // On level 5 of scene 2, next opens a popup instead of level 6; its btn_jihuo closes it
        // and opens a PayDialog while iCurLevel stays 5.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        Dialog pop = ShadowDialog.getLatestDialog();
        pop.findViewById(R.id.btn_jihuo).performClick();
        assertFalse(pop.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertEquals(5, app.iCurLevel);
        c.pause().stop().destroy();

        // Level 112 is the last of scene 2: next there starts SceneActivity and finishes the game
        // screen.
        c = start(2, 112);
        GameActivity last = c.get();
        play(last);
        until(last, GameActivityPlayTest::result);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_next).performClick();
        assertEquals(SceneActivity.class.getName(),
                shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        assertTrue(last.isFinishing());
    }

    @Test
    public void theClockTakesTheStarsAwayAndRunningOutShowsTheFailure() throws Exception {
        ActivityController<GameActivity> c = start(1, 3);
        GameActivity a = c.get();
        View star1 = a.findViewById(R.id.iv_main_star1);
        View star2 = a.findViewById(R.id.iv_main_star2);
        View star3 = a.findViewById(R.id.iv_main_star3);
        // The clock lowers iScore as it runs, so a value set here hides star 3 once the score
        // falls under 3500.
        a.iScore = 3500;
        until(a, () -> star3.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, star3.getVisibility());
        assertEquals(View.VISIBLE, star2.getVisibility());
        a.iScore = 1750;
        until(a, () -> star2.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, star2.getVisibility());
        assertEquals(View.VISIBLE, star1.getVisibility());
        // From 10 the clock runs out quickly, which hides the last star and shows the result
        // dialog as a failure.
        a.iScore = 10;
        until(a, GameActivityPlayTest::result);
        assertEquals(View.INVISIBLE, star1.getVisibility());
        Dialog over = ShadowDialog.getLatestDialog();
        assertNull(over.findViewById(R.id.btn_dialog_next));
        assertFalse(grid(a).isEnabled());

        // Again restarts the level: grid enabled, all stars shown and the score back at MAX_SCORE
        // + 10, within 30 because the clock may already have ticked.
        over.findViewById(R.id.btn_dialog_again).performClick();
        assertTrue(grid(a).isEnabled());
        assertEquals(View.VISIBLE, star3.getVisibility());
        assertEquals(GameActivity.MAX_SCORE + 10, a.iScore, 30);
        c.pause().stop().destroy();
    }

    @Test
    public void pauseOpensThePauseDialog() throws Exception {
        ActivityController<GameActivity> c = start(1, 2);
        GameActivity a = c.get();
        a.findViewById(R.id.btn_pause).performClick();
        until(a, () -> ShadowDialog.getLatestDialog() instanceof PauseDialog);
        Dialog p = ShadowDialog.getLatestDialog();
        // The music button flips SoundPlayer's music state, whatever it was before.
        boolean music = SoundPlayer.isMusicSt();
        p.findViewById(R.id.btn_gamemusic).performClick();
        assertEquals(!music, SoundPlayer.isMusicSt());
        p.findViewById(R.id.btn_gamehelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.helpContent),
                ((android.widget.TextView) help.findViewById(R.id.tv_dialog_content)).getText().toString());
        help.findViewById(R.id.btn_dialog_close).performClick();
        p.findViewById(R.id.btn_continue).performClick();
        until(a, () -> !p.isShowing());
        assertFalse(p.isShowing());

        a.findViewById(R.id.btn_pause).performClick();
        // Waits for a new PauseDialog object, since the closed one p is still the latest until the
        // second opens.
        until(a, () -> ShadowDialog.getLatestDialog() instanceof PauseDialog && ShadowDialog.getLatestDialog() != p);
        Dialog again = ShadowDialog.getLatestDialog();
        // A low score before restart proves the restart resets it rather than leaving it.
        a.iScore = 100;
        again.findViewById(R.id.btn_gamerestart).performClick();
        until(a, () -> !again.isShowing());
        assertFalse(again.isShowing());
        assertEquals(GameActivity.MAX_SCORE + 10, a.iScore, 30);
        c.pause().stop().destroy();
    }

    @Test
    public void itemsFreezeTheClockOpenTheHelpAndAreBoughtAtZero() throws Exception {
        // One help use in hand, so the second help tap below meets zero.
        app.setHelpTimes(1);
        ActivityController<GameActivity> c = start(2, 7);
        GameActivity a = c.get();
        Button pause = (Button) a.findViewById(R.id.btnPause);
        pause.performClick();
        // One use of the pause item leaves the stored count at 4.
        assertEquals(4, app.getPauseTimes());
        until(a, () -> pause.getText().length() > 0);
        // The button text counts the frozen seconds down and stays between 1 and 20.
        int seconds = Integer.parseInt(pause.getText().toString());
        assertTrue(seconds > 0 && seconds <= 20);
        int score = a.iScore;
        // Real time passes, yet the score holds while the item freezes the clock.
        Thread.sleep(300);
        assertEquals(score, a.iScore);

        a.findViewById(R.id.butPlayHelp).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The help URL is url_help filled with the scene "2" and the scene-level pair "2_7".
        assertEquals(String.format(a.getString(R.string.url_help), "2", "2_7"), web.getStringExtra("url"));
        assertEquals(0, app.getHelpTimes());

        View help = a.findViewById(R.id.butPlayHelp);
        // With no help uses left, a tap shows a PayDialog instead of a page and disables the
        // button; its No button enables it again.
        help.performClick();
        assertFalse(help.isClickable());
        assertNull(shadowOf(a).getNextStartedActivity());
        PayDialog pay = (PayDialog) ShadowDialog.getLatestDialog();
        pay.btnNo.performClick();
        until(a, help::isClickable);
        assertTrue(help.isClickable());
        c.pause().stop().destroy();
    }

    @Test
    public void backAsksAndYesReturnsToTheLevelMenu() throws Exception {
        ActivityController<GameActivity> c = start(1, 2);
        GameActivity a = c.get();
        // Back goes through onKeyDown, which opens an exit AlertDialog.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // Yes finishes the game screen and starts MenuActivity.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(a, a::isFinishing);
        assertEquals(MenuActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sceneTwoShowsItsWaterLayersAndBubbles() throws Exception {
        ActivityController<GameActivity> c = start(2, 2);
        GameActivity a = c.get();
        // The four water layers each carry a view animation from the start.
        for (int id : new int[] {R.id.waterBg1, R.id.waterBg2, R.id.waterFr1, R.id.waterFr2}) {
            assertNotNull(a.findViewById(id).getAnimation());
        }
        ViewGroup water = (ViewGroup) a.findViewById(R.id.rlWater);
        // rlWater holds 14 children: the four layers at 0 to 3 and ten bubbles at 4 to 13, whose
        // animations start later, hence the until.
        assertEquals(14, water.getChildCount());
        until(a, () -> {
            for (int i = 4; i < 14; i++) {
                if (water.getChildAt(i).getAnimation() == null) {
                    return false;
                }
            }
            return true;
        });
        for (int i = 4; i < 14; i++) {
            AnimationDrawable bubble = (AnimationDrawable) ((ImageView) water.getChildAt(i)).getDrawable();
            // Each bubble runs its frame animation and a view animation at once.
            assertTrue(bubble.isRunning());
            assertNotNull(water.getChildAt(i).getAnimation());
        }
        c.pause().stop().destroy();
        assertFalse(a.mHandler.hasMessages(8)); // no bubble (PAOPAO) outlives the screen
    }
}
