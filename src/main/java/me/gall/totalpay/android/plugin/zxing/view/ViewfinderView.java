/*
 * On every redraw, draws four translucent bands (the full-width rows above and below the framing
 * rectangle, and the strips to its left and right), then a 4-pixel green outline of the rectangle.
 * The rectangle comes from CameraManager in screen pixels, so it lines up with this view only when
 * the view starts at the screen's top-left corner.
 */
package me.gall.totalpay.android.plugin.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import me.gall.totalpay.android.plugin.zxing.camera.CameraManager;

/**
 * Lies over the camera preview: darkens all but the framing rectangle and outlines it.
 */
public final class ViewfinderView extends View {

	/**
	 * An alpha of 0x99 lets the preview show through dimmed.
	 */
	private static final int MASK_COLOR = 0x99000000;
	private static final int FRAME_COLOR = 0xff00cc00;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until CameraManager.init has run.
		if (CameraManager.get() == null) {
			return;
		}
		Rect frame = CameraManager.get().getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);
	}

	/**
	 * invalidate only schedules onDraw on the UI thread; it does not draw at once.
	 */
	public void drawViewfinder() {
		invalidate();
	}
}
