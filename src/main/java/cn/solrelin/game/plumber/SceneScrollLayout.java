/*
 * Lays children side by side, each sized exactly to the layout, and scrolls the layout's own
 * content horizontally to switch pages. onInterceptTouchEvent decides when a touch becomes a drag.
 * onTouchEvent follows the finger between the first and last page and, on release, picks a page
 * from the fling speed or the nearest page. snapToScreen then animates with the Scroller, which
 * computeScroll drives frame by frame. mCurScreen is the page the layout rests on or is heading
 * to.
 */
package cn.solrelin.game.plumber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal paging layout: each child is one page the size of the layout. A swipe moves one page
 * and settles on it, then tells the OnItemSelectedListener the page it settled on. Horizontal
 * drags are taken from the pages, which then receive ACTION_CANCEL.
 */
public class SceneScrollLayout extends ViewGroup {

	/**
	 * Pixels per second, since the tracker computes over 1000 ms. A release faster than this moves
	 * one page, however short the drag.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mDragging;
	private OnItemSelectedListener mListener;

	public SceneScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Each child is forced to the layout's own measured size, so every page fills it exactly.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans x from i*width to (i+1)*width; with width 480, page 2 starts at 960.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// A page set before the first layout (width 0) is applied here.
		if (mScroller.isFinished()) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	/** Opens on page whichScreen without animation and without telling the listener. */
	public void setCurScreen(int whichScreen) {
		// Clamps into range. With no children this is min(n, -1) then max(0, -1), so page 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The animation takes 2 ms per pixel: from scrollX 300 to page 1 at width 480, the delta
		// is 180 and the scroll lasts 360 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		invalidate();
		// The listener hears the new page as the animation starts, before computeScroll has moved
		// the view there.
		if (mListener != null) {
			mListener.onItemSelected(whichScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Requests another frame, so computeScroll runs again until computeScrollOffset
			// reports the animation is finished.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch landing while a snap is still animating is claimed at once, so the user can
			// catch the moving pages.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// Only a move past the touch slop that is more horizontal than vertical becomes a
			// drag; other moves stay with the child.
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				mDragging = true;
				// Resetting the start point means the first scroll in onTouchEvent begins where
				// the drag was recognised, so the slop distance does not make the pages jump.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			int max = (getChildCount() - 1) * getWidth();
			// deltaX is positive when the finger moves left. The target is clamped between 0 and
			// the last page's offset, so the content never scrolls past either end.
			scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, max)), 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which reveals the previous page.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			recycleTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			recycleTracker();
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int width = getWidth();
		// Rounds to the nearest page: at width 480 and scrollX 250, (250+240)/480 = 1. A zero
		// width keeps the current page and avoids dividing by zero.
		snapToScreen(width == 0 ? mCurScreen : (getScrollX() + width / 2) / width);
	}

	private void recycleTracker() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
