package cn.solrelin.game.plumber;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.solrelin.game.plumber.pipe.ItemImgView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Plays scene 5 on a 480x320 mdpi screen: the board's cell c has its top-left at (40 + 50*(c%8), 60 + 50*(c/8)). */
final class Scene5Play {
    private Scene5Play() {
    }

    /** Sets the app state MenuActivity leaves (scene 5, the chosen level) and starts the game. */
    static ActivityController<GameActivityScene5> start(int level) throws Exception {
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        app.setiCurScene(5);
        app.setiCurLevel(level);
        ActivityController<GameActivityScene5> c = Robolectric.buildActivity(GameActivityScene5.class).setup();
        feed(c.get(), 0);
        idle(250);
        return c;
    }

    /**
     * The feeder is a thread asking for a pipe every 3 s of real time and counting its requests in iShu, which
     * the scripted levels read when the pipe is dealt; the test moves the looper's clock, far slower than real
     * time here. So the test makes the feeder's request itself: drop what is queued, set the count, ask (the
     * feeder's own requests wait 200 ms, so one that slipped in meanwhile is still queued and dropped too).
     */
    static void feed(GameActivityScene5 a, int count) throws Exception {
        a.handler.removeMessages(1);
        java.lang.reflect.Field f = GameActivityScene5.class.getDeclaredField("iShu");
        f.setAccessible(true);
        f.setInt(a, count);
        if (count > 0) {
            a.handler.sendEmptyMessage(1);
        }
        idle(50); // dealt and laid out
        a.handler.removeMessages(1);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static int cx(int cell) {
        return 40 + 50 * (cell % 8) + 25;
    }

    static int cy(int cell) {
        return 60 + 50 * (cell / 8) + 25;
    }

    static void touch(GameActivityScene5 a, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        idle(20);
    }

    /** Lifts a conveyor pipe and lets it go at (x, y). */
    static void drag(GameActivityScene5 a, View pipe, float x, float y) {
        touch(a, MotionEvent.ACTION_DOWN, pipe.getLeft() + 25, pipe.getTop() + 25);
        touch(a, MotionEvent.ACTION_MOVE, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
    }

    static List<ItemImgView> pipes(GameActivityScene5 a) {
        List<ItemImgView> l = new ArrayList<ItemImgView>();
        ViewGroup g = (ViewGroup) a.findViewById(R.id.rlGame5);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof ItemImgView && g.getChildAt(i).getVisibility() == View.VISIBLE) {
                l.add((ItemImgView) g.getChildAt(i));
            }
        }
        return l;
    }

    /** The pipes waiting on the conveyor, which runs 10 dp below the board. */
    static List<ItemImgView> conveyor(GameActivityScene5 a) {
        List<ItemImgView> l = new ArrayList<ItemImgView>();
        for (ItemImgView v : pipes(a)) {
            if (v.getTop() >= 265) {
                l.add(v);
            }
        }
        return l;
    }

    /** The pipe standing on a board cell, or null. */
    static ItemImgView at(GameActivityScene5 a, int cell) {
        for (ItemImgView v : pipes(a)) {
            if (v.getTop() < 265 && v.getid() == cell && v.getType() < 1000) {
                return v;
            }
        }
        return null;
    }
}
