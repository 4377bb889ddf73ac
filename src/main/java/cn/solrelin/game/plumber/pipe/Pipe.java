/*
 * Represents one cell of the pipe grid as a layout that stacks a pipe image (ivRoot) and an
 * optional overlay (ivProp) for a prop or a fruit tree. The constructor sorts the cell by column
 * and calls refreshPipe, which fills the cell with fixed start or end pieces or with a random
 * shape and orientation; rotate, flow and updateFruit all rely on the views it creates. flow plays
 * the water animation for the direction the water enters, and updateFruit grows and launches fruit
 * and, on the last flowed cell, schedules the activity's drop phase. Pipe and frame bitmaps are
 * cached in the activity's shared arrData map, keyed by scene and piece.
 */
package cn.solrelin.game.plumber.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.solrelin.game.plumber.GameActivityScene3;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.R;
import cn.solrelin.game.plumber.tool.BitmapTool;

public class Pipe extends RelativeLayout {
	/** 管道形状
	 * 十位：形状种类(1~4)，个位：朝向
	 * */
	public int iType = 0;
	/**
	 * 管道添加的道具，见PROP_TYPE_*
	 */
	public int iPropType = 0;
	/**
	 * 果实生长等级，到2时结果
	 */
	public int iPropLevel = 0;
	/** 管道位置类型，见PIPE_TYPE_*
	 * */
	public int iPipeType;
	/**
	 * Grid index of this cell: iPoint % ITEM_COL is its column and iPoint / ITEM_COL its row, used
	 * for the column check below and the fruit's flight height.
	 */
	public int iPoint;
	/**
	 * 水是否已流过管道
	 */
	public boolean isFlowed = false;
	/**
	 * 管道上的图片
	 */
	public ImageView ivRoot;
	/**
	 * 管道上的道具
	 */
	public ImageView ivProp = null;
	/**
	 * Most recent fruit view added to rlGame; removeFruit posts whatever this field holds when it
	 * runs.
	 */
	private ImageView ivFruitTemp = null;
	/**
	 * Most recent sun or fertilizer overlay added to rlGame, removed the same way through
	 * removeProp.
	 */
	private ImageView ivPropTemp = null;
	public final static int PIPE_TYPE_CENTER = 1;
	public final static int PIPE_TYPE_LEFT = 2;
	public final static int PIPE_TYPE_RIGHT = 3;
	
	public final static int PROP_TYPE_EMPTY = 0;
	public final static int PROP_TYPE_PINGGUO = 1;
	public final static int PROP_TYPE_GUOPU = 2;
	public final static int PROP_TYPE_SHIZI = 3;
	public final static int PROP_TYPE_FEILIAO = 4;
	public final static int PROP_TYPE_SUN = 5;
	
