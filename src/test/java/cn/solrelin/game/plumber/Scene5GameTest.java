/*
 * Robolectric tests for scene 5's game. Each level loads an inlet, fixed pipes and obstacles;
 * pipes arrive on a conveyor, and the player drags them onto grid cells, taps them to turn them,
 * drops them into a machine, or removes them with bomb and clear items. Water running a closed
 * path ends in DialogResultScene5. The tests drive the activity through helpers imported from
 * Scene5Play and reach private fields newImg and thread by reflection. A class rule wraps every
 * test with StandInServerRule. Native graphics mode lets draws render the window and the help
 * overlay onto real bitmaps.
 */
package cn.solrelin.game.plumber;

import static cn.solrelin.game.plumber.Scene5Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.solrelin.game.plumber.help.HelpView5;
import cn.solrelin.game.plumber.pipe.ItemImgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class Scene5GameTest {
    /**
     * Runs the StandInServerRule once around the whole class.
     */
    @org.junit.ClassRule
    public static final org.junit.rules.TestRule SERVER = new standin.StandInServerRule();


    /** Waits until the wanted pipe halts at the guide's stop. */
    private ItemImgView waitAtStop(GameActivityScene5 a, int type) {
        // Tries up to 60 times, idling 100 ms between tries, for a pipe of the wanted type whose
        // left edge is at most 190 while the guide hand img_shou is visible.
        for (int i = 0; i < 60; i++) {
            for (ItemImgView p : conveyor(a)) {
                if (p.getType() == type && p.getLeft() <= 190 && a.findViewById(R.id.img_shou).getVisibility() == View.VISIBLE) {
                    return p;
                }
            }
            idle(100);
        }
        String d = "";
        // On failure, builds a message listing each conveyor pipe as type@left,top, followed by
        // the guide's visibility.
        for (ItemImgView p : conveyor(a)) d += p.getType() + "@" + p.getLeft() + "," + p.getTop() + " ";
        fail("no " + type + " at the stop: " + d + a.findViewById(R.id.img_shou).getVisibility());
        // fail always throws; this return exists only to satisfy the compiler.
        return null;
    }

    private static void draws(GameActivityScene5 a) {
        // Draws the whole decor view into an ARGB_8888 bitmap the size of the window; any
        // exception thrown while drawing fails the test.
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        // and the overlay alone on a canvas of its own, as a hardware-drawn window records each view
        ((ViewGroup) a.findViewById(R.id.rel_help)).getChildAt(0)
                .draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void guidedFirstLevelIsWonAndLeadsToTheNext() throws Exception {
        // Taken before launch, so the elapsed seconds include setup time.
        long started = android.os.SystemClock.uptimeMillis();
        ActivityController<GameActivityScene5> c = start(1).windowFocusChanged(true);
        GameActivityScene5 a = c.get();
        assertTrue(((ViewGroup) a.findViewById(R.id.rel_help)).getChildAt(0) instanceof HelpView5);
        draws(a); // the help overlay clips and restores on a real canvas
        // the inlet on row 1 and the fixed pipes of scene5_level1
        assertEquals(502, at(a, 8).getType());
        assertEquals(504, at(a, 15).getType());
        feed(a, 1);
        ItemImgView tee = waitAtStop(a, 509);
        // Dropping on cell 20 is refused: the cell stays empty and the tee remains first on the
        // conveyor.
        drag(a, tee, cx(20), cy(20)); // only cell 11 takes it
        assertNull(at(a, 20));
        assertEquals(509, conveyor(a).get(0).getType());
        drag(a, tee, cx(11), cy(11));
        assertEquals(509, at(a, 11).getType());
        touch(a, android.view.MotionEvent.ACTION_DOWN, cx(11), cy(11)); // turn it: left, right and down open
        touch(a, android.view.MotionEvent.ACTION_UP, cx(11), cy(11));
        // One tap turns the tee from type 509 to 510.
        assertEquals(510, at(a, 11).getType());
        assertNull(shadowOf(a).getNextStartedActivity()); // the branch down still leaks
        feed(a, 2);
        ItemImgView cap = waitAtStop(a, 512);
        drag(a, cap, cx(19), cy(19));
        long seconds = (android.os.SystemClock.uptimeMillis() - started) / 1000; // the clock stops here
        idle(3000); // the water runs the path
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogResultScene5.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("bWin", false));
        int score = result.getIntExtra("iScore", 0);
        // Allows a tolerance of 50 points, one second's worth. Example: 10 s elapsed gives (120 −
        // 10) × 50 = 5500; a score above 5000 means the win came within 20 s.
        assertEquals((120 - seconds) * 50, score, 50); // 50 points for each second left of 120
        assertTrue(score > 5000);
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        // The score is stored under "5-1", scene 5's progress advances to level 2, and level 1
        // records three stars.
        assertEquals(score, a.getSharedPreferences("score", 0).getInt("5-1", 0));
        assertEquals(2, app.getScene5Level());
        assertEquals(3, app.getPerLevelXingXing(5, 1));

        DialogResultScene5 r = Robolectric.buildActivity(DialogResultScene5.class, result).setup().get();
        r.findViewById(R.id.btn_dialog_next).performClick();
        assertTrue(r.isFinishing());
        // Pausing and resuming returns to the game, which then loads the next level.
        c.pause().resume(); // back on the game: the next level is loaded
        idle(100);
        assertEquals(2, app.iCurLevel);
        assertEquals(514, at(a, 2).getType());
        assertFalse(a.isFinishing());
    }

    private static int createdFrom(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Feeds level 2's conveyor (six bends laid out at once) up to n pipes. */
    private static void fill(GameActivityScene5 a, int n) throws Exception {
        // Reads the private newImg list and keeps feeding with increasing counts until it holds at
        // least n pipes.
        java.lang.reflect.Field f = GameActivityScene5.class.getDeclaredField("newImg");
        f.setAccessible(true);
        for (int count = 1; ((List<?>) f.get(a)).size() < n; count++) {
            feed(a, count);
        }
        // The idle lets the conveyor's views catch up with the list before they are counted.
        idle(100);
        assertTrue(conveyor(a).size() >= n);
    }

    @Test
    public void levelSixDrawsItsHelpOverlay() throws Exception {
        draws(start(6).get());
    }

    @Test
    public void levelLoadsItsInletFixedPipesAndObstacles() throws Exception {
        GameActivityScene5 a = start(3).get(); // "2-2,8,23-502,501,11"
        assertEquals(160, at(a, -1).getTop()); // inlet on row 2
        assertEquals(502, at(a, 2).getType());
        assertEquals(501, at(a, 8).getType());
        assertEquals(0, at(a, 23).getType());
        // The obstacle cell holds type 0 and is drawn from zhangai.
        assertEquals(R.drawable.zhangai, createdFrom(at(a, 23)));
        assertNull(at(a, 16));
    }

    @Test
    public void guidedSecondLevelAndAFullConveyorBreakTheMachine() throws Exception {
        GameActivityScene5 a = start(2).get();
        assertTrue(((ViewGroup) a.findViewById(R.id.rel_help)).getChildAt(0) instanceof HelpView5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_shou).getVisibility());
        draws(a);
        fill(a, 7); // six bends laid out at once, then the scripted cross
        List<ItemImgView> c = conveyor(a);
        for (int i = 0; i < 6; i++) {
            // The first six pipes are bends, with types in the range 503 to 506.
            assertTrue(c.get(i).getType() >= 503 && c.get(i).getType() <= 506);
        }
        assertEquals(511, c.get(6).getType());
        android.widget.ProgressBar bar = (android.widget.ProgressBar) a.findViewById(R.id.pbar_blood);
        // With the conveyor full, the bar drops below 10 within 3.1 s, but no result starts yet.
        idle(3100);
        assertTrue(bar.getProgress() < 10);
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(10000);
        // Ten seconds later, the machine image is hidden and a losing result is started.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.img_jiqi).getVisibility());
        Intent over = shadowOf(a).getNextStartedActivity();
        assertEquals(DialogResultScene5.class.getName(), over.getComponent().getClassName());
        assertFalse(over.getBooleanExtra("bWin", true));
    }

    @Test
    public void conveyorPipesAreDroppedTurnedAndThrownAway() throws Exception {
        GameActivityScene5 a = start(2).get(); // fixed pipes on 2, 7-9, 12-15, 18
        fill(a, 7);
        ItemImgView p = conveyor(a).get(1);
        int type = p.getType();
        // A drop on a free cell moves the pipe off the conveyor and onto the grid with its type
        // unchanged.
        drag(a, p, cx(20), cy(20));
        assertEquals(type, at(a, 20).getType());
        assertFalse(conveyor(a).contains(p));
        touch(a, android.view.MotionEvent.ACTION_DOWN, cx(20), cy(20));
        touch(a, android.view.MotionEvent.ACTION_UP, cx(20), cy(20));
        // A tap turns a bend to the next type, wrapping 506 back to 503: 505 becomes 506, and 506
        // becomes 503.
        assertEquals(type == 506 ? 503 : type + 1, at(a, 20).getType());
        p = conveyor(a).get(0);
        type = p.getType();
        // Neither the taken cell 20 nor fixed-pipe cell 13 accepts the pipe, so it goes back to
        // the conveyor unturned.
        drag(a, p, cx(20), cy(20)); // taken: the pipe goes back
        drag(a, p, cx(13), cy(13)); // a fixed pipe's cell
        assertTrue(conveyor(a).contains(p));
        assertEquals(type, p.getType());
        // A drop at (460, 200) lands in the machine, which switches to the jiqi_process animation.
        drag(a, p, 460, 200); // into the machine
        assertFalse(conveyor(a).contains(p));
        assertEquals(R.anim.jiqi_process, createdFrom(a.findViewById(R.id.img_jiqi)));
        p = conveyor(a).get(0);
        // While processing, the machine refuses pipes; after 4.1 s it shows jiqi_wait again and
        // accepts the next one.
        drag(a, p, 460, 200); // busy: refused
        assertTrue(conveyor(a).contains(p));
        idle(4100);
        assertEquals(R.anim.jiqi_wait, createdFrom(a.findViewById(R.id.img_jiqi)));
        drag(a, p, 460, 200);
        assertFalse(conveyor(a).contains(p));
    }

    @Test
    public void bombAndClearItemsAndTheirPurchases() throws Exception {
        GameActivityScene5 a = start(2).get();
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        assertTrue(conveyor(a).size() >= 6);
        drag(a, conveyor(a).get(0), cx(20), cy(20));
        assertNotNull(at(a, 20));
        // Bomb mode shows a selection marker; the next touch on an occupied cell removes its pipe,
        // hides the marker and lowers the count to 4, drawn as img_daoju4.
        a.findViewById(R.id.img_btn_bomb).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_btn_bomb_select).getVisibility());
        touch(a, android.view.MotionEvent.ACTION_DOWN, cx(20), cy(20));
        assertNull(at(a, 20));
        assertEquals(View.GONE, a.findViewById(R.id.img_btn_bomb_select).getVisibility());
        assertEquals(4, app.getBoomTimes());
        assertEquals(R.drawable.img_daoju4, createdFrom(a.findViewById(R.id.iv_BoomTimes)));
        // Clear empties the whole conveyor and lowers its own count to 4.
        a.findViewById(R.id.img_btn_clear).performClick();
        assertEquals(0, conveyor(a).size());
        assertEquals(4, app.getClearTimes());
        assertEquals(R.drawable.img_daoju4, createdFrom(a.findViewById(R.id.iv_ClearTimes)));

        app.setBoomTimes(0);
        // With no bombs left, the button opens a purchase dialog instead of entering bomb mode.
        a.findViewById(R.id.img_btn_bomb).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()); // the purchase
        a.handler.sendMessage(a.handler.obtainMessage(100001, 16005, 0)); // what a paid PayDialog sends
        idle(10);
        assertEquals(5, app.getBoomTimes());
        assertEquals(R.drawable.img_daoju5, createdFrom(a.findViewById(R.id.iv_BoomTimes)));
        app.setClearTimes(0);
        a.findViewById(R.id.img_btn_clear).performClick();
        // Clear stays unclickable while its pay dialog is open; declining makes it clickable again
        // and leaves the count at 0.
        assertFalse(a.findViewById(R.id.img_btn_clear).isClickable());
        cn.solrelin.android.pay.util.PayDialog pay = (cn.solrelin.android.pay.util.PayDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        pay.btnNo.performClick(); // declined
        idle(10);
        assertFalse(pay.isShowing());
        assertTrue(a.findViewById(R.id.img_btn_clear).isClickable());
        assertEquals(0, app.getClearTimes());
        // The clear item's paid message uses 16006 where the bomb used 16005, and it also brings
        // the count to 5.
        a.handler.sendMessage(a.handler.obtainMessage(100001, 16006, 0));
        idle(10);
        assertEquals(5, app.getClearTimes());
    }

    @Test
    public void theConveyorThreadEndsWithTheScreen() throws Exception {
        ActivityController<GameActivityScene5> c = start(3);
        // Reads the private conveyor thread; after destroy it must stop within a one-second join.
        java.lang.reflect.Field f = GameActivityScene5.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(c.get());
        c.pause().stop().destroy();
        t.join(1000);
        assertFalse(t.isAlive());
    }

    @Test
    public void soundButtonSwitchesTheSound() throws Exception {
        GameActivityScene5 a = start(3).get();
        ImageView b = (ImageView) a.findViewById(R.id.img_btn_PlaySound);
        // Each press flips SoundPlayer's state, the stored "sound" flag and the button image
        // together.
        b.performClick();
        assertFalse(cn.solrelin.game.plumber.tool.SoundPlayer.isMusicSt());
        assertFalse(a.getSharedPreferences("sound", 0).getBoolean("sound", true));
        assertEquals(R.drawable.soundoff_2, shadowOf(b.getDrawable()).getCreatedFromResId());
        b.performClick();
        assertTrue(cn.solrelin.game.plumber.tool.SoundPlayer.isMusicSt());
        assertEquals(R.drawable.soundon_2, shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseAndBack() throws Exception {
        ActivityController<GameActivityScene5> c = start(3);
        GameActivityScene5 a = c.get();
        // The pause button shows a PauseDialog, and continue dismisses it.
        a.findViewById(R.id.btn_pause).performClick();
        idle(10);
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d instanceof PauseDialog && d.isShowing());
        d.findViewById(R.id.btn_continue).performClick();
        idle(10);
        assertFalse(d.isShowing());
        c.pause(); // leaving the screen pauses the game
        idle(10);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof PauseDialog);
        c.resume();
        // Back asks for confirmation; the positive button starts MenuActivity and finishes the
        // game.
        a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        android.app.AlertDialog exit = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        exit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
