/*
 * Shows one 50dp cell of a pipe grid: the constructor draws a random orientation code for the pipe
 * type, refreshPipe builds the image layers from it, and rotate steps the code and swaps the base
 * image. Codes are the type times ten plus a variant (11–12, 21–24, 31–34, 41, 51–54), and 0 means
 * no image. Base bitmaps come from a per-scene drawable, rotated as needed, and are cached in the
 * activity's arrData map for reuse by later cells.
 */
package cn.solrelin.game.plumber.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.solrelin.game.plumber.GameActivityXmas;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.tool.BitmapTool;

import java.util.Random;

public class PipeXmas extends RelativeLayout{

	public int iOri=0;
	public  int iType=0;//0碰到障碍，1左右，2上下，3T字朝上，4四通，5两个水管，6开始点
	
	public ImageView ivRoot=null;
	public ImageView ivProp=null;
	
	private GameActivityXmas gameActivity;
	private PlumberApp app;
	
	public PipeXmas(Context context,int iType) {
		super(context);
		// The context must be a GameActivityXmas whose application is a PlumberApp, or these casts
		// throw ClassCastException.
		gameActivity=(GameActivityXmas)context;
		app=(PlumberApp)gameActivity.getApplication();
		this.setMinimumWidth((int)(gameActivity.dm.density*50.0F));
		this.setMinimumHeight((int)(gameActivity.dm.density*50.0F));
		this.iType=iType;
		iOri=getOri(this.iType);
		refreshPipe();
	}

	public void refreshPipe(){
		// Clears old layers so repeated calls do not stack views; for an empty cell ivRoot and
		// ivProp stay null.
		this.removeAllViews();
		ivRoot=null;
		ivProp=null;
		
		if(iOri>0){
			ivRoot=new ImageView(gameActivity);
			ivRoot.setImageBitmap(getBitmap());
			ivRoot.setMinimumWidth((int)(gameActivity.dm.density*50.0F));
			ivRoot.setMinimumHeight((int)(gameActivity.dm.density*50.0F));
			this.addView(ivRoot);
			
			if(iType==5){
				ivProp=new ImageView(gameActivity);			
				ivProp.setImageResource(gameActivity.getResources().getIdentifier("deng"+(new Random().nextInt(4)+1), "drawable", gameActivity.getPackageName()));
				this.addView(ivProp);
			}
			else if(iType==6){
				ivProp=new ImageView(gameActivity);
				ivProp.setImageResource(gameActivity.getResources().getIdentifier("source", "drawable", gameActivity.getPackageName()));
				this.addView(ivProp);
			}
		}
	}
	
	public void rotate(){
		// Each code steps to the next quarter turn of its group, wrapping at the end; 41 and 0
		// have no case and stay unchanged.
		switch(iOri){
		case 11:iOri=12;break;
		case 12:iOri=11;break;
		case 21:iOri=22;break;
		case 22:iOri=23;break;
		case 23:iOri=24;break;
		case 24:iOri=21;break;
		case 31:iOri=32;break;
		case 32:iOri=33;break;
		case 33:iOri=34;break;
		case 34:iOri=31;break;
		case 51:iOri=52;break;
		case 52:iOri=53;break;
		case 53:iOri=54;break;
		case 54:iOri=51;break;
		}
		
		Bitmap bitmap=getBitmap();
		if(bitmap!=null){
			ivRoot.setImageBitmap(bitmap);
		}		
	}
	
	public void startAnim(){
		// Requires an overlay whose drawable is an AnimationDrawable; otherwise the cast or a null
		// ivProp throws.
		AnimationDrawable ad=(AnimationDrawable)ivProp.getDrawable();
		if(!ad.isRunning()){
			ad.start();
		}
	}
	
	public void stopAnim(){
		AnimationDrawable ad=(AnimationDrawable)ivProp.getDrawable();
		if(ad.isRunning()){
			// Rewinds to the first frame before stopping so the next startAnim plays from the
			// beginning.
			ad.selectDrawable(0);
			ad.stop();
		}
	}

