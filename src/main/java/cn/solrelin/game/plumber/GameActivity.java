/*
 * Runs one round of a pipe-rotation puzzle. A 32-cell board of tile codes is loaded into
 * levelImages and shown through MyGridViewAdapter; each tap rotates a tile and reruns check().
 * check() walks the pipe network from cell 0 with findPath and canMoveTo, recording each visited
 * cell on a shared stack. A Timer ticking every 100 ms lowers iScore, which serves as both
 * countdown and score, unless pause time is banked; all view work goes through mHandler. When a
 * leak-free path leaves cell 31 downward, the stack drives a staged water-flow animation and then
 * the result dialog, which saves stars and score; restart, next level and unlock all stop the
 * timer, reset, rebuild the adapter and start the timer again.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.adapter.MyGridViewAdapter;
import cn.solrelin.game.plumber.help.HelpView;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.pipe.MyImageView;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered in onCreate as the click listener for btn_pause, btnPause and butPlayHelp; onClick
 * also handles the dialog button ids.
 */
public class GameActivity extends Activity implements View.OnClickListener {

	//最大积分
	static final int MAX_SCORE = 5000;
	//显暂停后的剩余时间，见handlemessage里面的暂停时间计数，每点击一次暂停，10次为一秒计数
	private Button btnPause;
	
	private Dialog dialog_pause;
	private ImageView iv_HelpTimes,iv_pauseTimes;
	private ImageButton btn_pause,btnRefresh,butPlayHelp;
	/**
	 * Message codes for the pause dialog, handled by mHandler; PauseDialog is constructed with
	 * that same handler, and TAG_BTN_PAUSE is also sent from onPause and btn_pause.
	 */
	private final int TAG_BTN_PAUSE=200001,TAG_BTN_CONTINUE=200002,TAG_BTN_RESTART=200003;
	
	private final static int HELP_ID=2000;
	
	private ImageView ivCheck;
	protected static final int ADEAT_STOP = 0x5;
	public boolean bIsSuccess;
	/**
	 * Public message code whose case makes btnPause and butPlayHelp clickable again; onClick makes
	 * them unclickable just before opening a PayDialog with mHandler.
	 */
	public static final int BTN_ENABLE = 6666666;
	private DisplayMetrics dm;
	
	/***********所有动画消息********************************************/
	private static final int PAOPAO=8;
	private static final int PAOPAO_START=7;
	/**
	 * Bubble views get ids PAOPAO_START_ID to PAOPAO_START_ID+PAOPAO_COUNT-1, i.e. 1000 to 1009,
	 * so the handler can find them in rlWater by id.
	 */
	private static final int PAOPAO_START_ID=1000;
	private static final int PAOPAO_COUNT=10;
	private static final int WID = 0x8;
	private static final int FLOW = 0x3;
	private static final int HID = 0x4;
	private static final int SUCCESS = 0x2;
	private static final int DIALOG = 0x6;
	/**
	 * EAT has the same value as HID, so every timer tick message reaches the HID case of mHandler.
	 */
	private static final int EAT = 0x4;
	/**
	 * Passed to the unlock PayDialog in onClick as the code it reports to mHandler.
	 */
	public static final int MSG_START_ACT=100000;
	/** 验证购买结果消息 */
	private static final int MSG_BUY_SOMETHING = 100001;
	/**
	 * Stored in app.tag while the back-key exit dialog is open, so that onPause does not raise the
	 * pause dialog on top of it.
	 */
	private static final int MSG_GAME_KEYDOWN=10009;
	/******************************************************/
	
	/*游戏结束消息*/
	private static final int OVER = 0x1;
	private static final int MSG_PAUSE_START=10005;
	private static final int MSG_PAUSE_STOP=10006;
	
	
	private GridView gridview;
	private DialogResultTwo dialogResult;
	private ProgressBar pb_time;
	private MyGridViewAdapter myGridViewAdapter;
	/**
	 * Progress-bar value, reset to MAX_SCORE+10 for each board and lowered by 10 on every
	 * un-paused tick together with iScore.
	 */
	private int iPb_zong;
	//保存积分
	private SharedPreferences.Editor saveData;
	//查询积分
	private SharedPreferences queryData;
	//已经完成的累加分数
	private int oldcount;
	
	private MyTimerTask ttUpdateEatTask;
	private Timer tUpdateEat;
	
	private boolean isConnEnd;
	private boolean isLeak;
	/**
	 * Starting at 5010 makes the first tick show exactly MAX_SCORE; at 10 per 100 ms tick it takes
	 * 502 un-paused ticks, about 50 seconds, to fall below zero and end the round.
	 */
	public int iScore =(MAX_SCORE+10);
	//获取全局唯一的app对象
	private PlumberApp app;
	
	/**
	 * Bitmap cache keyed by name; onDestroy recycles every entry and clears the map.
	 */
	public HashMap<String,Bitmap> arrData;
	
	private ImageView iv_main_guanka_scene;
	//关卡
	private ImageView iv_main_guanka_level1;
	//关卡
	private ImageView iv_main_guanka_level2;
	//关卡
	private ImageView iv_main_guanka_level3;
	//难度星星
	private ImageView iv_star1;
	private ImageView iv_star2;
	private ImageView iv_star3;
	
	/**
	 * Banked pause time in timer ticks. Each btnPause use adds 200, which at one tick per 100 ms
	 * freezes the clock for 20 seconds; it is changed under the activity lock because the timer
	 * thread decrements it.
	 */
	private int iPauseTime=0;
	/**
	 * Mirrors window focus. While it is false the timer task moves neither pause time nor score,
	 * so the clock stalls whenever another window such as a dialog holds focus.
	 */
	private boolean bFocus=true;
	
	private RelativeLayout rlGame,rlWater;

	/**
	 * 存放地图数据
	 */
	private int[] levelImages=new int[32];

