/*
 * Draws a help overlay that dims the whole view with half-transparent black except for up to three
 * holes, then draws the help bitmap inside each hole. The holes sit at fixed offsets in a 400 by
 * 200 dp box centred on the screen. arrData chooses which holes appear, and a help string is drawn
 * below the centre.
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

import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.R;

import java.util.ArrayList;

public class HelpView extends View {
	Context mContext;
	Paint mPaint;
	DisplayMetrics dm;

	/**
	 * Codes 5, 11 and 21 select holes 1, 2 and 3, and any other value is ignored; the list is
	 * public and is read on every draw.
	 */
	public ArrayList<Integer> arrData;
	private PlumberApp app;

	public HelpView(Context context, DisplayMetrics dm) {

		super(context);
		mContext = context;
		app = (PlumberApp) mContext.getApplicationContext();
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.SERIF);

		this.dm = dm;

		bmHelp = BitmapFactory
				.decodeResource(getResources(), R.drawable.help);
		// Worked example for a 1920 by 1080 screen at density 3: help1X = (1920 - 1200) / 2 + 735
		// = 1095 and help1Y = (1080 - 600) / 2 - 15 = 225.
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

		arrData = new ArrayList<Integer>();
		arrData.add(5);
		arrData.add(11);
		arrData.add(21);

	}

	// 点击状态图片指引
	Bitmap bmHelp;
	// 点击区1
	int help1X;
	int help1Y;
	// 点击区2
	int help2X;
	int help2Y;
	// 点击区3
	int help3X;
	int help3Y;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each DIFFERENCE clip cuts a hole so drawColor dims only the area outside the holes.
		// restore drops the clips before the bitmaps are drawn, so the bitmaps land inside the
		// undimmed holes.
		canvas.save();
		for (int i : arrData) {

			if (i == 5) {
				canvas.clipRect(new Rect(help1X, help1Y, help1X + bmHelp.getWidth(),
						help1Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
			} else if (i == 11) {

				canvas.clipRect(new Rect(help2X, help2Y, help2X + bmHelp.getWidth(),
						help2Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);

			} else if (i == 21) {
				canvas.clipRect(new Rect(help3X, help3Y, help3X + bmHelp.getWidth(),
						help3Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
			}
		}
		canvas.drawColor(Color.argb(127, 0, 0, 0));
		canvas.restore();
		for (int i : arrData) {
			if (i == 5) {
				canvas.drawBitmap(bmHelp, help1X, help1Y, null);
			} else if (i == 11) {

				canvas.drawBitmap(bmHelp, help2X, help2Y, null);

			} else if (i == 21) {

				canvas.drawBitmap(bmHelp, help3X, help3Y, null);

			}
		}

		// The paint is centre-aligned, so the text is centred horizontally 100 dp below
		// mid-screen; its size of 30 is in raw pixels.
		canvas.drawText(mContext.getResources().getString(R.string.help),
				dm.widthPixels / 2, dm.heightPixels / 2 + 100 * dm.density,
				mPaint);

	}

}