	private GameActivityScene3 gameActivity; 
	private PlumberApp app;
	public Pipe(Context context, int point) {
		super(context);
		
		this.iPoint = point;
		// The context must be a GameActivityScene3, otherwise this cast throws; its density,
		// layouts, handler, cache and state fields are used throughout.
		this.gameActivity = (GameActivityScene3) context;
		this.app = (PlumberApp)gameActivity.getApplication();
		this.setMinimumWidth( (int)(GameActivityScene3.ITEM_W * gameActivity.dm.density) );
		this.setMinimumHeight( (int)(GameActivityScene3.ITEM_H * gameActivity.dm.density) );
		
		// A remainder of 0 marks the first column and 9 the last one; every other column gets a
		// rotatable pipe.
		if(this.iPoint % GameActivityScene3.ITEM_COL == 0){
			this.iPipeType = PIPE_TYPE_LEFT;
		}else if(this.iPoint % GameActivityScene3.ITEM_COL == 9){
			this.iPipeType = PIPE_TYPE_RIGHT;
		}else{
			this.iPipeType = PIPE_TYPE_CENTER;
		}
		this.refreshPipe();
	}
	/**
	 * 随机管道形状
	 */
	public void refreshPipe(){
		// Clearing children and both view fields lets refreshPipe run again on the same cell,
		// replacing the old images rather than stacking new ones.
		this.removeAllViews();
		ivRoot = null;
		ivProp = null;
		if(this.iPipeType == PIPE_TYPE_LEFT){
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageResource(R.drawable.start_3);
			this.addView(ivRoot);
			ivProp = new ImageView(gameActivity);
			ivProp.setImageResource(R.drawable.check_3);
			this.addView(ivProp);
			this.iType = 12;
		}else if(this.iPipeType == PIPE_TYPE_RIGHT){
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageResource(R.drawable.end_3);
			this.addView(ivRoot);
			
			ivProp = new ImageView(gameActivity);
			ivProp.setImageResource(R.drawable.guo_miao_1);
			this.addView(ivProp);
			// Negative padding shifts the sapling overlay 5 dp up and left of the cell origin.
			ivProp.setPadding((int)(-5 * gameActivity.dm.density), (int)(-5 * gameActivity.dm.density), 0, 0);
			
			// Math.random() * 3 lies in [0, 3), so the cast gives 0 to 2 and the fruit kind is 1
			// to 3.
			this.iPropType = (int)(Math.random() * 3 ) + 1;
			this.iType = 12;
		}else{
			//四种形状的随机
			double dType = Math.random();
			// Shape odds: 35% shape 1, 35% shape 2, 20% shape 3, 10% shape 4; e.g. 0.80 gives
			// shape 3.
			if(dType < 0.35){
				this.iType = 1;
			}else if(dType < 0.70){
				this.iType = 2;
			}else if(dType < 0.90){
				this.iType = 3;
			}else{
				this.iType = 4;
			}
			
			// A second, independent draw picks the orientation: shape 4 has only 41, shape 1 has
			// two (11, 12), shapes 2 and 3 have four at 25% each.
			dType = Math.random();
			switch(this.iType){
			case 4:
				this.iType = 41;
				break;
			case 3:
				if(dType < 0.25){
					this.iType = 31;
				}else if(dType < 0.50){
					this.iType = 32;
				}else if(dType < 0.75){
					this.iType = 33;
				}else{
					this.iType = 34;
				}
				break;
			case 2:
				if(dType < 0.25){
					this.iType = 21;
				}else if(dType < 0.50){
					this.iType = 22;
				}else if(dType < 0.75){
					this.iType = 23;
				}else{
					this.iType = 24;
				}	
				break;
			default:
				if(dType < 0.5){
					this.iType = 11;
				}else{
					this.iType = 12;
				}	
				break;
			}
			//创建图片	
			ivRoot = new ImageView(gameActivity);
			ivRoot.setImageBitmap(this.getBitmap());
			ivRoot.setMinimumWidth( (int)(GameActivityScene3.ITEM_W * gameActivity.dm.density) );
			ivRoot.setMinimumHeight( (int)(GameActivityScene3.ITEM_H * gameActivity.dm.density) );
			this.addView(ivRoot);
			
			// Every shape chosen above is below 50, so each center cell reaches the prop roll.
			if(this.iType < 50){
				//出现道具
				dType = Math.random();
				// 5% of center cells get a prop: draws below 0.01 give the sun (1%), draws from
				// 0.01 to 0.05 give fertilizer (4%); e.g. 0.03 gives fertilizer.
				if(dType < 0.05){
					ivProp = new ImageView(gameActivity);
					if(dType < 0.01){
						this.iPropType = PROP_TYPE_SUN;
						ivProp.setImageResource(R.drawable.prop_sun);
					}else{
						this.iPropType = PROP_TYPE_FEILIAO;
						ivProp.setImageResource(R.drawable.prop_feiliao);
					}
					this.addView(ivProp);
				}
			}
		}
	}
	/**
	 * 旋转管道
	 */
	public void rotate(){
		// Start and end cells keep their fixed orientation.
		if(this.iPipeType != PIPE_TYPE_CENTER){
			return;
		}
		// Each shape steps to its next orientation (11 and 12 swap, 21→22→23→24→21,
		// 31→32→33→34→31); 41 falls to default and stays the same.
		switch(this.iType){
		case 11:
			this.iType = 12;
			break;
		case 12:
			this.iType = 11;
			break;
		case 21:
			this.iType = 22;
			break;
		case 22:
			this.iType = 23;
			break;
		case 23:
			this.iType = 24;
			break;
		case 24:
			this.iType = 21;
			break;
		case 31:
			this.iType = 32;
			break;
		case 32:
			this.iType = 33;
			break;
		case 33:
			this.iType = 34;
			break;
		case 34:
			this.iType = 31;
			break;
		default:
			break;
		}
		// Redraws through getBitmap, so a previously seen orientation comes straight from the
		// cache.
		ivRoot.setImageBitmap(this.getBitmap());
	}
	/**
	 * 水流过
	 * @param iOri 水流的方向
	 */
	public void flow(int iOri){//上：-10下：10 右：1 左：-1
		// Drops any animation on this cell view and places it at its game position from
		// getPointWithIndex before the water frames play.
		this.clearAnimation();
		Point pCurGame = gameActivity.getPointWithIndex(iPoint);
		this.setPadding(pCurGame.x, pCurGame.y, 0, 0);
		
		int iDegrees = 0;
		int iFlipX = 1;
		int iFlipY = 1;
		String sID = "";
		// Picks a base frame set (sID) plus rotation and flips from the shape and the entry
		// direction; e.g. type 34 entered with iOri 1 uses set 312 rotated 270°, while an entry
		// other than -10 or 1 uses the same set also mirrored horizontally.
		switch(this.iType){
		case 41:
			sID = "41";
			if(iOri == -1){
				iDegrees = 180;
			}else if(iOri == -10){
				iDegrees = 270;
			}else if(iOri == 10){
				iDegrees = 90;
			}
			break;
		case 34:
			if(iOri == -10){
				sID = "311";
				iDegrees = 270;
			}else if(iOri == 1){
				sID = "312";
				iDegrees = 270;
			}else{
				sID = "312";
				iDegrees = 270;
				iFlipX = -1;
			}
			break;
		case 33:
			if(iOri == 10){
				sID = "312";
				iDegrees = 180;
				iFlipY = -1;	
			}else if(iOri == -1){
				sID = "311";
				iDegrees = 180;
			}else{
				sID = "312";
				iDegrees = 180;		
			}
			break;
		case 32:
			if(iOri == 10){
				sID = "311";
				iDegrees = 90;
			}else if(iOri == 1){
				sID = "312";
				iDegrees = 90;
				iFlipX = -1;	
			}else{
				sID = "312";
				iDegrees = 90;
			}
			break;
		case 31:
			if(iOri == 1){
				sID = "311";
			}else if(iOri == 10){
				sID = "312";
			}else{
				sID = "312";
				iFlipY = -1;	
			}
			break;
		case 24:
			sID = "21";
			if(iOri == 1){
				iDegrees = 270;
			}else{
				iDegrees = 180;
				iFlipY = -1;
			}
			break;
		case 23:
			sID = "21";
			if(iOri == -10){
				iDegrees = 180;
			}else{
				iDegrees = 270;
				iFlipY = -1;
			}
			break;
		case 22:
			sID = "21";
			if(iOri == -1){
				iDegrees = 90;
			}else{
				iDegrees = 180;
				iFlipX = -1;	
			}
			break;
		case 21:
			sID = "21";
			if(iOri == -1){
				iDegrees = 270;
				iFlipX = -1;
			}
			break;
		case 12:
			sID = "11";
			if(iOri == -1){
				iDegrees = 90;
			}else{
				iDegrees = 270;
			}
			break;
		case 11:
			sID = "11";
			if(iOri == -10){
				iFlipY = -1;
			}
			break;
		}
		AnimationDrawable anim =  new AnimationDrawable();
		anim.setOneShot(true); //设置是否可以重播

		// Four frames at 30 ms each make a one-shot 120 ms flow animation.
		for (int i = 1; i < 5; i++) {
			Bitmap bm;
			//find bitmap from cache
			String sKey = "a" + ( this.app.getiCurScene() - 1 ) + 
					this.iType + iOri + i;
			// The cache key includes the shape, direction and frame, while the resource name uses
			// the base set; e.g. scene 2, type 34, iOri -10, frame 1 gives key "a134-101" and
			// resource "a13111".
			if (gameActivity.arrData.containsKey(sKey)) {
				bm = gameActivity.arrData.get(sKey);
			}else{
				int id = getResources().getIdentifier(
						"a" + ( ( (PlumberApp) (this.getContext().getApplicationContext()) ).getiCurScene() - 1 ) + 
						sID + i, 
						"drawable", 
						this.getContext().getApplicationContext().getPackageName()
				);
				bm = BitmapTool.createImageThumbnail(getResources(), id);
				// Transforming only when needed and caching the result means each rotated or
				// flipped frame is built once per key.
				if(iFlipX != 1 || iFlipY != 1 || iDegrees != 0){
					bm = this.newBitmap(bm, iDegrees,iFlipX,iFlipY);
				}
				//add to cache
				gameActivity.arrData.put(sKey, bm);
			}
			anim.addFrame(new BitmapDrawable(this.getResources(), bm), 30);
		}
		ivRoot.setImageDrawable(anim);
		anim.start();
		// Set after the animation starts, marking this cell as already carrying water.
		isFlowed = true;
	}
	/**
	 * 果实消失
	 */
	private void removeFruit(){
		// The view is handed to the activity handler as MSG_REMOVEVIEW, 10 ms later, instead of
		// being handled inside the animation callback.
		if(ivFruitTemp != null){
			Message msg = gameActivity.mHandler.obtainMessage();
			msg.what = GameActivityScene3.MSG_REMOVEVIEW;
			msg.obj = ivFruitTemp;
			gameActivity.mHandler.sendMessageDelayed(msg, 10);
		}
	}
	/**
	 * 道具消失
	 */
	private void removeProp(){
		// Same deferred removal as removeFruit, for the sun or fertilizer overlay.
		if(ivPropTemp != null){
			Message msg = gameActivity.mHandler.obtainMessage();
			msg.what = GameActivityScene3.MSG_REMOVEVIEW;
			msg.obj = ivPropTemp;
			gameActivity.mHandler.sendMessageDelayed(msg, 10);
		}
	}
	
