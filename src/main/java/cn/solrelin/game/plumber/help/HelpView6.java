/*
 * Draws one page of the help overlay: the view is dimmed with translucent black except for the
 * rectangles chosen by step, the help bitmap is drawn into those holes, and a caption is written
 * below the screen centre. The constructor fixes four positions relative to a 400 by 200 dp box
 * centred on the screen. onDraw reads step and arrData on every draw, so a caller changes step and
 * then invalidates the view.
 */
package cn.solrelin.game.plumber.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;

import cn.solrelin.game.plumber.R;

import java.util.ArrayList;

public class HelpView6 extends View {
	/**
	 * Both loops in onDraw test each entry against step; an entry with no matching step pairing is
	 * ignored, and removing one drops its highlight.
	 */
	public ArrayList<Integer> arrData;
	/**
	 * 0 highlights the first position, 1 the second, and 2 the third and fourth together; any
	 * other value highlights nothing, and 2 or more switches the caption to the two-line text.
	 */
	public int step = 0;
	Bitmap bmHelp;

	int help1X;
	int help1Y;

	int help2X;
	int help2Y;

	int help3X;
	int help3Y;

	int help4X;
	int help4Y;

	DisplayMetrics dm;
	Paint mPaint;

	Context mContext;

	public HelpView6(Context context, DisplayMetrics dm) {
		super(context);
		this.dm = dm;
		mContext = context;
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(25 * dm.density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.SERIF);
		bmHelp = BitmapFactory.decodeResource(getResources(), R.drawable.help);
		// Positions are in pixels: for a 1280 by 720 screen at density 2, help1X = (1280 - 800) /
		// 2 + 490 = 730 and help1Y = (720 - 400) / 2 - 10 = 150.
		help1X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 245
				* dm.density);
		help1Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 - 5
				* dm.density);
		help2X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 145
				* dm.density);
		help2Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 + 45
				* dm.density);
		help3X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 245
				* dm.density);
		help3Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 + 95
				* dm.density);
		help4X = (int) ((dm.widthPixels - 400 * dm.density) / 2 + 345
				* dm.density);
		help4Y = (int) ((dm.heightPixels - 200 * dm.density) / 2 + 95
				* dm.density);
		arrData = new ArrayList<Integer>();
		arrData.add(5);
		arrData.add(11);
		arrData.add(21);
		arrData.add(23);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The save lets the DIFFERENCE clips below be undone before the bitmaps are drawn.
		canvas.save();
		for (int i : arrData) {
			if (step == 0 && i == 5)
				canvas.clipRect(new Rect(help1X, help1Y, help1X
						+ bmHelp.getWidth(), help1Y + bmHelp.getHeight()),
						Region.Op.DIFFERENCE);
			else if (step == 1 && i == 11)
				canvas.clipRect(new Rect(help2X, help2Y, help2X
						+ bmHelp.getWidth(), help2Y + bmHelp.getHeight()),
						Region.Op.DIFFERENCE);
			else if (step == 2 && i == 21)
				canvas.clipRect(new Rect(help3X, help3Y, help3X
						+ bmHelp.getWidth(), help3Y + bmHelp.getHeight()),
						Region.Op.DIFFERENCE);
			else if (step == 2 && i == 23)
				canvas.clipRect(new Rect(help4X, help4Y, help4X
						+ bmHelp.getWidth(), help4Y + bmHelp.getHeight()),
						Region.Op.DIFFERENCE);
		}
		// Fills everything outside the excluded rectangles with black at alpha 127.
		canvas.drawColor(Color.argb(127, 0, 0, 0));
		// Restoring drops the DIFFERENCE clip; without it the bitmaps drawn next, which sit
		// exactly in the excluded rectangles, would be clipped away.
		canvas.restore();
		for (int i : arrData) {
			if (step == 0 && i == 5)
				canvas.drawBitmap(bmHelp, help1X, help1Y, null);
			else if (step == 1 && i == 11)
				canvas.drawBitmap(bmHelp, help2X, help2Y, null);
			else if (step == 2 && i == 21)
				canvas.drawBitmap(bmHelp, help3X, help3Y, null);
			else if (step == 2 && i == 23)
				canvas.drawBitmap(bmHelp, help4X, help4Y, null);
		}
		if (step < 2)
			canvas.drawText(mContext.getResources().getString(R.string.help6_1),
					dm.widthPixels / 2, dm.heightPixels / 2 + 100
							* dm.density, mPaint);
		else {
			canvas.drawText(mContext.getResources().getString(R.string.help6_2),
					dm.widthPixels / 2, dm.heightPixels / 2 + 100
							* dm.density, mPaint);
			canvas.drawText(mContext.getResources().getString(R.string.help6_3),
					dm.widthPixels / 2, dm.heightPixels / 2 + 130
							* dm.density, mPaint);
		}
	}
}
