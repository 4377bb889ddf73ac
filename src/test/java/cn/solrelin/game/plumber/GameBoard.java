package cn.solrelin.game.plumber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import cn.solrelin.game.plumber.pipe.MyImageView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Plays GameActivity the way a player does: through taps on the grid. */
class GameBoard {

    /** Starts the game as MenuActivity does: the scene and level are app state. */
    static ActivityController<GameActivity> start(int scene, int level) {
        // Frames come every 16 ms of looper time only, so the endless water animations let the
        // looper go idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        PlumberApp app = (PlumberApp) RuntimeEnvironment.getApplication();
        app.setiCurScene(scene);
        app.setiCurLevel(level);
        ActivityController<GameActivity> c =
                Robolectric.buildActivity(GameActivity.class, new Intent(app, GameActivity.class)).setup();
        idle(50);
        return c;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets time pass as on a device until done holds (20 s of looper time at most): the game
     * clock's Timer thread runs in real time, and a frame is drawn every 16 ms of looper time,
     * which runs the view animations.
     */
    static void until(Activity a, BooleanSupplier done) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        for (int i = 0; i < 1250 && !done.getAsBoolean(); i++) {
            Thread.sleep(4);
            idle(16);
            // What ViewRootImpl does each frame: the frame's time, then the draw (on a fresh canvas,
            // as the legacy one keeps a record of every call drawn on it).
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    static GridView grid(GameActivity a) {
        return (GridView) a.findViewById(R.id.gridview);
    }

    static int code(GameActivity a, int cell) {
        return ((MyImageView) grid(a).getChildAt(cell)).getiStat();
    }

    static void tap(GameActivity a, int cell) {
        Rect r = new Rect();
        grid(a).getChildAt(cell).getHitRect(r);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
        grid(a).dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the cell until it shows the code (a piece has at most four positions). */
    static void turnTo(GameActivity a, int cell, int code) {
        for (int i = 0; i < 4 && code(a, cell) != code; i++) {
            tap(a, cell);
        }
    }

    /** Solves the board on screen and turns its pieces into place. */
    static void play(GameActivity a) {
        int[] kinds = new int[32];
        for (int i = 0; i < 32; i++) {
            kinds[i] = code(a, i) / 10;
        }
        Deque<int[]> start = new ArrayDeque<>();
        start.add(new int[] {-8, 8});
        int[] codes = solve(kinds, new int[32], start, false);
        for (int i = 0; i < 32; i++) {
            if (codes[i] != 0) {
                turnTo(a, i, codes[i]);
            }
        }
    }

    /** Openings of each piece: -8 up, 8 down, -1 left, 1 right. */
    static int[] openings(int code) {
        switch (code) {
            case 11: return new int[] {-8, 8};
            case 12: return new int[] {-1, 1};
            case 21: return new int[] {-8, 1};
            case 22: return new int[] {8, 1};
            case 23: return new int[] {-1, 8};
            case 24: return new int[] {-1, -8};
            case 31: return new int[] {-1, -8, 8};
            case 32: return new int[] {-1, -8, 1};
            case 33: return new int[] {1, -8, 8};
            case 34: return new int[] {-1, 1, 8};
            case 41: return new int[] {-1, -8, 8, 1};
            case 51: return new int[] {-1};
            case 52: return new int[] {-8};
            case 53: return new int[] {1};
            default: return new int[] {8};
        }
    }

    private static boolean opens(int code, int dir) {
        for (int o : openings(code)) {
            if (o == dir) {
                return true;
            }
        }
        return false;
    }

    /** Water in from above cell 0, out below cell 31, every opening met: the codes, or null. */
    private static int[] solve(int[] kinds, int[] set, Deque<int[]> open, boolean out) {
        if (open.isEmpty()) {
            return out ? set : null;
        }
        Deque<int[]> rest = new ArrayDeque<>(open);
        int[] e = rest.poll();
        int c = e[0], d = e[1], n = c + d;
        if (c == 31 && d == 8) {
            return solve(kinds, set, rest, true);
        }
        if (n < 0 || n > 31 || (d == -1 && c % 8 == 0) || (d == 1 && c % 8 == 7)) {
            return null;
        }
        if (set[n] != 0) {
            return opens(set[n], -d) ? solve(kinds, set, rest, out) : null;
        }
        int count = kinds[n] == 1 ? 2 : kinds[n] == 4 ? 1 : 4;
        for (int k = 1; k <= count; k++) {
            int code = kinds[n] * 10 + k;
            if (opens(code, -d)) {
                int[] s = set.clone();
                s[n] = code;
                Deque<int[]> more = new ArrayDeque<>(rest);
                for (int o : openings(code)) {
                    if (o != -d) {
                        more.add(new int[] {n, o});
                    }
                }
                int[] r = solve(kinds, s, more, out);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