	public GameActivity(){
		
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup sends the player back to MainActivity and finishes this
		// screen.
		try {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// The application object holds the scene, level, item counts and saved progress that
			// this screen reads and writes.
			app=(PlumberApp) getApplicationContext();
			dm=new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			arrData=new HashMap<String, Bitmap>();
			
			// Scene 2 uses its own layout with a moving water layer and bubbles; other scenes get
			// the default layout with a spinning fan.
			if (app.iCurScene==2) {
				setContentView(R.layout.game_2);
				
				rlGame=(RelativeLayout) findViewById(R.id.rlGame);
				rlWater=(RelativeLayout) findViewById(R.id.rlWater);
				rlGame.setBackgroundResource(R.drawable.bg_game_2);
				
				ImageView ivWaterBg1=(ImageView) findViewById(R.id.waterBg1);
				ImageView ivWaterBg2=(ImageView) findViewById(R.id.waterBg2);
				ImageView ivWaterFr1=(ImageView) findViewById(R.id.waterFr1);
				ImageView ivWaterFr2=(ImageView) findViewById(R.id.waterFr2);
				
				// Each pair of water strips slides one screen width in 8 s and repeats forever.
				// The second strip starts one width behind the first, so together they cover the
				// screen with no gap; the front strips move the opposite way.
				TranslateAnimation taBg1=new TranslateAnimation(0, dm.widthPixels, 0, 0);
				taBg1.setInterpolator(new LinearInterpolator());
				taBg1.setDuration(8000);
				taBg1.setRepeatCount(-1);
				
				TranslateAnimation taBg2=new TranslateAnimation(-dm.widthPixels, 0, 0, 0);
				taBg2.setInterpolator(new LinearInterpolator());
				taBg2.setDuration(8000);
				taBg2.setRepeatCount(-1);

				ivWaterBg1.startAnimation(taBg1);
				ivWaterBg2.startAnimation(taBg2);
				
				TranslateAnimation taFr1=new TranslateAnimation(0, -dm.widthPixels, 0, 0);
				taFr1.setInterpolator(new LinearInterpolator());
				taFr1.setDuration(8000);
				taFr1.setRepeatCount(-1);
				
				TranslateAnimation taFr2=new TranslateAnimation(dm.widthPixels, 0, 0, 0);
				taFr2.setInterpolator(new LinearInterpolator());
				taFr2.setDuration(8000);
				taFr2.setRepeatCount(-1);

				ivWaterFr1.startAnimation(taFr1);
				ivWaterFr2.startAnimation(taFr2);
				
				// Adds the bubble views to rlWater; their frame animations and movement start from
				// the PAOPAO_START message 100 ms later.
				for (int i = 0; i < PAOPAO_COUNT; i++) {
					ImageView iv=new ImageView(this);
					iv.setImageResource(R.drawable.paopao);
					iv.setId(PAOPAO_START_ID+i);
					rlWater.addView(iv);
				}
				
				mHandler.sendEmptyMessageDelayed(PAOPAO_START, 100);
			} else {
				setContentView(R.layout.game);
				
				rlGame=(RelativeLayout) findViewById(R.id.rlGame);
				
				ImageView ivFengshan=(ImageView) findViewById(R.id.fengshan);
				// Spins the fan around its own centre once every 2 s, with no easing, forever.
				RotateAnimation animanim = new RotateAnimation(0.0f, 360.0f,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animanim.setDuration(2000);
				animanim.setRepeatCount(-1);
				animanim.setInterpolator(new LinearInterpolator());
				animanim.setFillAfter(true);

				ivFengshan.startAnimation(animanim);
			}
			
			// Lets the hardware volume keys change the music stream while this screen is in front.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			btn_pause=(ImageButton) findViewById(R.id.btn_pause);
			btn_pause.setOnClickListener(this);
			//Main_zong(管道的图)
			gridview=(GridView) findViewById(R.id.gridview);
			ivCheck=(ImageView) findViewById(R.id.check);
			
			btnRefresh=(ImageButton) findViewById(R.id.butRefresh);
			
			btnPause=(Button) findViewById(R.id.btnPause);
			
			butPlayHelp=(ImageButton) findViewById(R.id.butPlayHelp);
			butPlayHelp.setOnClickListener(this);
			iv_pauseTimes = (ImageView) findViewById(R.id.iv_pauseTimes);
			// Item counters are shown as images chosen by count, e.g. 3 pauses left picks drawable
			// img_daoju3.
			iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			iv_HelpTimes = (ImageView) findViewById(R.id.iv_HelpTimes);
			iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
			
			btnPause.setOnClickListener(this);
			
			// 关卡背景图
			iv_main_guanka_scene = (ImageView) this.findViewById(R.id.iv_main_guanka_scene);
			iv_main_guanka_scene.setBackgroundResource(iResID("img_bizhi", app.iCurScene));
			// 关卡数字
			iv_main_guanka_level1 = (ImageView) this.findViewById(R.id.iv_main_guanka_level1);
			iv_main_guanka_level2 = (ImageView) this.findViewById(R.id.iv_main_guanka_level2);
			iv_main_guanka_level3 = (ImageView) this.findViewById(R.id.iv_main_guanka_level3);

			iv_star1 = (ImageView) this.findViewById(R.id.iv_main_star1);
			iv_star2 = (ImageView) this.findViewById(R.id.iv_main_star2);
			iv_star3 = (ImageView) this.findViewById(R.id.iv_main_star3);
			pb_time = (ProgressBar) this.findViewById(R.id.pb_time);
			// The bar spans 0 to MAX_SCORE; iPb_zong starts 10 above that, which the bar clamps to
			// full.
			pb_time.setMax(MAX_SCORE);
			
			// Must run before the adapter is built: it fills levelImages and, for the two first
			// levels, replaces the array the adapter is given.
			initLevelImages();
			
			// 重建新的数据源到adapter中
			myGridViewAdapter = new MyGridViewAdapter(this , levelImages
					);
			
			gridview.setAdapter(myGridViewAdapter);

			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));

			//保存积分
			saveData=this.getSharedPreferences("score", 0).edit();
			// Reader and editor use the same preferences file, so saveScore sees its own earlier
			// commits.
			queryData=this.getSharedPreferences("score", 0);
			
			// Taps are matched to cells by ItemTouchListener using child hit rects, not by the
			// grid's item click handling.
			gridview.setOnTouchListener(new ItemTouchListener());
			
		} catch (Exception e) {
			//未知异常，返回主界面
			Intent intent = new Intent(this,MainActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	/**
	 * Shows the level number as up to three digit images and hides the unused slots. E.g. level 47
	 * gives 4 and 7 with the third slot gone; level 123 gives 1, 2 and 3 from level/100,
	 * (level%100)/10 and level%10.
	 */
	private void showLevel() {
		int level = app.iCurLevel;
		//1-9关
		if (level < 10) {
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi", level));
			iv_main_guanka_level2.setVisibility(View.GONE);
			iv_main_guanka_level3.setVisibility(View.GONE);
		} 
		//10-99关
		else if (level < 100) {
			int num1 = level / 10;
			int num2 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi", num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi", num2));
			iv_main_guanka_level3.setVisibility(View.GONE);
		} 
		else {
			int num1 = level / 100;
			int num2 = (level % 100)/ 10;
			int num3 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level3.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
			iv_main_guanka_level3.setBackgroundResource(iResID("img_bizhi", num3));
		}
	}