	private Bitmap getBitmap(){
		Bitmap bitmap=null;
		
		String sID=null;
		int iFlipX=1;
		int iFlipY=1;
		int iDegrees=0;
		
		switch(iOri){//11表示水平，12表示垂直
		case 11:sID="11";break;//水平
		case 12:sID="11";iDegrees=90;break;//垂直
		
		case 21:sID="21";break;//左上弯四十五度
		case 22:sID="21";iDegrees=90;break;//右上弯四十五度
		case 23:sID="21";iDegrees=180;break;//右下弯四十五度
		case 24:sID="21";iDegrees=270;break;//左下弯四十五度
		
		case 31:sID="31";break;//右上至左下
		case 32:sID="31";iDegrees=90;break;//右下至左上
		case 33:sID="31";iDegrees=180;break;//左下至右上
		case 34:sID="31";iDegrees=270;break;//左上至右下
		
		case 41:sID="41";break;//四个水管
		
		case 51:sID="51";break;//正立式
		case 52:sID="51";iDegrees=90;break;//右转九十度
		case 53:sID="51";iDegrees=180;break;//右转一百八十度
		case 54:sID="51";iDegrees=270;break;//右转二百七十度
		}
		
		if(sID!=null){
			// The cache key combines the zero-based scene index and the full code, e.g. scene 2
			// with code 23 gives "a123", built from drawable "a121" rotated 180 degrees.
			String key="a"+(app.getiCurScene()-1)+iOri;
			if(gameActivity.arrData.containsKey(key)){
				bitmap=gameActivity.arrData.get(key);
			}else{
				int resId=this.getResources().getIdentifier("a"+(app.getiCurScene()-1)+sID, "drawable", gameActivity.getPackageName());
				bitmap=BitmapTool.createImageThumbnail(this.getResources(),resId);
				if(iFlipX!=1 || iFlipY!=1 || iDegrees!=0){
					bitmap=newBitmap(bitmap,iDegrees,iFlipX,iFlipY);
				}
				gameActivity.arrData.put(key, bitmap);
			}
		}
		
		return bitmap;
	}
	
	public static Bitmap newBitmap(Bitmap b,int degrees,int iFlipX,int iFlipY) {
		Bitmap bitmap=b;
		
		if (bitmap != null) {
			Matrix m = new Matrix();
			// Rotates about the bitmap centre, then scales by the flip factors about the same
			// centre, so -1 mirrors that axis without shifting the image.
			m.postRotate(degrees, (float) bitmap.getWidth() / 2,
					(float) bitmap.getHeight() / 2);
			
			m.postScale(iFlipX, iFlipY, (float) bitmap.getWidth()/2, (float) bitmap.getHeight() / 2);

			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), m, true);
		}
			
		return bitmap;
	}
	
	public static int getOri(int type) {
		int ori = 0;

		// One uniform draw in [0,1) picks among the variants by range, e.g. d=0.6 for type 2 falls
		// in [0.5,0.75) and gives 23.
		double d = Math.random();

		// Types without a case, such as 0 and 6, return 0, which refreshPipe renders as an empty
		// cell.
		switch (type) {
		case 1:
			if (d < 0.5) {// 水平
				ori = 11;
			} else {// 垂直
				ori = 12;
			}
			break;
		case 2:
			if (d < 0.25) {
				ori = 21;// 左上
			} else if (d < 0.5) {
				ori = 22;// 右上
			} else if (d < 0.75) {
				ori = 23;// 右下
			} else {
				ori = 24;// 左下
			}
			break;
		case 3:
			if (d < 0.25) {
				ori = 31;// 右上至左下
			} else if (d < 0.5) {
				ori = 32;// 右下至左上
			} else if (d < 0.75) {
				ori = 33;// 左下至右上
			} else {
				ori = 34;// 左上至右下
			}
			break;
		case 4:
			ori = 41;// 四通
			break;
		case 5:
			if (d < 0.25) {
				ori = 51;// 正立式
			} else if (d < 0.5) {
				ori = 52;// 右转九十度
			} else if (d < 0.75) {
				ori = 53;// 右转一百八十度
			} else {
				ori = 54;// 右转二百七十度
			}
			break;
		}

		return ori;
	}

}
