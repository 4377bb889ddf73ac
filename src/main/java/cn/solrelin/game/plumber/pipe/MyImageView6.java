/*
 * Shows one pipe tile for a single fixed scene, with the same state-to-image mapping as the
 * general tile view but tied to GameActivityScene6. getBitmap builds the still image for iStat
 * from drawables prefixed "a1" and caches it in that activity's arrData map, while flow(iOri)
 * plays four transformed frames once. States the switch does not list get no image at all, because
 * loading is skipped when no resource set was chosen.
 */
package cn.solrelin.game.plumber.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.solrelin.game.plumber.GameActivityScene6;
import cn.solrelin.game.plumber.tool.BitmapTool;

public class MyImageView6 extends ImageView{
	private Context mContext;
	private int iStat;
	public MyImageView6(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets mContext, which flow and getBitmap cast to GameActivityScene6;
	 * the minimum size is taken from that class's static dm density, so dm must be set before any
	 * tile is built.
	 */
	public MyImageView6(Context context, int iStat) {
		this(context);
		mContext = context;
		this.iStat = iStat;
		setMinimumWidth((int)(GameActivityScene6.dm.density*50));
		setMinimumHeight((int)(GameActivityScene6.dm.density*50));
		setImageBitmap(getBitmap());
	}

	public void flow(int iOri){
		clearAnimation();
		AnimationDrawable frameAnimation = new AnimationDrawable();
		frameAnimation.setOneShot(true);
		int iDegrees=0;// 旋转角度
	    int iFlipX=1;// 翻转X
	    int iFlipY=1;// 翻转Y
	    String sID="";// 资源目录
	    switch (iStat) {
		// 直水管
		case 11:
			sID="11";
			if(iOri==8){
				iDegrees=180;
			}
			break;
		// 横水管
		case 12:
			sID="11";
			if(iOri==-1){
				iDegrees=270;
			}else{
				iDegrees=90;
			}
			break;
		case 21:
			sID="21";
			if(iOri==1){
				iDegrees=270;
				iFlipX=-1;
			}
			break;
		case 22:
			sID="21";
			if(iOri==1){
				iDegrees=90;
			}else{
				iDegrees=180;
				iFlipX=-1;
			}
			
			break;
		case 23:
			sID="21";
			if(iOri==8){
				iDegrees=180;
			}else{
				iDegrees=270;
				iFlipY=-1;
			}
			
			break;
		case 24:
			sID="21";
			if(iOri==-1){
				iDegrees=270;
			}else{
				iDegrees=180;
				iFlipY=-1;
			}
			break;
		// 中间4段水管
		case 31:

			// The four-way pieces choose between frame sets "311" and "312" by iOri, and mirror
			// "312" vertically when iOri is neither -1 nor -8.
			if(iOri==-1){
				sID="311";
			}else if( iOri==-8){
				sID="312";
			}else{
				sID="312";
				iFlipY=-1;
			}
			
			break;
		case 32:
			if(iOri==-8){
				sID="311";
				iDegrees=90;
			}else if(iOri==-1){
				sID="312";
				iDegrees=90;
				iFlipX=-1;
			}else{
				sID="312";
				iDegrees=90;
			}
			
			
			
			break;
		case 33:
			if(iOri==-8){
				sID="312";
				iDegrees=180;
				iFlipY=-1;
			}else if(iOri==1){
				sID="311";
				iDegrees=180;
			}else{
				sID="312";
				iDegrees=180;
			}
			break;
		case 34:
			if(iOri==8){
				sID="311";
				iDegrees=270;
			}else if(iOri==-1){
				sID="312";
				iDegrees=270;
			}else{
				sID="312";
				iDegrees=270;
				iFlipX=-1;
			}
			break;
		case 41:
			sID="41";
			if(iOri==1){
				iDegrees=180;
			}else if(iOri==8){
				iDegrees=270;
			}else if(iOri==-8){
				iDegrees=90;
			}
			break;
		case 51:
			sID="51";
			iDegrees=0;
			break;
		case 52:
			sID="51";
			iDegrees=90;
			break;
		case 53:
			sID="51";
			iDegrees=180;
			break;
		case 54:
			sID="51";
			iDegrees=270;
			break;

		default:
			break;
		}
		// Adds frames 1 to 4 at 30 ms each, so one pass takes 120 ms and, being one-shot, the
		// animation stops on the fourth frame.
		for (int i = 1; i < 5; i++) {
			Bitmap pic=null;
			// Because the scene prefix is fixed, the key depends only on state, iOri and frame,
			// for example state 23, iOri 8, frame 2 gives "a12382".
			String sKey="a1"+iStat+iOri+i;// 图片缓存key
			if(((GameActivityScene6)mContext).arrData.containsKey(sKey)){
				pic=((GameActivityScene6)mContext).arrData.get(sKey);
			}else{
				   int resID = getResources().getIdentifier("a1"+sID+i, "drawable", getContext().getPackageName());
				   pic = BitmapTool.createImageThumbnail(getResources(), resID);
					   if(iFlipX !=1 || iFlipY !=1 || iDegrees !=0){
						   pic = newBitmap(pic, iDegrees, iFlipX, iFlipY);
					   }
				   ((GameActivityScene6)mContext).arrData.put(sKey, pic);
			}
			BitmapDrawable bDraw = new BitmapDrawable(getResources(),
					pic);
			frameAnimation.addFrame(bDraw, 30);
		}
		setImageDrawable(frameAnimation);
		frameAnimation.start();

	}

	/**
	 * 翻转和旋转图片
	 */
	private Bitmap newBitmap(Bitmap b,int degrees, int iFlipX, int iFlipY){
		// Rotation is applied before the mirror scale, both about the bitmap centre, so a flip
		// acts on the already turned image.
		if((degrees != 0 || iFlipX != 1 || iFlipY != 1) && b != null){
			Matrix m = new Matrix();
			m.postRotate(degrees,(float)b.getWidth()/2, (float)b.getHeight()/2);
			m.postScale(iFlipX, iFlipY, (float)b.getWidth()/2, (float)b.getHeight()/2);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), m, true);
		}
		return b;
		
	}
	
	// 静态显示图片
	private Bitmap getBitmap(){
		Bitmap pic=null;
		int iDegrees=0,iFlipX=1,iFlipY=1;
		String sID="";
		// Each state maps to a base set and a turn; unlisted states leave sID empty, which the
		// load step below checks.
		switch (iStat) {
		// 直水管
		case 11:
			sID="11";
			break;
		// 横水管
		case 12:
			sID="11";
			iDegrees=90;
			break;
		case 21:
			sID="21";
			break;
		case 22:
			sID="21";
			iDegrees=90;
			break;
		case 23:
			sID="21";
			iDegrees=180;
			break;
		case 24:
			sID="21";
			iDegrees=270;
			break;
		// 中间4段水管
		case 31:
			sID="31";
			break;
		case 32:
			sID="31";
			iDegrees=90;
			break;
		case 33:
			sID="31";
			iDegrees=180;
			break;
		case 34:
			sID="31";
			iDegrees=270;
			break;
			
		case 41:
			sID="41";
			break;
			
		case 51:
			sID="51";
			break;
		case 52:
			sID="51";
			iDegrees=90;
			break;
		case 53:
			sID="51";
			iDegrees=180;
			break;
		case 54:
			sID="51";
			iDegrees=270;
			break;
			
		default:
			break;
		}
		
		String sKey="a1"+iStat;// 图片缓存key
		if(((GameActivityScene6)this.getContext()).arrData.containsKey(sKey)){
			pic=((GameActivityScene6)mContext).arrData.get(sKey);
		}else{
			// With no set chosen nothing is loaded or cached, so null is returned and the tile
			// shows no bitmap.
			if(!sID.equals("")){// 无对应资源的状态不加载图片
				   int resID = getResources().getIdentifier("a1"+sID, "drawable", getContext().getApplicationContext().getPackageName());
				   pic = BitmapTool.createImageThumbnail(getResources(), resID);
				   if(iFlipX !=1 || iFlipY !=1 || iDegrees !=0){
				     pic = newBitmap(pic, iDegrees, iFlipX, iFlipY);
				   }
				   ((GameActivityScene6)mContext).arrData.put(sKey, pic);
			}

		}
		return pic;
	}

	/**
	 * Redraws the still image for the new state, replacing any animation from flow.
	 */
	public void setiStat(int iStat) {
		this.iStat = iStat;
		setImageBitmap(getBitmap());
	}

	public int getiStat() {
		return iStat;
	}
}