	/**
	 * Runs every 100 ms on the Timer's background thread, so it never touches views. It adjusts
	 * the counters and posts what changed to mHandler, which draws it on the main thread.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();			
			msg.what = EAT;
			
			// Banked pause time is spent first, one tick at a time, and the score is left alone.
			// Without focus neither counter moves, but the current score is still reported.
			if (iPauseTime>0 && bFocus) {
				synchronized (GameActivity.this) {
					iPauseTime--;
				}
				mHandler.sendEmptyMessage(MSG_PAUSE_START);
			}
			else if (bFocus)
			{
				iScore= iScore -10;
				iPb_zong=iPb_zong-10;
				mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
			}
			msg.arg1 = iScore;

			// Zero still counts as a live tick; the first negative value, -10, stops the timer and
			// ends the round with OVER.
			if (iScore >= 0) {
				mHandler.sendMessage(msg);
			} else {
				// 暂停的时候就不给滚游戏失败的,时间为0就自动滚。
				msg.what = OVER;
				stopUpdateEat();
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onPause() {
		// The clock always stops in the background. Unless the exit dialog or the result dialog is
		// up, a fresh pause dialog is queued so the player comes back to a paused game; an open
		// one is cancelled first so that only one remains.
		stopUpdateEat();
		if (app.tag!=MSG_GAME_KEYDOWN && (dialogResult == null || !dialogResult.isShowing())) {
			if (dialog_pause!=null && dialog_pause.isShowing()) {
				dialog_pause.cancel();
				dialog_pause=null;
				mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			}
			else {
				mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			}
		}
		super.onPause();

		EMTotalPayManager.onPause(this);
	}
	
	
	@Override
	protected void onDestroy() {
		// Bitmaps are recycled explicitly before the map is dropped.
		if (arrData!=null) {
			
			Iterator iterator = arrData.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				Bitmap b=arrData.get(key);
				if (b!=null && !b.isRecycled()) {
					b.recycle();
				}
			}
			arrData.clear();
			arrData=null;
		}
		
		if (findViewById(HELP_ID)!=null) {
			rlGame.removeView(findViewById(HELP_ID));
		}
		// No bubble (PAOPAO) or other message outlives the screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		// The timer restarts only while a round is in play: OVER and SUCCESS disable the grid, and
		// the result dialog may still be open. startUpdateEat does nothing if a timer already
		// exists.
		if (gridview.isEnabled() && (dialogResult==null || !dialogResult.isShowing())) {
			startUpdateEat();
		}
		
		super.onResume();
		EMTotalPayManager.onResume(this);
	}

	/**
	 * Created on the main thread with the activity, so every case runs there; timer ticks,
	 * animations, dialogs and purchases all report through it.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case OVER:
				// A disabled grid also stops its touch listener from being called, and onResume
				// reads the flag to keep the clock stopped.
				gridview.setEnabled(false);
				bIsSuccess = false;
				dialogResult = new DialogResultTwo(GameActivity.this,R.style.dialog_win );
				SoundPlayer.playSound(R.raw.over);
				dialogResult.show();
				break;
			case SUCCESS:
				gridview.setEnabled(false);
				//重复玩同一个关卡的时候，存储上一次完成时的游戏星星
				oldcount=app.getPerLevelXingXing(app.iCurScene, app.iCurLevel);
				// oldcount is read before DIALOG saves the new star count, so a replay replaces
				// this level's old stars in the scene total rather than adding to them. The best
				// score is saved at once.
				saveScore();
				bIsSuccess=true;

				// Spins the check mark four full turns (720*2 degrees) about its centre in one
				// second; when that ends, the water flow along the solved path starts.
				RotateAnimation anim= new RotateAnimation(0,720*2,
						  ivCheck.getWidth()/2,ivCheck.getHeight()/2);
				anim.setDuration(1000);
				anim.setFillAfter(true);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						if (app.iCurScene==2) {
							AnimationDrawable ad=(AnimationDrawable) ((ImageView)findViewById(R.id.ivStart)).getDrawable();
							ad.start();
						}
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						mHandler.post(flowRunnable);
						if (app.iCurScene==2) {
							TranslateAnimation ta=new TranslateAnimation(0, 0, 0, dm.heightPixels);
						    // The water layer drains over 600 ms per path step, e.g. a deepest
						    // step of 10 gives 6 seconds.
						    ta.setDuration(iRunnableMaxIndex*600);
						    ta.setFillAfter(true);
						    findViewById(R.id.rlWater).startAnimation(ta);
						}
					}
				});
				ivCheck.startAnimation(anim);
				
				SoundPlayer.startMusicGo();
				SoundPlayer.playSound(R.raw.check);
				
				break;
			case FLOW:
				// Animates every cell reached at step arg1. The stored direction is negated, so
				// each view gets the offset back toward the cell the water came from.
				for (int[] temp:getStackByIndex(msg.arg1)) {
					MyImageView imageView = (MyImageView) gridview.getChildAt(temp[1]);
					imageView.flow(-temp[0]);
				}
				
				// flowRunnable reposts itself every 140 ms through this case until it passes the
				// deepest step.
				mHandler.postDelayed(flowRunnable, 140);
				break;
			// Shown after the flow animation ends; it saves scene progress and the star count for
			// this finish.
			case DIALOG:
				dialogResult = new DialogResultTwo(GameActivity.this, 
						R.style.dialog_win);
				dialogResult.show();
				
				//保存当前最大关卡
				app.savePerSceneTolevel();
				
				//取得该场景下最新星数
				int icount=app.getPerSceneXingXing(app.iCurScene);
				// Stars come from the remaining score: 1 to 1749 gives 1, 1750 to 3499 gives 2,
				// 3500 and up gives 3, and 0 gives none. The scene total swaps this level's old
				// stars for the new ones, e.g. total 10, old 2, new 3 saves 11.
				int istar=0;
				//取得目前积分
				if (iScore>0 && iScore<1750) {
					istar=1;
				} else if (iScore>=1750 && iScore<3500) {
					istar=2;
				} else if (iScore>=3500) {
					istar=3;
				} 
				//保存预上个场景，上个关卡的星数
				app.savePerLevelXingXing(istar);
				//保存预上个场景的最新星数
				app.savePerSceneXingXing(icount-oldcount+istar);
				break;
			case HID:
				pb_time.setProgress(iPb_zong);
				// Star icons disappear on the first tick below each band: 3490 is just under 3500,
				// 1740 just under 1750, and 0 removes the last. These exact values are hit because
				// the score moves in steps of 10 from 5010.
				if (msg.arg1 == 3490) {
					iv_star3.setVisibility(View.INVISIBLE);
				} else if (msg.arg1 == 1740) {
					iv_star2.setVisibility(View.INVISIBLE);
				} else if (msg.arg1 == 0) {
					iv_star1.setVisibility(View.INVISIBLE);
				}

				break;
			
			//背景动画相关
			case PAOPAO_START:
				// Starts each bubble's frame animation and schedules its first rise after a random
				// 2 to 6 seconds, so the bubbles do not move in step.
				for (int i = 0; i < PAOPAO_COUNT; i++) {
					ImageView iv=(ImageView) rlWater.findViewById(PAOPAO_START_ID+i);
					AnimationDrawable ad=(AnimationDrawable) iv.getDrawable();
					ad.start();
					
					Message msg2=mHandler.obtainMessage();
					msg2.what=PAOPAO;
					msg2.arg1=PAOPAO_START_ID+i;
					
					mHandler.sendMessageDelayed(msg2, new Random().nextInt(4000)+2000);
				}
				
				break;
			case PAOPAO:
				// Moves one bubble upward, using offsets relative to its layout position, from
				// heightPixels+20dp to 90dp. It starts at a random x, drifts up to 50 dp either
				// way and takes 4 to 7 seconds, then queues the same message for when it ends. The
				// loop runs until onDestroy clears the handler.
				ImageView iv=(ImageView) rlWater.findViewById(msg.arg1);
				int startX=new Random().nextInt(dm.widthPixels);
				float endX=startX+(50-new Random().nextInt(100))*dm.density;
				TranslateAnimation ta=new TranslateAnimation(startX, endX, dm.heightPixels+20*dm.density, 90*dm.density);
				int time=new Random().nextInt(3000)+4000;
				ta.setDuration(time);
				
				Message msg2=mHandler.obtainMessage();
				msg2.what=PAOPAO;
				msg2.arg1=msg.arg1;
				iv.startAnimation(ta);
				mHandler.sendMessageDelayed(msg2, time);
				
				break;
			case MSG_PAUSE_START:
				// Shows the remaining pause time in whole seconds, rounded up: with 200 ticks
				// banked, the first tick leaves 199, shown as 199/10+1 = 20.
				btnPause.setText((((iPauseTime/10)+1))+"");
				btnPause.setBackgroundResource(R.drawable.plu_addtime2);
				break;
			case MSG_PAUSE_STOP:
				btnPause.setText("");
				btnPause.setBackgroundResource(R.drawable.btn_game_pause);
				break;
			// Advances one level and restarts the board like the next button does, except that
			// banked pause time is kept.
			case MSG_START_ACT:
				//停止计时器
				stopUpdateEat();
				//激活买的关的积分
				iScore =(MAX_SCORE+10);
				//激活买的关卡
				app.iCurLevel++;
				//生成下一关的menu
				initLevelImages();
				
				// 重建新的数据源到adapter中
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this, levelImages
						);
				gridview.setAdapter(myGridViewAdapter);
				//启动计时器
				startUpdateEat();
				dialogResult.dismiss();
				break;
			/** 验证结果 */
			case MSG_BUY_SOMETHING:
				// arg1 names the item bought; each one adds five uses and refreshes its counter
				// image. Other values are ignored.
				switch (msg.arg1) {
				case 16001:
					app.setPauseTimes(app.getPauseTimes() + 5);
					iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
					break;
				case 16002:
					app.setHelpTimes(app.getHelpTimes() + 5);
					iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
					break;
				default:
					break;
				}
				break;
			case TAG_BTN_PAUSE:
				// A new dialog is created each time and shown only if the activity is not
				// finishing.
				dialog_pause = new PauseDialog(GameActivity.this,R.style.MyDialog,mHandler);
				if (dialog_pause!=null && !dialog_pause.isShowing() && !isFinishing()) {
									dialog_pause.show();
				}
				break;
			case TAG_BTN_CONTINUE:
				// Resetting app.tag lets onPause raise the pause dialog again later. Nothing
				// restarts the timer here; ticks resume once focus returns to the game window.
				if (dialog_pause!=null && dialog_pause.isShowing() && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause=null;
					app.tag=0;
				}
				break;
			// Restart replays the same level: the clock, pause time and board are reset. A level
			// read from a string resource gets fresh random orientations from getStat.
			case TAG_BTN_RESTART:				
				if (dialog_pause!=null && dialog_pause.isShowing() && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause=null;
					app.tag=0;
				}
				
