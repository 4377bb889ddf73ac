/*
 * Shows one pipe tile as an ImageView whose picture depends on the integer state iStat. getBitmap
 * maps the state to a base drawable and a turn of 0, 90, 180 or 270 degrees, builds it through
 * BitmapTool and newBitmap, and caches it in the hosting GameActivity's arrData map so each image
 * is built once. flow(iOri) swaps that still image for a four-frame one-shot animation whose frame
 * set and rotation or mirroring depend on both iStat and iOri. Drawable names and cache keys both
 * begin with "a" and the current scene number from PlumberApp minus one.
 */
package cn.solrelin.game.plumber.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.solrelin.game.plumber.GameActivity;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.SceneActivity;
import cn.solrelin.game.plumber.tool.BitmapTool;

public class MyImageView extends ImageView{
	private Context mContext;
	private int iStat;
	public MyImageView(Context context) {
		super(context);
	}

	/**
	 * Only this constructor sets mContext, which flow and getBitmap cast to GameActivity to reach
	 * arrData, so the context must be a GameActivity; each side is at least 50 density-independent
	 * pixels.
	 */
	public MyImageView(Context context, int iStat) {
		this(context);
		mContext = context;
		this.iStat = iStat;
		setMinimumWidth((int)(SceneActivity.fDensity*50));
		setMinimumHeight((int)(SceneActivity.fDensity*50));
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
	    // Picks the frame set and transform for this state and iOri; for example state 12 with
	    // iOri -1 uses the "11" frames turned 270 degrees, while any other iOri turns them 90
	    // degrees.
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
		for (int i = 1; i < 5; i++) {
			Bitmap pic=null;
			// The key joins scene-1, state, iOri and frame index as text, for example scene 2,
			// state 12, iOri -1, frame 3 gives "a112-13", so each transformed frame is built once
			// and then reused; resource names use sID instead, so states sharing a set load the
			// same drawables.
			String sKey="a"+(((PlumberApp)this.getContext().getApplicationContext()).getiCurScene()-1)+iStat+iOri+i;// 图片缓存唯一KEY
			if(((GameActivity)mContext).arrData.containsKey(sKey)){// 存在图片缓存，取出
				pic=((GameActivity)mContext).arrData.get(sKey);
			}else{// 不存在图片缓存，加载图片并且存入缓存
				   int resID = getResources().getIdentifier("a"+(((PlumberApp)this.getContext().getApplicationContext()).getiCurScene()-1)+sID+i, "drawable", this.getContext().getApplicationContext().getPackageName());
				   pic = BitmapTool.createImageThumbnail(getResources(), resID);
					   if(iFlipX !=1 || iFlipY !=1 || iDegrees !=0){
						   pic = newBitmap(pic, iDegrees, iFlipX, iFlipY);
					   }
				   ((GameActivity)mContext).arrData.put(sKey, pic);
			}
			frameAnimation.addFrame(new BitmapDrawable(getResources(),
					pic), 30);
		}
		setImageDrawable(frameAnimation);
		frameAnimation.start();

	}

	/**
	 * 翻转和旋转图片
	 */
	private Bitmap newBitmap(Bitmap b,int degrees, int iFlipX, int iFlipY){
		// Returns the input unchanged when there is no transform or it is null; otherwise it
		// rotates about the centre and then mirrors with a scale of -1, so the flip acts on the
		// rotated image, and 270 degrees then flipX -1 gives a different result from flipping
		// first.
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
		int iDegrees=0;// 旋转角度
	    int iFlipX=1;// 翻转X
	    int iFlipY=1;// 翻转Y
	    String sID="";// 资源目录
	    // The still image uses only the base set and a multiple of 90 degrees with no mirroring;
	    // the four-way states use set "31" here rather than the "311" and "312" animation sets.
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
		
		// This key has no iOri or frame part, for example scene 1 and state 22 give "a022".
		String sKey="a"+(((PlumberApp)this.getContext().getApplicationContext()).getiCurScene()-1)+iStat;// 图片缓存唯一KEY
		if(((GameActivity)this.getContext()).arrData.containsKey(sKey)){
			pic=((GameActivity)mContext).arrData.get(sKey);
		}else{
				   int resID = getResources().getIdentifier("a"+(((PlumberApp)this.getContext().getApplicationContext()).getiCurScene()-1)+sID, "drawable", this.getContext().getApplicationContext().getPackageName());
				   pic = BitmapTool.createImageThumbnail(getResources(), resID);
					   if(iFlipX !=1 || iFlipY !=1 || iDegrees !=0){
						   pic = newBitmap(pic, iDegrees, iFlipX, iFlipY);
					   }
					   ((GameActivity)this.getContext()).arrData.put(sKey, pic);//放入图片缓存Map
		}
		return pic;
	}

	/**
	 * Redraws the still image for the new state, replacing any animation set by flow.
	 */
	public void setiStat(int iStat) {
		this.iStat = iStat;
		setImageBitmap(getBitmap());
	}

	public int getiStat() {
		return iStat;
	}
}