	/**
	 * 果实生长
	 * @param iIndex 当前索引
	 */
	public void updateFruit(int iIndex){
		
		// Without an active sun or fertilizer the level goes 0→1 on the first call (tree shake)
		// and 1→2 on the second (ripe); either prop forces ripeness at once. ivProp must exist,
		// and each resource set on it must be an animation-list for the AnimationDrawable casts.
		iPropLevel++;
		if(gameActivity.isPropHuafei || gameActivity.isPropSun){
			iPropLevel = 2;
		}
		if(iPropLevel == 2){
			//果实成熟
			ivProp.setImageResource(
				gameActivity.getResources().getIdentifier("guo_" + iPropType, "drawable", gameActivity.getPackageName())	
			);
			((AnimationDrawable) ivProp.getDrawable()).start();
			
			//延迟后果实飞出
			TranslateAnimation taDelay = new TranslateAnimation(0, 0, 0, 0);
			// A zero-distance TranslateAnimation serves as a 900 ms timer before the fruit leaves
			// the tree.
			taDelay.setDuration(900);
			taDelay.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					//清空果树图片
					ivProp.setImageDrawable(null);
					//果实
					ivFruitTemp = new ImageView(gameActivity);
					ivFruitTemp.setImageResource(
						gameActivity.getResources().getIdentifier("guo_" + iPropType + "_1", "drawable", gameActivity.getPackageName())	
					);
					
					// The fruit view goes into rlGame rather than this cell and is placed by
					// padding at the cell's game point, 5 dp up and left.
					gameActivity.rlGame.addView(ivFruitTemp);
					Point pCurGame = gameActivity.getPointWithIndex(iPoint);
					ivFruitTemp.setPadding(
						(int)(pCurGame.x - 5 * gameActivity.dm.density),
						(int)(pCurGame.y -  5 * gameActivity.dm.density), 
						0, 0
					);
					
					//上升的果实
					TranslateAnimation taFruit = new TranslateAnimation(0, -400 * gameActivity.dm.density, 0, 
							- (iPoint / GameActivityScene3.ITEM_COL + 1) * GameActivityScene3.ITEM_H * gameActivity.dm.density
						);
					// The flight moves 400 dp left and up by (row + 1) cell heights, e.g. a cell
					// in row 3 rises four heights; fillAfter keeps it at the end point until it is
					// removed.
					taFruit.setFillAfter(true);
					taFruit.setDuration(1000);
					taFruit.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							//改变果实数量
							gameActivity.tvFruitCount.setText(gameActivity.iCurFruitCount + "/" + gameActivity.iMaxFruitCount);
							
							removeFruit();
						}
					});
					ivFruitTemp.startAnimation(taFruit);
		
					//空果实替换成生长动画
					TranslateAnimation taDelay = new TranslateAnimation(0, 0, 0, 0);
					// 400 ms after the fruit leaves, the tree shows the regrowth animation, takes
					// a new random kind 1–3 and resets its level to 0, so the next call starts
					// over.
					taDelay.setDuration(400);
					taDelay.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							//复活果实
							ivProp.setImageResource(R.drawable.guo_fuhuo);
							((AnimationDrawable) ivProp.getDrawable()).start();
							iPropType = (int)(Math.random() * 3 ) + 1;
							iPropLevel = 0;
						}
					});
					
					ivProp.startAnimation(taDelay);
				}
			});
			// The fruit count rises as soon as ripening begins, but the label only shows it once
			// the flight ends.
			ivProp.startAnimation(taDelay);
			//当前果实数+1
			gameActivity.iCurFruitCount = gameActivity.iCurFruitCount + 1;
		}else{
			//播放果树晃动动画
			ivProp.setImageResource(
				gameActivity.getResources().getIdentifier("guo_shu_" + iPropType, "drawable", gameActivity.getPackageName())	
			);
			((AnimationDrawable) ivProp.getDrawable()).start();
		}
		String sPropAnim = null;
		Point pPropAnim = null;
		int iDelay = 0;
				
		// When both props are active, the sun's animation, offset and 450 ms lifetime win over
		// fertilizer's 600 ms.
		if(gameActivity.isPropSun){
			sPropAnim = "prop_sun_anim";
			pPropAnim = new Point((int)(-15 * gameActivity.dm.density), (int)(-30 * gameActivity.dm.density));
			iDelay = 450;
		}else if(gameActivity.isPropHuafei){
			sPropAnim = "prop_feiliao_anim";
			pPropAnim = new Point((int)(-20 * gameActivity.dm.density), (int)(-20 * gameActivity.dm.density));
			iDelay = 600;
		}
		if(sPropAnim != null){
			ivPropTemp = new ImageView(gameActivity);
			ivPropTemp.setImageResource(
				gameActivity.getResources().getIdentifier(sPropAnim, "drawable", gameActivity.getPackageName())	
			);
			// The overlay is positioned at the cell's game point plus the prop's offset and
			// removed once the iDelay timer ends.
			gameActivity.rlGame.addView(ivPropTemp);
			Point pCurGame = gameActivity.getPointWithIndex(iPoint);
			ivPropTemp.setPadding(
				pCurGame.x + pPropAnim.x,
				pCurGame.y + pPropAnim.y, 
				0, 0
			);
			((AnimationDrawable) ivPropTemp.getDrawable()).start();
			TranslateAnimation taDelay = new TranslateAnimation(0, 0, 0, 0);
			taDelay.setDuration(iDelay);
			taDelay.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					removeProp();
				}
			});
			ivPropTemp.startAnimation(taDelay);
		}
		
		//检查水流是否到结束点
		if(gameActivity.iEndMaxIndex == iIndex && gameActivity.iState == GameActivityScene3.STATE_RUNNING_FLOW){
			//到结束的场合
			gameActivity.iState = GameActivityScene3.STATE_RUNNING_DROP;
			// Switching the state first stops later calls from scheduling a second drop; the wait
			// is 2200 ms if this call ripened a fruit (its 900 ms wait plus 1000 ms flight end at
			// 1900 ms), otherwise 1100 ms.
			int iDropDelay = 0;
			if(this.iPropLevel == 2){
				iDropDelay = 1800 + 400;
			}else{
				iDropDelay = 1100;
			}
			TranslateAnimation taDelay = new TranslateAnimation(0, 0, 0, 0);
			taDelay.setDuration(iDropDelay);
			taDelay.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					gameActivity.dropPipe();
				}
			});
			// The timer runs on ivRoot, which refreshPipe creates for every cell.
			ivRoot.startAnimation(taDelay);
		}
	}
	/**
	 * 旋转并翻转图片
	 */
	private Bitmap newBitmap(Bitmap b,int degrees, int iFlipX, int iFlipY) {
		if (b != null) {
			Matrix m = new Matrix();
			// Rotates about the center, then mirrors with a scale of -1 on the flipped axis about
			// the same center, and copies into a new filtered bitmap; a null bitmap is returned
			// unchanged.
			m.postRotate(degrees, (float) b.getWidth() / 2,
						(float) b.getHeight() / 2);
			m.postScale(iFlipX, iFlipY, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),b.getHeight(), m, true);
		}
		return b;
	}
	/**
	 * 获取管道图片
	 */
	private Bitmap getBitmap(){
		Bitmap bm;
		//find bitmap from cache
		String sKey = "a" + ( this.app.getiCurScene() - 1 ) + this.iType;
		// Keys hold the scene and full type, e.g. scene 1 with type 23 gives key "a023" built from
		// resource "a021" rotated 180°; here the flips stay 1, so only rotation is applied.
		if (gameActivity.arrData.containsKey(sKey)) {
			bm = gameActivity.arrData.get(sKey);
		}else{
			int iDegrees = 0;
			int iFlipX = 1;
			int iFlipY = 1;
			String sID = "";
			switch(this.iType){
			case 41:
				sID = "41";
				break;
			case 34:
				sID = "31";
				iDegrees = 270;
				break;
			case 33:
				sID = "31";
				iDegrees = 180;
				break;
			case 32:
				sID = "31";
				iDegrees = 90;
				break;
			case 31:
				sID = "31";
				break;
			case 24:
				sID = "21";
				iDegrees = 270;
				break;
			case 23:
				sID = "21";
				iDegrees = 180;
				break;
			case 22:
				sID = "21";
				iDegrees = 90;
				break;
			case 21:
				sID = "21";
				break;
			case 12:
				sID = "11";
				iDegrees = 90;
				break;
			case 11:
				sID = "11";
				break;
			}
			int id = getResources().getIdentifier(
					"a" + (this.app.getiCurScene() - 1) + sID, 
					"drawable", 
					this.getContext().getApplicationContext().getPackageName()
			);
			// The resource id comes from a name-based lookup, so a drawable must exist for each
			// scene and base set.
			bm = BitmapTool.createImageThumbnail(getResources(), id);
			if(iFlipX != 1 || iFlipY != 1 || iDegrees != 0){
				bm = this.newBitmap(bm, iDegrees,iFlipX,iFlipY);
			}
			//add to cache
			gameActivity.arrData.put(sKey, bm);
		}
		return bm;
	}
}