				//停止计时器
				stopUpdateEat();
				//激活重玩的积分
				iScore =(MAX_SCORE+10);
				//清空
				iPauseTime=0;
				
				//生成menu
				initLevelImages();
				// 重建新的数据源到adapter中
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this, levelImages);
				
				gridview.setAdapter(myGridViewAdapter);
				//启动计时器
				startUpdateEat();
				break;
				
			/**
			 * 使按钮可再次点击
			 */
			case BTN_ENABLE:
				btnPause.setClickable(true);
				butPlayHelp.setClickable(true);
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = false;
		// Back never calls super. Setting app.tag makes onPause skip the pause dialog while the
		// exit dialog is up. The exit dialog, and with it the tag, is offered only while btnRefresh
		// is enabled, and check() clears it for the win animation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (btnRefresh.isEnabled()) {
				app.tag=MSG_GAME_KEYDOWN;
				exitDialog();
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}
		return retVal;
	}

	/**
	 * Exit confirmation. Back and outside touches cannot cancel it, so one of its two buttons
	 * always runs and clears app.tag.
	 */
	private void exitDialog() {
		Dialog dialog_exit=new AlertDialog.Builder(GameActivity.this)
				.setTitle(R.string.dialog_gameexit)
				.setMessage(R.string.dialog_gameexit_content)
				.setPositiveButton(R.string.dialog_gameexit_yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						app.tag=0;
						Intent intent = new Intent(GameActivity.this,MenuActivity.class);
						startActivity(intent);
						GameActivity.this.finish();
					}
				})
				.setNegativeButton(R.string.dialog_gameexit_no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								app.tag=0;
							}
				}).create();
		
		dialog_exit.setCanceledOnTouchOutside(false);
		dialog_exit.setCancelable(false);
		
		dialog_exit.show();
	}

	/**
	 * Resets the round's display (stars, bar, level digits, the scene-2 start and end animations,
	 * the drained water) and fills levelImages. The first level of scenes 1 and 2 uses a fixed
	 * board plus a HelpView; other levels come from the string resource named scene<S>_level<L>.
	 */
	protected void initLevelImages() {
		gridview.setEnabled(true);
		// 设置难度星星
		iv_star1.setVisibility(View.VISIBLE);
		iv_star2.setVisibility(View.VISIBLE);
		iv_star3.setVisibility(View.VISIBLE);
		pb_time.setProgress(MAX_SCORE);
		iPb_zong=MAX_SCORE+10;
		
		// 显示的关卡
		showLevel();
		
		// Rewinds the start and end frame animations to their first frame and brings the water
		// layer back after the drain animation.
		if (app.iCurScene==2) {
			((AnimationDrawable) ((ImageView) (findViewById(R.id.endImageView))).getDrawable()).selectDrawable(0);
		 	((AnimationDrawable) ((ImageView) (findViewById(R.id.endImageView))).getDrawable()).stop();
		 	
		 	((AnimationDrawable) ((ImageView) (findViewById(R.id.ivStart))).getDrawable()).selectDrawable(0);
		 	((AnimationDrawable) ((ImageView) (findViewById(R.id.ivStart))).getDrawable()).stop();
		 	
		 	findViewById(R.id.rlWater).clearAnimation();
		}
		
		if (app.iCurScene==2 && app.iCurLevel==1){
			levelImages=new int[]{
					11,12,12,12,
					12,53,11,11,
					21,12,12,11,
					12,41,12,23,
					12,12,12,12,
					11,51,11,11,
					11,11,11,11,
					11,11,11,11
			};
			// Any previous help view is removed first, so replaying the level never stacks two.
			if (findViewById(HELP_ID)!=null) {
				rlGame.removeView(findViewById(HELP_ID));
			}
			
			HelpView helpView=new HelpView(this, dm);
			helpView.setId(HELP_ID);
			rlGame.addView(helpView);
		}else if (app.iCurScene==1 && app.iCurLevel==1){
			levelImages=new int[]{
					11,24,12,21,
					12,21,23,22,
					11,22,12,22,
					11,11,11,24,
					21,24,12,21,
					12,23,21,23,
					22,24,11,12,
					23,24,21,11
			};
			if (findViewById(HELP_ID)!=null) {
				rlGame.removeView(findViewById(HELP_ID));
			}
			
			HelpView helpView=new HelpView(this, dm);
			helpView.setId(HELP_ID);
			rlGame.addView(helpView);
		} else {
			// The string holds one digit per cell. A 0 becomes a random family from 1 to 5, and
			// getStat turns each digit into a tile code with a random orientation; e.g. "12" fills
			// cell 0 with 11 or 12 and cell 1 with one of 21 to 24.
			String name = "scene"+app.iCurScene+"_level"+app.iCurLevel;	
			String[] aString = getString(getResources().getIdentifier(name,"string",getPackageName())).split("");
			int al=aString.length;
			// Element i fills cell i; split("") gives no empty leading element on Java 8 and later.
			for (int i=0;i<al;i++) {
				if (aString[i]!=null && !aString[i].equals("")) {
					int iStat = Integer.parseInt(aString[i]);
					if (iStat==0) {
						iStat=new Random().nextInt(5)+1;
					}
					//生成
					aString[i]=String.valueOf(this.getStat(iStat));
					levelImages[i]=Integer.parseInt(aString[i]);
				}
			}
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the field is cleared to let startUpdateEat
	 * create a new one.
	 */
	private void stopUpdateEat(){
		if (tUpdateEat!=null) {
			tUpdateEat.cancel();
			tUpdateEat=null;
		}
	}
		
	public void startUpdateEat() {
		if (tUpdateEat==null) {
			// This Timer subclass posts ADEAT_STOP to mHandler each time it is cancelled.
			tUpdateEat = new Timer(){
			  public void cancel() {
					mHandler.sendEmptyMessage(ADEAT_STOP);
				  super.cancel();
			  }
			};
			ttUpdateEatTask = new MyTimerTask();
			// The first tick comes after 10 ms, then one every 100 ms. A timer that already exists
			// is kept, so repeated calls never stack timers.
			tUpdateEat.schedule(ttUpdateEatTask, 10, 100);
		
		}
	}
		
	/**
	 * Keeps the best score per level in the "score" preferences. The key is the level number alone
	 * for scene 1 and scene-level otherwise, e.g. scene 2 level 3 gives "2-3". A stored 0 counts
	 * as no record, and any save also flags the app for a later submit.
	 */
	public void saveScore(){
		//拼成当前关卡的key
		String ss=(app.iCurScene==1)?String.valueOf(app.iCurLevel):String.valueOf(app.iCurScene)+"-"+String.valueOf(app.iCurLevel);
		//查看上一次过关的积分
		int iOldScore= queryData.getInt(ss, 0);
		if (iScore>iOldScore || iOldScore==0) {
			saveData.putInt(ss,iScore);
			saveData.commit();
			app.gNeedSubmit=true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * 随机地图源
	 * @param i
	 * @return
	 */
	private int getStat(int i){
		// Maps a family digit to a tile code with a random orientation: 1 gives 11 or 12 at even
		// odds; 2, 3 and 5 give one of four codes at 25% each; 4 gives the cross 41. Any other
		// digit yields 0.
		double rand = Math.random();
		int iTemp = 0;
		switch (i) {
		case 1:
			if(rand<0.5){
				iTemp= 11;
			}else{
				iTemp= 12;
			}
			break;
		case 2:
			if(rand<0.25){
				iTemp= 21;
			}else if (rand<0.5) {
				iTemp= 22;
			}else if (rand<0.75) {
				iTemp= 23;
			}else {
				iTemp= 24;
			}
			break;
		case 3:
			if(rand<0.25){
				iTemp= 31;
			}else if (rand<0.5) {
				iTemp= 32;
			}else if (rand<0.75) {
				iTemp= 33;
			}else {
				iTemp= 34;
			}
			break;
		case 4:
			iTemp= 41;
			break;
		case 5:
			if(rand<0.25){
				iTemp= 51;
			}else if (rand<0.5) {
				iTemp= 52;
			}else if (rand<0.75) {
				iTemp= 53;
			}else {
				iTemp= 54;
			}
			break;
		default:
			break;
		}
		return iTemp;
	}
	
	/**
	 * Path found by the last check(). Each entry is {direction taken, cell, step}, where step
	 * counts cells from the inlet at cell 0; getIndex, inStack and the flow animation read it.
	 */
	private Stack<int[]> stack=new Stack<int[]>();
	
	/**
	 * Runs after every tap. Only boards whose cell 0 opens upward are searched, because water
	 * enters cell 0 from above. Success needs the search to reach the exit below cell 31 with no
	 * leak anywhere in the network.
	 */
	public void check() {
		if (levelImages[0] == 11 || levelImages[0] == 21 || levelImages[0] == 24 || levelImages[0] == 31
				|| levelImages[0] == 32 || levelImages[0] == 33 || levelImages[0] == 41) {
			// (数组中下标0为起点)
			stack.clear();
			isConnEnd = false;
			isLeak = false;
			iRunnableTemp=0;
			iRunnableMaxIndex=0;
			
			// Seed entry: cell 0 is entered moving down (+8), at step 0.
			int[] step={8,0,0};
			stack.addElement(step);
			findPath(0);
			
			// The deepest step sets how many flow stages there are and how long the scene-2 drain
			// lasts.
			for (int i = stack.size()-1; i >= 0; i--) {
				int value=stack.elementAt(i)[2];
				if (value>iRunnableMaxIndex) {
					iRunnableMaxIndex=value;
				}
			}
			
			// Disabling refresh also blocks the back-key exit dialog, and stopping the clock makes
			// the remaining score final.
			if (isConnEnd && !isLeak) {
				//让刷新按钮不能被点击
				btnRefresh.setEnabled(false);
				stopUpdateEat();
				mHandler.sendEmptyMessage(SUCCESS);
			}
		}
	}
	
	/**
	 * Depth-first walk: each opening of the tile at iPosition is tried in order through canMoveTo,
	 * which recurses into the neighbour. Cells are numbered row by row, eight per row, so -8 and 8
	 * mean up and down and -1 and 1 mean left and right. Codes 51 to 54 have no case, so such a
	 * cell ends its branch without setting any flag.
	 */
	public boolean findPath(int iPosition) {
		int direct[] = null;
		boolean retVal = false;	
		/*
		 * 11竖直(α) 12横向 21拐角(上右) 22拐角(右下) 23拐角(左下) 24拐角(左上) 31三通拐(左上下)
		 * 32三通拐(左上右) 33三通拐(右上下) 34三通拐(左右下) 41四通(上下左右) 
		 * */
		switch (levelImages[iPosition]) {
		case 11:
			direct = new int[] { -8, 8 };
			break;
		case 12:
			direct = new int[] { -1, 1 };
			break;
		case 21:
			direct = new int[] { -8, 1 };
			break;
		case 22:
			direct = new int[] { 8, 1 };
			break;
		case 23:
			direct = new int[] { -1, 8 };
			break;
		case 24:
			direct = new int[] { -1, -8 };
			break;
		case 31:
			direct = new int[] { -1, -8, 8 };
			break;
		case 32:
			direct = new int[] { -1, -8, 1 };
			break;
		case 33:
			direct = new int[] { 1, -8, 8 };
			break;
		case 34:
			direct = new int[] { -1, 1, 8 };
			break;
		case 41:
			direct = new int[] { -1, -8, 8, 1 };
			break;
		}

		if (direct != null) {
			int length = direct.length;
			for (int i = 0; i < length; i++) {
				int k = direct[i];
				// 起点不向上查找
				if (iPosition == 0 && k == -8) {
					continue;
				}
				// Once a leak is found the remaining openings are skipped, since the result is
				// already a failure.
				if (!isLeak) {
					if (canMoveTo(iPosition, k)) {
						retVal = true;
						break;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Step of the most recent entry for a cell, or 0 if the cell is not on the stack.
	 */
	private int getIndex(int posi){
		for (int i = stack.size()-1; i >= 0; i--) {
			int[] temp=stack.elementAt(i);
			if (posi==temp[1]) {
				return temp[2];
			}
		}
		return 0;
	}
	
	/**
	 * Keeps the walk from going back into a visited cell, which would otherwise bounce between two
	 * joined pipes forever; such a return is not a leak.
	 */
	private boolean inStack(int posi){
		for (int i = stack.size()-1; i >= 0; i--) {
			int[] temp=stack.elementAt(i);
			if (posi==temp[1]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * iRunnableTemp is the next step to animate and iRunnableMaxIndex the deepest step; check()
	 * resets both.
	 */
	int iRunnableTemp=0;
	int iRunnableMaxIndex=0;
	Runnable flowRunnable=new Runnable() {
		
		@Override
		public void run() {
			Message msg=mHandler.obtainMessage();
			msg.what=FLOW;
			msg.arg1=iRunnableTemp;
			// After the last step (deepest + 1) the counter resets, refresh is re-enabled and the
			// result dialog is sent: 140 ms later in scene 2, where the end animation starts,
			// otherwise 10 ms later. E.g. with deepest step 3, steps 0 to 3 animate 140 ms apart
			// and the fifth run sends DIALOG.
			if (iRunnableTemp==iRunnableMaxIndex+1) {
				iRunnableTemp=0;
				
				btnRefresh.setEnabled(true);
				//弹出胜利框
				mHandler.removeCallbacks(flowRunnable);
				 msg.what=DIALOG;
				 if (app.iCurScene==2) {
					 mHandler.sendMessageDelayed(msg, 140);
					 ((AnimationDrawable) ((ImageView) (findViewById(R.id.endImageView))).getDrawable()).start();
				}
				 else {
					 mHandler.sendMessageDelayed(msg, 10);
				}
			} else {
				mHandler.sendMessage(msg);
				iRunnableTemp++;
			}		
		}
	};
	
	/**
	 * Extends the path from origin by direct. If the neighbour accepts water from that side and is
	 * unvisited, it is pushed one step deeper than origin and walked. If it does not accept, or
	 * lies off the board or across a row edge, the opening is a leak, except for going down out of
	 * cell 31, which is the exit.
	 */
	private boolean canMoveTo(int origin, int direct) {
		int next = origin + direct;
		
		if (canMoveTo2(origin, direct)) {
			// A visited neighbour ends this branch without a leak.
			if (isLeak||inStack(next)) {
				return false;
			}
			int[] step={direct,next,getIndex(origin)+1};
			stack.addElement(step);
						
			return findPath(next);
		} else {
			// origin is a cell index here: 31 is the last cell, and +8 from it leaves the board at
			// the exit.
			if (origin == 31 && direct == 8) {
				isConnEnd = true;
				
			} else {
				isLeak = true;
				
			}
			return false;
		}
	}

	/**
	 * True if pos+dir is on the board, does not wrap across a row edge, and holds a tile with an
	 * opening facing back toward pos. Each list holds the codes open on that side; e.g. moving
	 * down (+8) needs a tile open upward: 11, 21, 24, 31, 32, 33, the cross 41, and 52.
	 */
	private boolean canMoveTo2(int pos, int dir) {
		if (pos + dir >= 0 && pos + dir < 32) {
			/*
			 * 11竖直(α) 12横向 21拐角(上右) 22拐角(右下) 23拐角(左下) 24拐角(左上) 31三通拐(左上下)
			 * 32三通拐(左上右) 33三通拐(右上下) 34三通拐(左右下) 41四通(上下左右) 
			 * */
			int[] allowed = null;
			switch (dir) {
			case -8:
				allowed = new int[] { 11, 23, 22, 31, 33, 34, 54, 41 };
				break;
			case -1:
				// Column 0 has no left neighbour; pos-1 would be the end of the previous row.
				if (pos % 8 != 0) {
					allowed = new int[] { 12, 21, 22, 32, 33, 34, 53, 41 };
					break;
				}
				return false;
			case 1:
				// Column 7 has no right neighbour; pos+1 would start the next row.
				if ((pos % 8) != 7) {
					allowed = new int[] { 12, 24, 23, 32, 31, 34, 51, 41 };
					break;
				}
				return false;
			case 8:
				allowed = new int[] { 11, 21, 24, 32, 33, 31, 52, 41 };
				break;
			}
			// binarySearch needs a sorted array, and the lists are written unsorted.
			Arrays.sort(allowed);
			return Arrays.binarySearch(allowed, levelImages[pos + dir]) >= 0;
		}
		return false;
	}
	
	/**
	 * Collects every path entry at one step, so the branches of a tee or cross fill in the same
	 * stage.
	 */
	private Stack<int[]> getStackByIndex(int index){
		Stack<int[]> s=new Stack<int[]>();
		for (int[] integers:stack) {
			if (integers[2]==index) {
				s.add(integers);
			}
		}
		
		return s;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Read by the timer thread on each tick.
		bFocus = hasFocus;
	}
	
	/**
	 * Maps a touch-down to the child view under it and uses the child index as the cell index. The
	 * event is always consumed.
	 */
	class ItemTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int position = -1;
			// 查到是哪一个图片被点击
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int iCount = gridview.getChildCount();
				for (int i = 0; i < iCount; i++) {
					Rect ButtonRect = new Rect();
					gridview.getChildAt(i).getHitRect(ButtonRect);
					if (ButtonRect.contains(x, y)) {
						position = i;
						break;
					}
				}
				
				if (position>=0 && iCount!=position) {
					
					// While a help overlay is shown, only the cells it lists accept taps, and each
					// is removed from the list once tapped; tapping the last one removes the
					// overlay. All other taps are swallowed.
					HelpView helpView=(HelpView) findViewById(HELP_ID);
					if (helpView!=null) {//如果有提示
						if (helpView.arrData.contains(position)) {//且某按钮被按
							if (helpView.arrData.size()>1)//还能删
							{
								// The cast selects removal of the matching value rather than the
								// element at that index.
								helpView.arrData.remove((Integer)position);
							} else {//不能删了就把提示框删掉
								rlGame.removeView(helpView);
							}
						} else {
							return true;
						}
					}
					
					MyImageView imageView = (MyImageView) gridview.getChildAt(position);
					
					SoundPlayer.playSound(R.raw.item);
					/*
					 * 11竖直(α) 12横向 21拐角(上右) 22拐角(右下) 23拐角(左下) 24拐角(左上) 31三通拐(左上下)
					 * 32三通拐(左上右) 33三通拐(右上下) 34三通拐(左右下) 41四通(上下左右) 
					 * */
					switch (levelImages[position]) {
					
						case 11:
							levelImages[position] = 12;
							break;
						case 12:
							levelImages[position] = 11;
							break;
						case 21:
							levelImages[position] = 22;
							break;
						case 22:
							levelImages[position] = 23;
							break;
						case 23:
							levelImages[position] = 24;
							break;
						case 24:
							levelImages[position] = 21;
							break;
						case 31:
							levelImages[position] = 32;
							break;
						case 32:
							levelImages[position] = 33;
							break;
						case 33:
							levelImages[position] = 34;
							break;
						case 34:
							levelImages[position] = 31;
							break;
						case 41:
							levelImages[position] = 41;
							break;
						case 51:
							levelImages[position] = 52;
							break;
						case 52:
							levelImages[position] = 53;
							break;
						case 53:
							levelImages[position] = 54;
							break;
						case 54:
							levelImages[position] = 51;
							break;
						}

					// The codes above cycle 11 and 12, 21 to 24, 31 to 34 and 51 to 54, wrapping
					// to the first of each group; 41 stays the same. The view is updated before
					// check() reads levelImages.
					imageView.setiStat(levelImages[position]);
					check();
				}
			}
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dialog_home:
			// 主界面
			dialogResult.dismiss();
			Intent intent = new Intent(GameActivity.this, MenuActivity.class);
			startActivity(intent);
			GameActivity.this.finish();
			break;
		case R.id.btn_dialog_again:
			// 再来一次
			//停止计时器
			stopUpdateEat();
			//激活重玩的积分
			iScore =(MAX_SCORE+10);
			//清空
			iPauseTime=0;
			//生成menu
			initLevelImages();
			// 重建新的数据源到adapter中
			myGridViewAdapter = new MyGridViewAdapter(GameActivity.this, levelImages
					);
			gridview.setAdapter(myGridViewAdapter);
			//启动计时器
			startUpdateEat();
			dialogResult.dismiss();
			break;
		case R.id.btn_dialog_next:
			// If no resource exists for the next level of this scene, the scene is finished and
			// the player goes to SceneActivity.
			if (getResources().getIdentifier(
					("scene"+app.iCurScene+"_level"+(app.iCurLevel+1)), "string", getPackageName())==0) {
				intent=new Intent(GameActivity.this,SceneActivity.class);
				startActivity(intent);
				this.finish();
				return;
			}
			
			
			// Moving on from level 5 needs the scene unlocked first; until then a popup offers the
			// purchase instead of advancing.
			if (app.iCurLevel==5 && !((PlumberApp)getApplicationContext()).isOpen()) {
				final Dialog dialog=new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.dialog_pop);
				Button btn_jihuo=(Button) dialog.findViewById(R.id.btn_jihuo);
				btn_jihuo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (dialog!=null && dialog.isShowing() && !isFinishing()) {
							dialog.cancel();
							
							new PayDialog(GameActivity.this, mHandler, MSG_START_ACT,R.drawable.pay_title_full,
									9, 400);
							
						}
					}
				});
			
                if ( dialog!=null && !dialog.isShowing() && !isFinishing()) {
                	dialog.show();
				}
			} else {
				//停止计时器
				stopUpdateEat();
				//激活重玩的积分
				iScore =(MAX_SCORE+10);
				//清空
				iPauseTime=0;
				//激活买的关卡
				app.iCurLevel++;
				//生成menu
				initLevelImages();
				// 重建新的数据源到adapter中
				myGridViewAdapter = new MyGridViewAdapter(GameActivity.this, levelImages
						);
				gridview.setAdapter(myGridViewAdapter);
				//启动计时器
				startUpdateEat();
				dialogResult.dismiss();
			}
			
			break;
		case R.id.btn_pause:
			mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			break;
		case R.id.btnPause:
			if (app.getPauseTimes()>0) {
				synchronized (GameActivity.this) {
					// Adds 200 ticks (20 seconds) of frozen clock under the lock shared with the
					// timer thread. With no pauses left, a PayDialog offers more, and btnPause
					// stays unclickable until BTN_ENABLE.
					iPauseTime=iPauseTime+200;
				}
				app.setPauseTimes(app.getPauseTimes()-1);
				iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			}else {				
				btnPause.setClickable(false);
				new PayDialog(GameActivity.this, mHandler, MSG_BUY_SOMETHING, 
						R.drawable.buyplupause, app.iArrID[0], app.iArrPrice[0]);
			}
			break;
		case R.id.butPlayHelp:
			if (app.getHelpTimes()>0) {
				Intent intentHelp=new Intent(this,WebViewActivity.class);
				String sName;
				// The help page URL is filled from R.string.url_help with 1 for a CN locale,
				// otherwise 2, plus scene_level, e.g. 2_5; each opening spends one help use.
				if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
					sName="1";
					System.out.println("i am Chinese odododo");
				}else {
					sName="2";
					System.out.println("i am other language sisieiei");
				}
				String sUrl=String.format(getResources().getString(R.string.url_help),sName,app.iCurScene+"_"+app.iCurLevel );
				intentHelp.putExtra("url", sUrl);
				System.out.println(sUrl);
				intentHelp.putExtra("title", getResources().getString(R.string.app_name));
				startActivity(intentHelp);
				 
				app.setHelpTimes(app.getHelpTimes()-1);
				iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
				
			}else {
				
				butPlayHelp.setClickable(false);
				new PayDialog(this, mHandler, MSG_BUY_SOMETHING, 
						R.drawable.buypluhelp, app.iArrID[1], app.iArrPrice[1]);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up a drawable named prefix followed by index, e.g. ("img_bizhi", 7) gives img_bizhi7;
	 * getIdentifier returns 0 if no such drawable exists.
	 */
	private int iResID(String sfix,int index) {
		Resources res = getResources();
		String sID = String.format(Locale.US, "%s%d", sfix,index);
		return res.getIdentifier(sID, "drawable", getPackageName());
	}

}
