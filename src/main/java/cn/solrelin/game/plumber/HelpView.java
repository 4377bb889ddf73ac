/*
 * Draws a help overlay. It dims the whole view with half-transparent black except for up to three
 * bitmap-sized holes, draws the help bitmap in each hole, then draws the help text centred below.
 * Hole positions are fixed offsets from the screen centre, computed once in the constructor, and
 * arrData chooses which holes appear.
 */
package cn.solrelin.game.plumber;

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

import java.util.ArrayList;

public class HelpView extends View{

	Context mContext;
	Paint mPaint;
	DisplayMetrics dm;
	
	Bitmap bmHelp;
	int help1X, help1Y;
	int help2X, help2Y;
	int help3X, help3Y;
	/**
	 * Each 5, 11 or 21 selects one hole in onDraw; other values are ignored.
	 */
	public ArrayList<Integer> arrData;
	public HelpView(Context context, DisplayMetrics dm)
	{
		super(context);
		mContext=context;
		mPaint=new Paint();
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(30);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.SERIF);
		this.dm = dm;
		
		bmHelp = BitmapFactory.decodeResource(getResources(), R.drawable.help);
		// Each x is the screen centre plus or minus an offset, and each y is the centre minus 105,
		// 55 or 5 dp. On an 800x480 screen at density 1 these give (445,135), (345,185) and
		// (445,235).
		help1X= (int) ((dm.widthPixels - 400 * dm.density) / 2 + 200 * dm.density + 45 *dm.density);
		help1Y= (int) ((dm.heightPixels - 200 * dm.density) / 2 - 5 * dm.density);
		help2X= (int) ((dm.widthPixels - 400 * dm.density) / 2 + 200 * dm.density - 55 *dm.density);
		help2Y= (int) ((dm.heightPixels - 200 * dm.density) / 2 +45 * dm.density);
		help3X= (int) ((dm.widthPixels - 400 * dm.density) / 2 + 200 * dm.density + 45 *dm.density);
		help3Y= (int) ((dm.heightPixels - 200 * dm.density) / 2 +95 * dm.density);
		
		arrData = new ArrayList<Integer>();
		
		arrData.add(5);
		arrData.add(11);
		arrData.add(21);
	}	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		// Difference clips cut the holes so the dimming skips them; restore removes the clips
		// before the bitmaps and text are drawn.
		canvas.save();
		for(int i : arrData)
		{
			if(i == 5)
			{
				canvas.clipRect(new Rect(help1X, help1Y, help1X + bmHelp.getWidth(), 
						help1Y + bmHelp.getHeight()), Region.Op.DIFFERENCE);
			}
			else if (i == 11)
			{
				canvas.clipRect(new Rect(help2X, help2Y, help2X + bmHelp.getWidth(), 
						help2Y +  bmHelp.getHeight()), Region.Op.DIFFERENCE);
			}
			else if (i == 21)
			{
				canvas.clipRect(new Rect(help3X, help3Y, help3X + bmHelp.getWidth(), 
						help3Y +  bmHelp.getHeight()), Region.Op.DIFFERENCE);
			}
		}
		 canvas.drawColor(Color.argb(127, 0, 0, 0));
		 canvas.restore();
		 
		 for(int i : arrData)
		 {
			if(i == 5)
			{
				canvas.drawBitmap(bmHelp, help1X, help1Y, null);
			}
			else if (i == 11)
			{
				canvas.drawBitmap(bmHelp, help2X, help2Y, null);
			}
			else if(i == 21)
			{
				canvas.drawBitmap(bmHelp, help3X, help3Y, null);
			}
		 }
		 
		canvas.drawText(mContext.getResources().getString(R.string.help),
				dm.widthPixels / 2 , dm.heightPixels/2 +  100 * dm.density,
				mPaint);
	}

}
