/*
 * Draws a tutorial overlay for a given level and handles levels 1, 2 and 6. Each case dims the
 * view except for one or more holes, draws hint bitmaps in those holes, and writes localised hint
 * strings beside them. Every anchor is offset from the screen's horizontal centre and from the top
 * of a 200 dp box centred vertically. Text size and offsets are tuned separately for English,
 * Japanese and any other language.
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
import android.util.DisplayMetrics;
import android.view.View;

import cn.solrelin.game.plumber.R;

import java.util.Locale;

public class HelpView5 extends View {
    Paint mPaint;
    Context mContext;
    DisplayMetrics dm;
    Bitmap bmHelp1, bmHelp2, bmHelp3;
    Bitmap bmHelp4, bmHelp5;
    Bitmap bmHelp22;
    int help1X, help1Y;
    int help2X, help2Y;
    int help3X, help3Y;
    int help4X, help4Y;
    int help5X, help5Y ,help6X, help6Y;
    int iLevel;
    /**
     * Top of a 200 dp box centred vertically; for example, height 1080 at density 3 gives (1080 -
     * 600) / 2 = 240.
     */
    int posItemY;
    private String sLanguage;
    public HelpView5(Context context, DisplayMetrics dm, int iLevel) {
        super(context);
        mContext = context;
        // The language is read once here, so a locale change made later is not picked up by an
        // existing view.
        sLanguage = Locale.getDefault().getLanguage();
        mPaint = new Paint();
        this.iLevel = iLevel;
        this.dm = dm;
        this.posItemY = (int) ((dm.heightPixels - 200 * dm.density) / 2);

        // Base size of 25 dp converted to pixels. onDraw changes the same paint in most branches,
        // and any branch that sets no size uses the last size set.
        mPaint.setTextSize(25*dm.density);
        mPaint.setColor(Color.WHITE);

        bmHelp1 = BitmapFactory.decodeResource(getResources(),
                R.drawable.tishi1);
        bmHelp2 = BitmapFactory.decodeResource(getResources(),
                R.drawable.tishi2);
        bmHelp3 = BitmapFactory.decodeResource(getResources(),
                R.drawable.tishi3);
        bmHelp4 = BitmapFactory.decodeResource(getResources(),
                R.drawable.tishi4);
        bmHelp5 = BitmapFactory.decodeResource(getResources(),
                R.drawable.tishi5);

        // With width 1920 at density 3 and posItemY of 240: help1X = 960 - 690 = 270 and help1Y =
        // 240 + 60 = 300.
        help1X = (int) (dm.widthPixels / 2 - 230 * dm.density);
        help1Y = (int) (posItemY + 20 * dm.density);
        help2X = (int) (dm.widthPixels / 2 + 35 * dm.density);
        help2Y = (int) (posItemY - 3 * dm.density);
        help3X = (int) (dm.widthPixels / 2 - 230 * dm.density);
        help3Y = (int) (posItemY + 142* dm.density);

        // No bitmap is drawn at the help4 point; it only anchors text in levels 1 and 2.
        help4X = (int) (dm.widthPixels / 2 + 95 * dm.density);
        help4Y = (int) (posItemY + 50 * dm.density);

        help5X = (int) (dm.widthPixels / 2 - 35* dm.density);
        help5Y = (int) (posItemY + 20 * dm.density);

        // Level 2 draws bmHelp4 at this point, not at the help4 point.
        help6X = (int) (dm.widthPixels / 2 + 35 * dm.density);
        help6Y = (int) (posItemY + 80 * dm.density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only levels 1, 6 and 2 draw anything, and any other level leaves the view transparent.
        if (iLevel == 1) {

            // Three DIFFERENCE clips cut holes for bmHelp1 to bmHelp3, and drawColor then dims the
            // rest. restore removes the clips so the bitmaps can be drawn inside the holes.
            canvas.save();
            Rect rect = new Rect(help1X, help1Y, help1X + bmHelp1.getWidth(),
                    help1Y + bmHelp1.getHeight());
            canvas.clipRect(rect, Region.Op.DIFFERENCE);

            rect = new Rect(help2X, help2Y, help2X + bmHelp2.getWidth(), help2Y
                    + bmHelp2.getHeight());
            canvas.clipRect(rect, Region.Op.DIFFERENCE);

            rect = new Rect(help3X, help3Y, help3X + bmHelp3.getWidth(), help3Y
                    + bmHelp3.getHeight());
            canvas.clipRect(rect, Region.Op.DIFFERENCE);

            canvas.drawColor(Color.argb(127, 0, 0, 0));
            canvas.restore();
            canvas.drawBitmap(bmHelp1, help1X, help1Y, null);
            canvas.drawBitmap(bmHelp2, help2X, help2Y, null);
            canvas.drawBitmap(bmHelp3, help3X, help3Y, null);
            // Text uses the paint's default left alignment, so each x is the left edge of the
            // text. English sets a separate size for each of the five strings.
            if(sLanguage.equals("en")){
                mPaint.setTextSize(16*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_1),help1X+44*dm.density,help1Y+35*dm.density,mPaint);
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_2),help2X+110*dm.density,help2Y+58*dm.density,mPaint);
                mPaint.setTextSize(15*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_3),help3X+42*dm.density,help3Y+38*dm.density,mPaint);
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_4),help4X-25*dm.density,help4Y+69*dm.density,mPaint);
                mPaint.setTextSize(12*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-30*dm.density,help4Y+120*dm.density,mPaint);
            }else if(sLanguage.equals("ja")){
                mPaint.setTextSize(25*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_1),help1X+55*dm.density,help1Y+35*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_2),help2X+110*dm.density,help2Y+58*dm.density,mPaint);
                mPaint.setTextSize(12*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_3),help3X+40*dm.density,help3Y+35*dm.density,mPaint);
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_4),help4X-5*dm.density,help4Y+69*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-10*dm.density,help4Y+125* dm.density,mPaint);
            }else {
                // This branch sets no size, so it draws with whatever size the paint last had.
                canvas.drawText(mContext.getResources().getString(R.string.help5_1),help1X+55*dm.density,help1Y+35*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_2),help2X+110*dm.density,help2Y+58*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_3),help3X+55*dm.density,help3Y+39*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_4),help4X-5*dm.density,help4Y+69*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-0*dm.density,help4Y+125*dm.density,mPaint);
            }
        } else if (iLevel == 6) {
            canvas.save();
            Rect rect = new Rect(help5X, help5Y, help5X + bmHelp5.getWidth(),
                    help5Y + bmHelp5.getHeight());
            canvas.clipRect(rect, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.argb(127, 0, 0, 0));
            canvas.restore();
            canvas.drawBitmap(bmHelp5, help5X, help5Y, null);
            if(sLanguage.equals("en")){
                mPaint.setTextSize(15*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_5),help5X+52*dm.density,help5Y+47*dm.density,mPaint);
            } else if(sLanguage.equals("ja")){
                mPaint.setTextSize(15*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_5),help5X+52*dm.density,help5Y+47*dm.density,mPaint);
            }else{
                mPaint.setTextSize(18*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_5),help5X+62*dm.density,help5Y+47*dm.density,mPaint);
            }
        } else if (iLevel == 2) {
            canvas.save();
            Rect rect = new Rect(help6X, help6Y, help6X + bmHelp4.getWidth(),
                    help6Y + bmHelp4.getHeight());
            canvas.clipRect(rect, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.argb(127, 0, 0, 0));
            canvas.restore();
            canvas.drawBitmap(bmHelp4, help6X, help6Y, null);
            if(sLanguage.equals("en")){
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_7),help4X-10*dm.density,help4Y+67*dm.density,mPaint);
                mPaint.setTextSize(12*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-32*dm.density,help4Y+119*dm.density,mPaint);
            }else if(sLanguage.equals("ja")){
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_7),help4X-20*dm.density,help4Y+67*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-12*dm.density,help4Y+123*dm.density,mPaint);
            }else{
                mPaint.setTextSize(20*dm.density);
                canvas.drawText(mContext.getResources().getString(R.string.help5_7),help4X+5*dm.density,help4Y+67*dm.density,mPaint);
                canvas.drawText(mContext.getResources().getString(R.string.help5_6),help4X-0*dm.density,help4Y+123*dm.density,mPaint);
            }

        }

    }
}
