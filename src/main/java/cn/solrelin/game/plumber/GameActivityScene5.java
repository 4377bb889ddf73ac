/*
 * Runs one level of a pipe puzzle on an 8-by-4 board whose cells are numbered row by row from 0 to
 * 31. A feeder thread asks the main-thread handler for a new tile every 3 s. mRunnable slides the
 * tiles left along a conveyor, and touch events drag them onto empty cells or into the machine, or
 * rotate and bomb tiles already on the board. After every change, check() walks the pipes through
 * findPath and canInto, from the inlet tiles (ids -2 and -1) to the outlet tiles (32 and 33). On
 * success, setiFlowid numbers the path in waves and MSG_FLOW animates it wave by wave before
 * scoring, while a countdown bar that runs whenever the conveyor is full ends the level as a loss
 * at zero.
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
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.help.HelpView5;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.pipe.ItemImgView;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

  public class GameActivityScene5 extends Activity {

	/**
	 * Application-wide state read and written here: current scene and level, bomb and clear
	 * counts, stars, unlock level and the tag that onPause checks.
	 */
	private PlumberApp app;
	/**
	 * Preferences file holding the best score per level under the key "scene-level", for example
	 * "5-12"; saveScore reads and writes it.
	 */
	private SharedPreferences queryData;
	private SharedPreferences.Editor saveData;
	/**
	 * Bitmap cache keyed by type as text. NEW_INTO_OUT_IMG reads "502" and "1502" from it, and
	 * onDestroy recycles every entry.
	 */
	public HashMap<String, Bitmap> arrData;
	public DisplayMetrics dm;
	public RelativeLayout rl_Pipe, rl_chuansongdai;
	/**
	 * Top-left pixel of each board cell, indexed by cell id; initMap fills all 32 through
	 * getPointWithIndex.
	 */
	public Point[] arrPipes = new Point[32];
	public Point[] arrPipes1 = new Point[32];
	/**
	 * Scratch value for mRunnable's per-tile left margin.
	 */
	int iLeft = 0;
	/**
	 * newImg holds the conveyor tiles in order, arrTuoDongImg the dragged copy, and arrUseImg
	 * every board tile, including the inlet, outlet and preset ones. arrFlowWater holds the tiles
	 * on the found path, arrFlowWater1 and arrFlowWater2 the current and next numbering wave, and
	 * arrHuiImg the overlays.
	 */
	private ArrayList<ItemImgView> newImg, arrTuoDongImg, arrUseImg, arrFlowWater, arrFlowWater1, arrFlowWater2, arrHuiImg;
	/**
	 * The board is 8 columns by 4 rows of 50 dp cells, so id = row * 8 + column, and id % 8 and id
	 * / 8 give the column and row.
	 */
	private static final int ITEM_COL = 8;
	private static final int ITEM_ROW = 4;
	private static final int ITEM_W = 50;
	private static final int ITEM_H = 50;
	public static final int INTO_STATE_LEVEL = 0;
	public static final int INTO_STATE_NEXTLEVEL = 1;
	public static final int INTO_STATE_BACKLEVEL = 2;
	public static final int INTO_STATE_REPLAY = 3;
	/**
	 * Tells onResume what to do when the screen returns. This class only ever resets it to
	 * INTO_STATE_LEVEL, so the other values are set from outside.
	 */
	public static int iIntoState;
	private static final int MSG_WAIT = 100;
	private static final int MSG_PROCESS = 101;
	private static final int MSG_FLOW = 102;
	private static final int MSG_BLOOD = 103;
	private static final int MSG_BLOOD_SETMAX = 104;
	private static final int MSG_TIME = 105;
	private static final int MSG_HELP2 = 106;
	/**
	 * Scoring window in seconds; saveScore awards 50 points per second left.
	 */
	private static final int ITIME = 120;
	private static final int MSG_BUY_SOMETHING = 100001;
	private final int TAG_BTN_PAUSE = 200001;
	private final int  TAG_BTN_CONTINUE = 200002;
	private final int  TAG_BTN_RESTART = 200003;
	private Dialog dialog_pause;
	private int iShu;
	/**
	 * bBlood and bSetBarMax pass the countdown between mRunnable and MSG_BLOOD. bBackLevel is
	 * cleared only in onDestroy and gates MSG_FLOW and MSG_BLOOD. bHome is true while the window
	 * lacks focus. bliantongchushiugou records that the walk reached the outlet.
	 */
	private boolean bBlood, bSetBarMax, bBackLevel, bHome, bliantongchushiugou;
	/**
	 * iTime counts whole seconds through MSG_TIME; iScore is set by saveScore.
	 */
	private int iTime, iScore;
	public static final int BTN_ENABLE = 6666666;
	private static final int MSG_GAME_KEYDOWN = 10009;// 退出按键信息
	private static final int NEW_IMG = 0x01;// 添加管道
	private static final int NEW_INTO_OUT_IMG = 0x02;// 初始化管道
	/**
	 * Preset cells of the level and their types, parsed by initMap; both stay null on levels
	 * without presets.
	 */
	private int[] Position = null, Type = null;
	/**
	 * iSelectIndex is the touched board cell (100 for the machine, -1 for none), iSelectSlot the
	 * touched conveyor slot, iIndex the dragged tile's index in newImg, and iPosition the inlet
	 * row 0 to 3.
	 */
	private int iSelectIndex = -1, iSelectSlot = -1, iIndex = -1, iPosition;
	/**
	 * bDown marks a drag in progress, bmThread is true until mRunnable has been started,
	 * bmThreadpause lets the conveyor move and spawn, and bFirst marks the scripted tutorial
	 * phase.
	 */
	private boolean bDown = false, bmThread, bmThreadpause, bFirst;
	/**
	 * Pixel origin of the board, which is centred as a 400 by 200 dp block.
	 */
	private int posItemX, posItemY;
	private AnimationDrawable animationDrawable, animationDrawable1, animationDrawableshou;
	/**
	 * Set by success(); it blocks touches, stops MSG_TIME and is sent to the result screen as the
	 * win flag.
	 */
	public boolean bOver;
	/**
	 * True once the machine's explosion animation has started, so MSG_BLOOD moves on to the loss
	 * screen.
	 */
	private boolean bjiqibaozha;
	/**
	 * bMachineIdle is true while the machine can take a tile. bkeyituodong false blocks dragging
	 * during the level 1 tutorial.
	 */
	private boolean bMachineIdle, bkeyituodong = true;
	private Random random;
	private float fWindowWidth;
	private ProgressBar pbar_blood;
	/**
	 * Next flow step for MSG_FLOW to animate; it is reset to 0 on restart and replay.
	 */
	private int iFlow = 0;
	private RelativeLayout relLayout, rel_help;
	private ImageButton btn_pause;
	private ImageButton img_btn_PlaySound, img_btn_bomb,img_btn_bomb_select, img_btn_clear;
	private ImageView iv_main_guanka_scene, iv_main_guanka_level1, iv_main_guanka_level2, iv_main_guanka_level3; // 顯示當前關卡
	private ImageView img_chuansongdai1, img_chuansongdai2, img_jiqi, shou1, move_case, img_shou;
	private ImageView iv_ClearTimes, iv_BoomTimes;
	/**
	 * 當前得分的星號個數
	 */
	private int oldcount, iXing;
	
	/**
	 * Builds the level in order: preferences and metrics, views and listeners, belt scrolling
	 * (Change), board layout (initMap), help for levels 1, 2 and 6, then the feeder thread and the
	 * idle machine animation. Any exception during this step sends the player back to
	 * MainActivity.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			fWindowWidth = getWindowManager().getDefaultDisplay().getWidth();
	
			app = (PlumberApp) getApplication();
	
			queryData = getSharedPreferences("score", 0);
			saveData = queryData.edit();
	
			arrData = new HashMap<String, Bitmap>();
	
			bBlood = true;
	
			bSetBarMax = false;
	
			bBackLevel = true;
			bHome = false;
			iTime = 0;
			dm = getApplicationContext().getResources().getDisplayMetrics();
			// Centres the board, for example on an 800 px wide screen at density 1.5: (800 - 400 *
			// 1.5) / 2 = 100 px.
			posItemX = (int) (((float) dm.widthPixels - (400.0f * dm.density)) / 2.0f);
			posItemY = (int) (((float) dm.heightPixels - (200.0f * dm.density)) / 2.0f);
	        app.iCurLevel = ((PlumberApp) getApplicationContext()).getiCurLevel();
			rl_chuansongdai = (RelativeLayout) findViewById(R.id.rl_chuansongdai);
			newImg = new ArrayList<ItemImgView>();
			arrTuoDongImg = new ArrayList<ItemImgView>();
			arrUseImg = new ArrayList<ItemImgView>();
			arrFlowWater = new ArrayList<ItemImgView>();
			arrFlowWater1 = new ArrayList<ItemImgView>();
			arrFlowWater2 = new ArrayList<ItemImgView>();
			arrHuiImg = new ArrayList<ItemImgView>();
			random = new Random();
	
			bmThread = true;
			bmThreadpause = true;
		
			setContentView(R.layout.game_5);
		
			relLayout = (RelativeLayout) findViewById(R.id.rlGame5);

			pbar_blood = (ProgressBar) findViewById(R.id.pbar_blood);
			img_chuansongdai1 = (ImageView) findViewById(R.id.img_chuansongdai1);
			img_chuansongdai2 = (ImageView) findViewById(R.id.img_chuansongdai2);
			img_jiqi = (ImageView) findViewById(R.id.img_jiqi);
			btn_pause = (ImageButton) findViewById(R.id.btn_pause);
			img_btn_PlaySound = (ImageButton) findViewById(R.id.img_btn_PlaySound);
			img_btn_bomb = (ImageButton) findViewById(R.id.img_btn_bomb);
			img_btn_bomb_select = (ImageButton) findViewById(R.id.img_btn_bomb_select);
			img_btn_clear  = (ImageButton) findViewById(R.id.img_btn_clear);
			rel_help = (RelativeLayout) findViewById(R.id.rel_help);
			move_case = (ImageView) findViewById(R.id.move_case);
			img_shou = (ImageView) findViewById(R.id.img_shou);
	
			btn_pause.setOnClickListener(mClick);
			img_btn_PlaySound.setOnClickListener(mClick);
			img_btn_bomb.setOnClickListener(mClick);
			img_btn_bomb_select.setOnClickListener(mClick);
			img_btn_clear.setOnClickListener(mClick);

			iv_main_guanka_scene = (ImageView) findViewById(R.id.iv_main_guanka_scene);
			// Resource names are built by iResID; scene 5, for example, resolves to img_bizhi5.
			iv_main_guanka_scene.setBackgroundResource(iResID("img_bizhi",app.iCurScene));
			iv_main_guanka_level1 = (ImageView) findViewById(R.id.iv_main_guanka_level1);
			iv_main_guanka_level2 = (ImageView) findViewById(R.id.iv_main_guanka_level2);
			iv_main_guanka_level3 = (ImageView) findViewById(R.id.iv_main_guanka_level3);

			iv_ClearTimes = (ImageView) findViewById(R.id.iv_ClearTimes);
			// Item counters are drawn as an image per count, for example img_daoju3 for three
			// clears left.
			iv_ClearTimes.setBackgroundResource(iResID("img_daoju",app.getClearTimes()));
			
			iv_BoomTimes = (ImageView) findViewById(R.id.iv_BoomTimes);
			iv_BoomTimes.setBackgroundResource(iResID("img_daoju",app.getBoomTimes()));

			if (SoundPlayer.isMusicSt()) {
				img_btn_PlaySound.setImageResource(R.drawable.soundon_2);
			} else {
				img_btn_PlaySound.setImageResource(R.drawable.soundoff_2);
			}
	
			// Both steps must come after the views are bound, since they start animations on them
			// and set their visibility.
			Change();
			initMap();
	
			// Level 1 starts with dragging blocked; mRunnable unblocks it once the first scripted
			// tile reaches the centre of the screen.
			if (app.iCurLevel == 1) {
				bkeyituodong = false;
				rel_help.addView(new HelpView5(GameActivityScene5.this, dm, app.iCurLevel));
				bFirst = true;
			} else if (app.iCurLevel == 6) {
				rel_help.addView(new HelpView5(GameActivityScene5.this, dm, app.iCurLevel));
			} else if (app.iCurLevel == 2) {
				rel_help.addView(new HelpView5(GameActivityScene5.this, dm, app.iCurLevel));
			}
	
			// Every 3 s, if fewer than 7 tiles wait on the conveyor, a new one is requested
			// through the handler, which does all view work. On levels 1 and 2 iShu counts these
			// requests so the first two tiles can be scripted. No request is made while the
			// conveyor is stopped, since NEW_IMG would drop it and a scripted tile would be lost.
			thread = new Thread() {
				public void run() {
					while (true) {
						try {
							if (newImg.size() < 7 && bmThreadpause) {
								handler.sendEmptyMessageDelayed(NEW_IMG, 200);
								if (app.iCurLevel == 1 || app.iCurLevel == 2) {
									iShu = iShu + 1;
								}
							}
							sleep(3 * 1000);
						} catch (InterruptedException e) {
							// onDestroy interrupts it: the thread ends with the screen.
							return;
						}
					}
				}
			};
			// bMachineIdle is also set by the MSG_WAIT sent just below; setting it here lets the
			// machine accept a tile before that message arrives.
			thread.start();
			bMachineIdle = true;
			iIntoState = INTO_STATE_LEVEL;
			handler.sendEmptyMessageDelayed(MSG_WAIT, 100);
		} catch (Exception e) {
			Intent intent = new Intent(GameActivityScene5.this, MainActivity.class);
			startActivity(intent);
			finish();
		
		}
	}
	
	// 按鈕事件
	View.OnClickListener mClick = new View.OnClickListener() {
		// Routes taps on the sound, pause, bomb, bomb-armed and clear buttons; buying goes through
		// PayDialog, whose reply arrives as MSG_BUY_SOMETHING.
		public void onClick(View v) {
			if (v.getId() == R.id.img_btn_PlaySound) {
				// Flips the global music flag, then shows the icon that matches the new state.
				SoundPlayer.setMusicSt((SoundPlayer.isMusicSt()) ? false : true);
				if (SoundPlayer.isMusicSt()) {
					img_btn_PlaySound.setImageResource(R.drawable.soundon_2);
				} else {
					img_btn_PlaySound.setImageResource(R.drawable.soundoff_2);
				}
			} else if (v.getId() == R.id.btn_pause) {
				handler.sendEmptyMessage(TAG_BTN_PAUSE);
			} else if (v.getId() == R.id.img_btn_bomb) {
				// Showing img_btn_bomb_select arms the bomb, and onTouchEvent then destroys the
				// next tapped board tile instead of rotating it.
				img_btn_bomb_select.setVisibility(View.VISIBLE);
				img_btn_bomb_select.setClickable(false);
				if (app.getBoomTimes() ==0) {
					new PayDialog(GameActivityScene5.this, handler,MSG_BUY_SOMETHING, R.drawable.buypluboom, app.iArrID[4],app.iArrPrice[4]);
				}
			} else if (v.getId() == R.id.img_btn_bomb_select) {
				// Tapping the armed overlay disarms the bomb again.
				img_btn_bomb_select.setVisibility(View.GONE);
				if (app.getBoomTimes() ==0) {
					new PayDialog(GameActivityScene5.this, handler,MSG_BUY_SOMETHING, R.drawable.buypluboom, app.iArrID[4],app.iArrPrice[4]);
				}
			} else if (v.getId() == R.id.img_btn_clear) {
				if (app.getClearTimes() > 0 ) {
					// The clear item empties the whole conveyor. The ids of newImg are dropped
					// with the list, so the next spawn starts again at id 0.
					for(int i=0;i< newImg.size(); i++ ) {
						relLayout.removeView(newImg.get(i));
					}
					newImg.clear();
					app.setClearTimes(app.getClearTimes()-1);
					iv_ClearTimes.setBackgroundResource(iResID("img_daoju",app.getClearTimes()));

				} else {
					// The button stays unclickable until a BTN_ENABLE message arrives.
					img_btn_clear.setClickable(false);
					new PayDialog(GameActivityScene5.this, handler,MSG_BUY_SOMETHING, R.drawable.buypluclear, app.iArrID[5],app.iArrPrice[5]);
				}
			}


		}
	};
	
	public Handler handler = new Handler() {
		// Every view change in the game runs here on the main thread; the feeder thread and the
		// timers only post message codes.
		public void handleMessage(Message msg) {
			if(msg.what==MSG_BUY_SOMETHING) { 
				switch(msg.arg1){
				case 16005:
					// 购买航弹
					app.setBoomTimes(app.getBoomTimes()+5);
					iv_BoomTimes.setBackgroundResource(iResID("img_daoju",app.getBoomTimes()));
					break;
				case 16006:
					// 购买清除道具
					app.setClearTimes(app.getClearTimes()+5);
					iv_ClearTimes.setBackgroundResource(iResID("img_daoju",app.getClearTimes()));
					
					break;
				}
			} else if (msg.what == NEW_IMG) {
				// Requests are ignored while the window lacks focus or the conveyor is stopped.
				if (!bHome && bmThreadpause) {
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
					// iShu is the feeder thread's count of requests, so the first and second
					// requests give the scripted tiles.
					if (app.iCurLevel == 1 && bFirst) {
						if (iShu == 1) {
							img.setType(509);
						} else if (iShu == 2) {
							img.setType(512);
						} else {
							// nextInt(15) + 1 gives 1 to 15, so the random types span 501 to 515.
							img.setType(500 + random.nextInt(15) + 1);
						}
					} else if (app.iCurLevel == 2) {
						if (iShu == 1) {
							img.setType(511);
						} else if (iShu == 2) {
							img.setType(502);
						} else {
							img.setType(500 + random.nextInt(15) + 1);
						}
					} else {
						img.setType(500 + random.nextInt(15) + 1);
					}
					Bitmap bitmap = img.getBitmap();
					img.setImageBitmap(bitmap);
					img.setNormalBitmap(bitmap);
					// The id is the tile's position in newImg. shiftNewImgIds keeps this true after
					// removals, and iIndex relies on it when indexing newImg.
					img.setid(newImg.size());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
					// New tiles start right of the board on the conveyor row, 210 dp below the
					// board's top, and mRunnable moves them left to their slots.
					params.setMargins((int) (posItemX + 410.f * dm.density), (int) (posItemY + 210.f * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
					if (app.iCurLevel == 1 && bFirst) {
						// While the tutorial runs, only the two scripted requests place a tile, so
						// the conveyor holds just those two.
						if (iShu < 3) {
							relLayout.addView(img, params);
							newImg.add(img);
						}
					} else {
						relLayout.addView(img, params);
						newImg.add(img);
					}

					// The first tile starts the conveyor loop; bmThread keeps it from being posted
					// twice.
					if (bmThread) {
						handler.post(mRunnable);
						bmThread = false;
					}
				}
			} else if (msg.what == NEW_INTO_OUT_IMG) {

				// Builds the two inlet tiles left of row iPosition: i = 1 gives id -2, two cells
				// left, at flow step 0; i = 2 gives id -1, one cell left, at step 1, with before
				// id -2. They are marked flowed, so setiFlowid starts numbering at step 2.
				for (int i = 1; i <= 2; i++) {
					Bitmap bitmap;
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					ItemImgView img1 = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
					img.setType(502);
					bitmap = img.getBitmap();
					img.setImageBitmap(bitmap);
					img.setNormalBitmap(bitmap);
					img1.setType(1502);
					bitmap = img1.getBitmap();
					img1.setImageBitmap(bitmap);
					img.setid(i - 3);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
					params.setMargins((int) (posItemX - (3 - i) * ITEM_W * dm.density), (int) (posItemY + iPosition * ITEM_H * dm.density), -(int) (ITEM_W * dm.density),
							-(int) (ITEM_H * dm.density));
					relLayout.addView(img, params);
					relLayout.addView(img1, params);
					arrUseImg.add(img);
					arrHuiImg.add(img1);
					
					arrUseImg.get(getarrUseImgid(i - 3)).setiFlow(-(1 - i));
					arrUseImg.get(getarrUseImgid(i - 3)).setiBeforeid(i - 4);
					arrUseImg.get(getarrUseImgid(i - 3)).setbFlow(true);
					
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(i - 3)));
					
				}

				// The outlet pipes 32 and 33 sit right of the board on row 0, beside cell 7. They
				// are built only when both 502 bitmaps are already held in arrData, and success()
				// looks them up by id.
				if (arrData.containsKey("1502") && arrData.containsKey("502")) {
					Bitmap bitmap, bitmap1;
					bitmap = arrData.get("502");
					bitmap1 = arrData.get("1502");
					for (int i = 0; i < 2; i++) {
						ItemImgView img = new ItemImgView(GameActivityScene5.this);
						ItemImgView img1 = new ItemImgView(GameActivityScene5.this);
						img.setMinimumHeight((int) (ITEM_H * dm.density));
						img.setMinimumWidth((int) (ITEM_W * dm.density));
						img.setImageBitmap(bitmap);

						img.setType(502);
						img1.setImageBitmap(bitmap1);

						img.setNormalBitmap(bitmap);

						img.setid(32 + i);

						img.setbFlow(true);

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
						// The outlet pair sits on the board's top row, right of the 400 dp board,
						// one cell apart.
						params.setMargins((int) (posItemX + 400.f * dm.density + i * ITEM_W * dm.density), posItemY, -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
						relLayout.addView(img, params);
						relLayout.addView(img1, params);
						arrUseImg.add(img);
						arrHuiImg.add(img1);
					}
				}

				if (Position != null) {
					for (int i = 0; i < Position.length; i++) {
						// Type 11 marks an obstacle; any other type is a fixed pipe with a grey
						// overlay of type + 1000.
						if (Type[i] != 11) {
							ItemImgView img = new ItemImgView(GameActivityScene5.this);
							ItemImgView img1 = new ItemImgView(GameActivityScene5.this);
							img.setMinimumHeight((int) (ITEM_H * dm.density));
							img.setMinimumWidth((int) (ITEM_W * dm.density));
							img.setType(Type[i]);
	
							Bitmap bitmap = img.getBitmap();
							img.setImageBitmap(bitmap);
	
							img1.setType(Type[i] + 1000);
							bitmap = img1.getBitmap();
							img1.setImageBitmap(bitmap);
	
							img.setid(Position[i]);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
							params.setMargins(arrPipes[Position[i]].x, arrPipes[Position[i]].y, -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));	
							relLayout.addView(img, params);
							relLayout.addView(img1, params);
							arrUseImg.add(img);
							arrHuiImg.add(img1);
						} else {
							// An obstacle gets only a background drawable and no overlay. It still
							// sits in arrUseImg, so drops onto its cell are refused, and it is
							// listed in Position, so findPosition blocks taps on it.
							ItemImgView imgzhangai = new ItemImgView(GameActivityScene5.this);
							imgzhangai.setBackgroundResource(R.drawable.zhangai);								
							imgzhangai.setid(Position[i]);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
							params.setMargins(arrPipes[Position[i]].x, arrPipes[Position[i]].y, -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));	
							relLayout.addView(imgzhangai, params);
							arrUseImg.add(imgzhangai);
						}
					}
				}
			} else if (msg.what == MSG_WAIT) {
				// Idle state: the machine accepts a tile again and plays its waiting loop.
				bMachineIdle = true;
				img_jiqi.setBackgroundResource(R.anim.jiqi_wait);
				animationDrawable = (AnimationDrawable) img_jiqi.getBackground();
				animationDrawable.start();
			} else if (msg.what == MSG_PROCESS) {
				// Marks the machine busy; MSG_WAIT, sent 4 s later, sets bMachineIdle again.
				bMachineIdle = false;
				img_jiqi.setBackgroundResource(R.anim.jiqi_process);
				animationDrawable1 = (AnimationDrawable) img_jiqi.getBackground();
				animationDrawable1.start();
				handler.sendEmptyMessageDelayed(MSG_WAIT, 4 * 1000);
			} else if (msg.what == MSG_FLOW) {

				// Plays one flow step every 130 ms, and only while the window has focus and the
				// activity has not been destroyed.
				if (!bHome) {
					if (bBackLevel) {
						if (arrFlowWater.size() > 3) {
							arrFlowWater.get(3).setiBeforeid(-1);

							ArrayList<ItemImgView> arrlist = new ArrayList<ItemImgView>();
			
							int iMax = getMAXiFlow();
			
							// Each tick animates every path tile whose step equals iFlow. With a
							// highest step of 12, for example, that is 13 ticks, about 1.7 s.
							if (iFlow <= iMax) {
								arrlist = getFlow(iFlow);
								for (int i = 0; i < arrlist.size(); i++) {
									int iType = arrlist.get(i).getType();
									int id = arrlist.get(i).getid();
									int iBeforeid = arrlist.get(i).getiBeforeid();
									arrlist.get(i).Flow(iType, id, iBeforeid);
								}
								// Empties the temporary wave list before the next tick builds a
								// new one.
								arrlist.removeAll(arrlist);
								iFlow++;
								handler.sendEmptyMessageDelayed(MSG_FLOW, 130);
							} else {
								// Past the last step the level is won: the score is saved, stars
								// are awarded, the next level is unlocked and the result screen
								// opens.
								if (bOver)
									SoundPlayer.pauseMusicGo();
								bBlood = false;
								bSetBarMax = false;
								oldcount = app.getPerLevelXingXing(app.iCurScene, app.iCurLevel);
								saveScore();
								int icount = app.getPerSceneXingXing(app.iCurScene);
								// Stars come from the score: 1 to 1749 gives one, 1750 to 3499
								// two, and 3500 or more three, so finishing in 50 s (3500 points)
								// earns three.
								if (iScore > 0 && iScore < 1750) {
									iXing = 1;
								} else if (iScore >= 1750 && iScore < 3500) {
									iXing = 2;
								} else if (iScore >= 3500) {
									iXing = 3;
								} else {
									iXing = 0;
								}
								app.savePerLevelXingXing(iXing);				
								// The scene total replaces this level's old stars with the new
								// ones; for example, a total of 20 with an old 1 and a new 3
								// becomes 22.
								app.savePerSceneXingXing(icount - oldcount + iXing);
								// Only a win on the highest unlocked level raises the unlock mark.
								if (app.iCurLevel >= app.getScene5Level()) {
									app.setScene5Level(app.iCurLevel + 1);
								}
			
								Intent intent = new Intent(GameActivityScene5.this, DialogResultScene5.class);
								intent.putExtra("bWin", bOver);
								intent.putExtra("iScore", iScore);
								startActivity(intent);
								// This tag stops onPause from opening the pause dialog when the
								// result screen covers this one.
								app.tag = MSG_GAME_KEYDOWN;
								app.savePerSceneTolevel();
							}
						}
					}
				}
			} else if (msg.what == MSG_BLOOD) {
	
				// Countdown tick: while bBlood is false, the bar drops by one each second. Setting
				// bBlood true stops the loop at its next tick.
				if (!bHome) {
					if (bBackLevel) {
						if (!bBlood) {
							int iProgress = pbar_blood.getProgress();
							if (iProgress > 0 && !bOver && !bjiqibaozha) {
								pbar_blood.setProgress(--iProgress);
								handler.sendEmptyMessageDelayed(MSG_BLOOD, 1000);
							} else if (iProgress == 0 && !bOver && !bjiqibaozha) {
								SoundPlayer.playSound(R.raw.over);
								if (img_shou.getAnimation() != null) {
									img_shou.clearAnimation();
									img_shou.setVisibility(View.GONE);
								}
								bjiqibaozha = true;
								img_jiqi.setBackgroundResource(R.anim.jiqibaozha);
								animationDrawable = (AnimationDrawable) img_jiqi.getBackground();
								animationDrawable.start();
								handler.sendEmptyMessageDelayed(MSG_BLOOD, 500);
							} else if (!bOver) {
			
								animationDrawable.stop();
								img_jiqi.setVisibility(View.INVISIBLE);
								pbar_blood.setVisibility(View.INVISIBLE);
								bOver = false;
								Intent intent = new Intent(GameActivityScene5.this, DialogResultScene5.class);
								intent.putExtra("bWin", bOver);
								intent.putExtra("iScore", 0);
								startActivity(intent);
								app.tag = MSG_GAME_KEYDOWN;
							}
						}
					}
				}
			} else if (msg.what == MSG_BLOOD_SETMAX) {
	
				// Refills the bar when the conveyor drops below seven tiles again.
				pbar_blood.setProgress(10);
	
			} else if (msg.what == MSG_TIME) {
				// Counts seconds for scoring; the loop stops on a win or on focus loss and is
				// restarted by onWindowFocusChanged.
				if (!bHome) {
					if (!bOver) {
						iTime++;
						handler.sendEmptyMessageDelayed(MSG_TIME, 1000);
					}
				}
			} else if (msg.what ==MSG_HELP2) {
				// Level 2 help: fills six conveyor slots at once with random types 503 to 506
				// (nextInt(4) gives 0 to 3), placed directly at the slot stops of 20 + 70 * i dp.
				for (int i = 0; i < 6; i++) {
					ItemImgView img = new ItemImgView(GameActivityScene5.this);
					img.setMinimumHeight((int) (ITEM_H * dm.density));
					img.setMinimumWidth((int) (ITEM_W * dm.density));
	
					img.setType(503 + random.nextInt(4));
	
					Bitmap bitmap = img.getBitmap();
					img.setImageBitmap(bitmap);
					img.setNormalBitmap(bitmap);
					img.setid(newImg.size());
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
					params.setMargins((int) ((20 + i * 70) * dm.density), (int) (posItemY + 210.f * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
	
					relLayout.addView(img, params);
					newImg.add(img);
	
					if (bmThread) {
						handler.post(mRunnable);
						bmThread = false;
					}
				}
				img_shou.setVisibility(View.VISIBLE);
				shou2();
				return;
			} else if (msg.what == TAG_BTN_PAUSE) {
				// A new pause dialog is built on every request and is given the handler.
				dialog_pause = new PauseDialog(GameActivityScene5.this, R.style.MyDialog, handler);
				if (dialog_pause != null && !dialog_pause.isShowing()  && !isFinishing()) {
					dialog_pause.show();
				}
			} else if (msg.what == TAG_BTN_RESTART) {
				// Restarts the current level: closes the pause dialog, removes the tutorial hand,
				// resets the play state, then clears every view list and lays out the board again.
				if (dialog_pause != null && dialog_pause.isShowing()  && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag = 0;
				}
				if (animationDrawableshou != null) {
					animationDrawableshou.stop();
					relLayout.removeView(shou1);
				}
				SoundPlayer.pauseMusicGo();
				iSelectIndex = -1;
				iSelectSlot = -1;
				iIndex = -1;
				iTime = 0;
				iFlow = 0;
				bDown = false;
				bOver = false;
				bBlood = true;
				bSetBarMax = false;
				bMachineIdle = true;
				bmThreadpause = true;
				bkeyituodong = true;
				nextLevel();
				initMap();
				bMachineIdle = true;
				handler.sendEmptyMessage(MSG_WAIT);
				iIntoState = INTO_STATE_LEVEL;
			} else if (msg.what == TAG_BTN_CONTINUE) {
				if (dialog_pause != null && dialog_pause.isShowing()  && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag = 0;
				}
			} else if (msg.what == BTN_ENABLE) {
				// Makes the item buttons tappable again after a purchase dialog disabled them.
				img_btn_clear.setClickable(true);
				img_btn_bomb.setClickable(true);
			}

		}
	};
	private Thread thread;
	private Runnable mRunnable = new Runnable() {
		// One conveyor tick: each of the first eight tiles moves 1 dp left until it reaches its
		// slot stop. The level 1 tutorial halt is checked, the loop re-posts itself, and the
		// countdown starts or stops with the tile count.
		public void run() {
			// The conveyor freezes while bmThreadpause is false, that is during the tutorial halt,
			// after focus loss and after a win.
			if (bmThreadpause) {
				if (newImg.size() > 0) {
					RelativeLayout.LayoutParams oldLayPms;
	
					if (newImg.get(0) != null) {
						oldLayPms = (RelativeLayout.LayoutParams) newImg.get(0).getLayoutParams();
						RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
						// Conveyor slot i stops at 20 + 70·i dp (20, 90, 160 … 510). A tile moves
						// 1 dp per tick until its left edge passes its stop, then holds there. A
						// left of 0 means the tile is not yet laid out, so it keeps moving. The
						// stops match the 70 dp slots read by getSlotWithPoint.
						if (newImg.get(0).getLeft() < 20.f * dm.density && newImg.get(0).getLeft() != 0) {
							iLeft = newImg.get(0).getLeft();
						} else {
							iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
						}
	
						newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
						newImg.get(0).setLayoutParams(newLayPms);
					}
	
					if (newImg.size() > 1) {
						if (newImg.get(1) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(1).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(1).getLeft() < 90.f * dm.density && newImg.get(1).getLeft() != 0) {
								iLeft = newImg.get(1).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(1).setLayoutParams(newLayPms);
						}
					}
					if (newImg.size() > 2) {
						if (newImg.get(2) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(2).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(2).getLeft() < 160.f * dm.density && newImg.get(2).getLeft() != 0) {
								iLeft = newImg.get(2).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(2).setLayoutParams(newLayPms);
						}
					}
					if (newImg.size() > 3) {
						if (newImg.get(3) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(3).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(3).getLeft() < 230.f * dm.density && newImg.get(3).getLeft() != 0) {
								iLeft = newImg.get(3).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(3).setLayoutParams(newLayPms);
						}
					}
					if (newImg.size() > 4) {
						if (newImg.get(4) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(4).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(4).getLeft() < 300.f * dm.density && newImg.get(4).getLeft() != 0) {
								iLeft = newImg.get(4).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(4).setLayoutParams(newLayPms);
						}
					}
	
					if (newImg.size() > 5) {
						if (newImg.get(5) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(5).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(5).getLeft() < 370.f * dm.density && newImg.get(5).getLeft() != 0) {
								iLeft = newImg.get(5).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(5).setLayoutParams(newLayPms);
						}
					}
					if (newImg.size() > 6) {
						if (newImg.get(6) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(6).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(6).getLeft() < 440.f * dm.density && newImg.get(6).getLeft() != 0) {
								iLeft = newImg.get(6).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(6).setLayoutParams(newLayPms);
						}
					}
					if (newImg.size() > 7) {
						if (newImg.get(7) != null) {
							oldLayPms = (RelativeLayout.LayoutParams) newImg.get(7).getLayoutParams();
							RelativeLayout.LayoutParams newLayPms = new RelativeLayout.LayoutParams(oldLayPms.width, oldLayPms.height);
							if (newImg.get(7).getLeft() < 510.f * dm.density && newImg.get(7).getLeft() != 0) {
								iLeft = newImg.get(7).getLeft();
							} else {
								iLeft = (int) (oldLayPms.leftMargin - 1.0f * dm.density);
							}
							newLayPms.setMargins(iLeft, oldLayPms.topMargin, -oldLayPms.width, -oldLayPms.height);
							newImg.get(7).setLayoutParams(newLayPms);
						}
					}
				}
			}

			if (newImg.size() > 0) {
				if (app.iCurLevel == 1) {
					// In the level 1 tutorial, when a scripted tile reaches the screen centre minus
					// 50 dp (its laid-out left moves by several pixels a frame, so at or past it),
					// the running conveyor pauses and dragging is enabled. bFirst ends once more
					// than 14 tiles are on the board.
					int iLeft0 = newImg.get(0).getLeft();
					if(iLeft0 <= dm.widthPixels / 2 - 50.f * dm.density && iLeft0 > 0 && bmThreadpause && bFirst){
						if (newImg.get(0).getType() == 509 || newImg.get(0).getType() == 512) {
							bmThreadpause = false;
							bkeyituodong = true;
							img_shou.setVisibility(View.VISIBLE);
							shou();
						}
						if(arrUseImg.size()>14){
							bFirst = false;
						}
					}
				}
			}
			// Reposts itself every 5 ms for the life of the activity until onDestroy removes it.
			// bmThread ensures it is started only once, from NEW_IMG or MSG_HELP2.
			handler.postDelayed(mRunnable, 5);

			// A full conveyor (seven tiles) starts the countdown once; bBlood false keeps it from
			// starting again on the next ticks. Level 1 never counts down.
			if (newImg.size() == 7 && bBlood && app.iCurLevel != 1) {
				handler.sendEmptyMessage(MSG_BLOOD);
				bSetBarMax = true;
				bBlood = false;
			}
			if (newImg.size() < 7 && bSetBarMax && app.iCurLevel != 1) {
				handler.sendEmptyMessage(MSG_BLOOD_SETMAX);
				bBlood = true;
				bSetBarMax = false;
			}
		}
	};

	/**
	 * Removes every tile, conveyor item, path tile and overlay from the layout and empties all
	 * lists, leaving an empty board for initMap or for shutdown.
	 */
	private void nextLevel() {
		for (int i = 0; i < arrUseImg.size(); i++) {
			relLayout.removeView(arrUseImg.get(i));
		}
		for (int i = 0; i < newImg.size(); i++) {
			relLayout.removeView(newImg.get(i));
		}
		for (int i = 0; i < arrFlowWater.size(); i++) {
			relLayout.removeView(arrFlowWater.get(i));
		}
		for (int i = 0; i < arrHuiImg.size(); i++) {
			relLayout.removeView(arrHuiImg.get(i));
		}
		arrHuiImg.clear();
		arrUseImg.clear();
		newImg.clear();
		arrFlowWater.clear();
		arrFlowWater1.clear();
		arrFlowWater2.clear();
	}

	/**
	 * Scores by time: finishing at iTime 40 gives (120 - 40) * 50 = 4000, and any time of 120 s or
	 * more gives the floor of 50.
	 */
	private void saveScore() {

		int iOldScore = queryData.getInt(String.valueOf(app.iCurScene) + "-" + String.valueOf(app.iCurLevel), 0);
		if (iTime >= ITIME) {
			iScore = 50;
		} else {
			iScore = (ITIME - iTime) * 50;
		}

		// A saved score of 0 counts as no score yet, so the first result is always stored.
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(String.valueOf(app.iCurScene) + "-" + String.valueOf(app.iCurLevel), iScore);
			saveData.commit();

			PlumberApp app = (PlumberApp) getApplicationContext();
			// Flags the application to upload scores, and persists that flag.
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * Returns the type of the tile with the given id, or -1 when no tile occupies that id.
	 */
	private int getCellType(int mapId) {
		int iType = -1;
		for (int i = 0; i < arrUseImg.size(); i++) {
			if (arrUseImg.get(i).getid() == mapId) {
				return arrUseImg.get(i).getType();
			}
		}
		return iType;
	}

	/**
	 * Returns the list index of the tile with the given id, or -1 when none; callers that index
	 * directly rely on the tile existing.
	 */
	private int getarrUseImgid(int mapId) {
		for (int i = 0; i < arrUseImg.size(); i++) {
			if (arrUseImg.get(i).getid() == mapId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Water enters at the left edge of row iPosition, so the first tile is cell iPosition*8,
	 * entered from the index just below it. Each row accepts only types with a left opening that
	 * do not point off the board from that row. Success needs three things: every branch closed
	 * (findPath), the outlet reached (bliantongchushiugou, reset here), and every preset pipe
	 * reached (checkPresetsOnPath).
	 */
	private boolean check() {
		// This local holds findPath's result; the field of the same name is not touched here.
		boolean bOver = false;

		int iType;

		bliantongchushiugou = false;
		// Row 0 accepts only entry pieces that open left without opening upward, row 3 only those
		// that open left without opening downward, and rows 1 and 2 any piece that opens left
		// except the cap.
		if (iPosition == 0) {
			iType = getCellType(0);
			if (iType == 502 || iType == 503 || iType == 510) {
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(0)));
				arrUseImg.get(getarrUseImgid(0)).setbCheck(true);
				bOver = findPath(iType, 0, -1);
			}
		} else if (iPosition == 1) {
			iType = getCellType(8);
			if (iType == 502 || iType == 503 || iType == 504 || iType == 507 || iType == 508 || iType == 510 || iType == 511) {
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(8)));
				arrUseImg.get(getarrUseImgid(8)).setbCheck(true);
				bOver = findPath(iType, 8, 7);
			}
		} else if (iPosition == 2) {
			iType = getCellType(16);
			if (iType == 502 || iType == 503 || iType == 504 || iType == 507 || iType == 508 || iType == 510 || iType == 511) {
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(16)));
				arrUseImg.get(getarrUseImgid(16)).setbCheck(true);
				bOver = findPath(iType, 16, 15);
			}
		} else if (iPosition == 3) {
			iType = getCellType(24);
			if (iType == 502 || iType == 504 || iType == 508) {
				arrFlowWater.add(arrUseImg.get(getarrUseImgid(24)));
				arrUseImg.get(getarrUseImgid(24)).setbCheck(true);
				bOver = findPath(iType, 24, 23);
			}
		}
		System.out.println("bliantongchushiugou===////// check1()" + bliantongchushiugou + "/////" + checkPresetsOnPath());
		// A closed network alone does not win: the outlet must also be reached and every preset
		// pipe visited.
		if (bliantongchushiugou && checkPresetsOnPath()) {
			return bOver ? true : false;
		}
		return false;
	}

	/**
	 * Counts the non-obstacle presets, then counts their matches in arrFlowWater. With presets at
	 * cells 10 and 13 both on the path, for example, 2 equals 2 and the result is true; it is also
	 * true when there are no presets or only obstacles.
	 */
	private boolean checkPresetsOnPath() {
		int iCount = 0;
		int iCount1 = 0;
		int[] ids;
		int x = 0;

		if (Position != null) {
			for (int i = 0; i < Type.length; i++) {
				if (Type[i] != 11) {
					iCount++;
				}
			}
			if (iCount != 0) {
				ids = new int[iCount];
				for (int i = 0; i < Type.length; i++) {
					if (Type[i] != 11) {
						ids[x] = Position[i];
						x++;
					}
				}
				for (int i = 0; i < ids.length; i++) {
					for (int j = 0; j < arrFlowWater.size(); j++) {
						if (arrFlowWater.get(j).getid() == ids[i]) {
							iCount1++;
						}
					}
				}
				return (iCount1 ==iCount)?true:false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Answers whether water leaving ibeforemapId into mapId is contained there. Cell 7 is the
	 * outlet cell; other cells are either visited for the first time, which continues the walk, or
	 * checked for an opening that faces back.
	 */
	private boolean canInto(int mapId, int ibeforemapId) {

		int iType = getCellType(mapId);

		// From cell 6, a straight 502 reaches the outlet directly. A 510 reaches it but also opens
		// down, so findPath must close that branch through cell 15. From cell 15, a 506 turns
		// right into the outlet, and a 510 also sends water left to cell 6.
		if (mapId == 7) {
			if (ibeforemapId == 6) {
				if (iType == 502) {
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bliantongchushiugou = true;
					return bliantongchushiugou;
				} else if (iType == 510) {
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bliantongchushiugou = findPath(iType, mapId, ibeforemapId);
					return bliantongchushiugou;
				}
			} else if (ibeforemapId == 15) {
				if (iType == 506) {
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bliantongchushiugou = true;
					return bliantongchushiugou;
				} else if (iType == 510) {
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(7)));
					bliantongchushiugou = findPath(iType, mapId, ibeforemapId);
					return bliantongchushiugou;
				}
			}
		} else {
			// An empty cell takes no water, so the walk from that side fails.
			if (getarrUseImgid(mapId) != -1) {
				// The first visit marks the tile and recurses, so loops end on the second arrival.
				if (!arrUseImg.get(getarrUseImgid(mapId)).getbCheck()) {
					arrFlowWater.add(arrUseImg.get(getarrUseImgid(mapId)));
					arrUseImg.get(getarrUseImgid(mapId)).setbCheck(true);
					return findPath(iType, mapId, ibeforemapId);
				} else {
					// On a revisit, the tile needs only an opening toward the cell the water came
					// from: right when that cell lies to the right, left, top or bottom for the
					// other three cases.
					if (ibeforemapId - 1 == mapId) {
						return iType == 513 || iType == 508 || iType == 509 || iType == 510 || iType == 511 || iType == 502 || iType == 505 || iType == 506;
	
					} else if (ibeforemapId + 1 == mapId) {
						return iType == 515 || iType == 507 || iType == 508 || iType == 510 || iType == 511 || iType == 502 || iType == 503 || iType == 504;
	
					} else if (ibeforemapId + 8 == mapId) {
						return iType == 512 || iType == 507 || iType == 508 || iType == 509 || iType == 511 || iType == 501 || iType == 504 || iType == 505;
					} else if (ibeforemapId - 8 == mapId) {
						return iType == 514 || iType == 507 || iType == 509 || iType == 510 || iType == 511 || iType == 501 || iType == 503 || iType == 506;
					} else {
						return false;
					}
				}
	
			} else {
				return false;
			}
		}	
		return false;

	}

	/**
	 * Takes water into mapId from ibeforemapId and returns true only when every exit of the tile
	 * is closed. By their cases, 501 and 502 are straight (vertical and horizontal); 503 to 506
	 * are elbows (left-bottom, left-top, top-right, right-bottom); 507 to 510 are tees missing
	 * right, bottom, left and top respectively; 511 is a cross; and 512 to 515 are caps open to
	 * the top, right, bottom and left.
	 */
	public boolean findPath(int iType, int mapId, int ibeforemapId) {
		boolean bConnected = false;
		boolean bDuzhu = false;
		int iStifled = -10;
		int[] igoto = null;
		switch (iType) {
		case 501:
			// Each case continues only when the water enters through an opening and no exit leaves
			// the board; otherwise igoto stays null and the result is false.
			if (mapId - 8 == ibeforemapId && mapId / 8 < 3) {
				igoto = new int[] { mapId + 8 };
			} else if (mapId + 8 == ibeforemapId && mapId / 8 > 0) {
				igoto = new int[] { mapId - 8 };
			}

			bDuzhu = true;
			break;

		case 502:
			if (mapId - 1 == ibeforemapId && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1 };
			} else if (mapId + 1 == ibeforemapId && mapId % 8 != 0) {
				igoto = new int[] { mapId - 1 };
			}

			bDuzhu = true;
			break;

		case 503:
			if (mapId - 1 == ibeforemapId && mapId / 8 < 3) {
				igoto = new int[] { mapId + 8 };
			} else if (mapId + 8 == ibeforemapId && mapId % 8 != 0) {
				igoto = new int[] { mapId - 1 };
			}

			bDuzhu = true;
			break;

		case 504:
			if (mapId - 1 == ibeforemapId && mapId / 8 > 0) {
				igoto = new int[] { mapId - 8 };
			} else if (mapId - 8 == ibeforemapId && mapId % 8 != 0) {
				igoto = new int[] { mapId - 1 };
			}

			bDuzhu = true;
			break;

		case 505:
			if (mapId - 8 == ibeforemapId && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1 };
			} else if (mapId + 1 == ibeforemapId && mapId / 8 > 0) {
				igoto = new int[] { mapId - 8 };
			}

			bDuzhu = true;
			break;

		case 506:
			if (mapId + 1 == ibeforemapId && mapId / 8 < 3) {
				igoto = new int[] { mapId + 8 };
			} else if (mapId + 8 == ibeforemapId && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1 };
			}

			bDuzhu = true;
			break;

		case 507:
			if (mapId - 8 == ibeforemapId && mapId / 8 < 3 && mapId % 8 != 0) {
				igoto = new int[] { mapId + 8, mapId - 1 };
			} else if (mapId + 8 == ibeforemapId && mapId / 8 > 0 && mapId % 8 != 0) {
				igoto = new int[] { mapId - 1, mapId - 8 };
			} else if (mapId - 1 == ibeforemapId && mapId / 8 < 3 && mapId / 8 > 0) {
				igoto = new int[] { mapId - 8, mapId + 8 };
			}

			bDuzhu = true;
			break;

		case 508:
			if (mapId - 8 == ibeforemapId && mapId % 8 != 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1, mapId - 1 };
			} else if (mapId + 1 == ibeforemapId && mapId / 8 > 0 && mapId % 8 != 0) {
				igoto = new int[] { mapId - 1, mapId - 8 };
			} else if (mapId - 1 == ibeforemapId && mapId / 8 > 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId - 8, mapId + 1 };
			}

			bDuzhu = true;
			break;

		case 509:
			if (mapId - 8 == ibeforemapId && mapId / 8 < 3 && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1, mapId + 8 };
			} else if (mapId + 1 == ibeforemapId && mapId / 8 < 3 && mapId / 8 > 0) {
				igoto = new int[] { mapId + 8, mapId - 8 };
			} else if (mapId + 8 == ibeforemapId && mapId / 8 > 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId - 8, mapId + 1 };
			}

			bDuzhu = true;
			break;

		case 510:
			if (mapId + 1 == ibeforemapId && mapId / 8 < 3 && mapId % 8 != 0) {
				igoto = new int[] { mapId + 8, mapId - 1 };
			} else if (mapId + 8 == ibeforemapId && mapId % 8 != 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId - 1, mapId + 1 };
			} else if (mapId - 1 == ibeforemapId && mapId / 8 < 3 && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1, mapId + 8 };
			} else if (mapId == 7 && ibeforemapId == 6) {
                igoto = new int[] { mapId + 8 };
			} else if (mapId == 7 && ibeforemapId == 15) {
                igoto = new int[] { mapId - 1 };
			}
			bDuzhu = true;
			break;

		case 511:
			if (mapId - 8 == ibeforemapId && mapId / 8 < 3 && mapId % 8 != 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId + 1, mapId + 8, mapId - 1 };
			} else if (mapId + 1 == ibeforemapId && mapId / 8 < 3 && mapId / 8 > 0 && mapId % 8 != 0) {
				igoto = new int[] { mapId + 8, mapId - 1, mapId - 8 };
			} else if (mapId + 8 == ibeforemapId && mapId / 8 > 0 && mapId % 8 != 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId - 1, mapId - 8, mapId + 1 };
			} else if (mapId - 1 == ibeforemapId && mapId / 8 < 3 && mapId / 8 > 0 && mapId % 8 != 7) {
				igoto = new int[] { mapId - 8, mapId + 1, mapId + 8 };
			}
			bDuzhu = true;
			break;
		// A cap accepts water only through its single opening; the -10 marker then closes the
		// branch.
		case 512:
			if (mapId - 8 == ibeforemapId) {
				igoto = new int[] { -10 };
			}
			break;
		case 513:
			if (mapId + 1 == ibeforemapId) {
				igoto = new int[] { -10 };
			}
			break;
		case 514:
			if (mapId + 8 == ibeforemapId) {
				igoto = new int[] { -10 };
			}
			break;
		case 515:
			if (mapId - 1 == ibeforemapId) {
				igoto = new int[] { -10 };
			}
			break;
		}

		if (igoto != null) {
			int cell;
			// Every exit is tried even after one fails, so all reachable tiles still land in
			// arrFlowWater. For example, a 509 at cell 10 entered from cell 2 tries cells 11 and
			// 18, and an empty 18 makes the result false.
			for (int i = 0; i < igoto.length; i++) {
				cell = igoto[i];
				if (cell == iStifled) {
					bDuzhu = true;
					break;
				}
				if (canInto(cell, mapId)) {
				} else {
					bDuzhu = false;
				}
			}
		}

		bConnected = (bDuzhu && igoto != null) ? true : false;

		return bConnected;
	}

	/**
	 * Resets the bar and tutorial flags, computes the cell pixels, reads the level string, then
	 * queues the board build and the timer. Both run after this method returns, once Position and
	 * Type are set.
	 */
	private void initMap() {

		showLevel();

		bjiqibaozha = false;

		img_jiqi.setVisibility(View.VISIBLE);
		pbar_blood.setVisibility(View.VISIBLE);

		iShu = 0;
		// Level 1 and level 6 both run with bFirst set; only level 1 blocks dragging, and only
		// level 2 fills the conveyor through MSG_HELP2.
		if (app.iCurLevel == 1) {
			bkeyituodong = false;
			rel_help.setVisibility(View.VISIBLE);
			bFirst = true;
		} else if (app.iCurLevel == 6) {
			rel_help.setVisibility(View.VISIBLE);
			bFirst = true;
		} else if (app.iCurLevel == 2) {
			handler.sendEmptyMessage(MSG_HELP2);
			rel_help.setVisibility(View.VISIBLE);
		}

		pbar_blood.setProgress(10);

		Position = null;
		Type = null;

		for (int i = 0; i < 32; i++) {
			arrPipes[i] = getPointWithIndex(i);
		}

		// The level string has three dash-separated parts: the inlet row, the preset cell ids, and
		// their types. For example, "2-10,13-502,11" gives row 2, a 502 pipe at cell 10 and an
		// obstacle at cell 13.
		String sMapName = "scene5_level" + app.iCurLevel;
		String[] arrMapTemp = getString(getResources().getIdentifier(sMapName, "string", getPackageName())).split("-");
		iPosition = Integer.parseInt(arrMapTemp[0].split(",")[0]);
		if (arrMapTemp.length > 1) {

			String[] arrPosition = arrMapTemp[1].split(",");
			int arrPositionlength = arrPosition.length;
			Position = new int[arrPositionlength];
			for (int i = 0; i < arrPositionlength; i++) {
				Position[i] = Integer.parseInt(arrPosition[i]);
			}

			String[] arrType = arrMapTemp[2].split(",");
			// Type is sized to match Position, so any type not listed stays 0.
			Type = new int[arrPosition.length];
			for (int i = 0; i < arrType.length; i++) {
				Type[i] = Integer.parseInt(arrType[i]);
			}
		}

		handler.sendEmptyMessage(NEW_INTO_OUT_IMG);
		handler.sendEmptyMessage(MSG_TIME);
	}

	/**
	 * Draws the level number digit by digit with the img_bizhi images; level 27, for example,
	 * shows images 2 and 7, and the unused digit views are hidden.
	 */
	private void showLevel() {
		int level = app.iCurLevel;
		int num1, num2, num3;
		if (level < 10) {
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",level));
			iv_main_guanka_level2.setVisibility(View.GONE);
			iv_main_guanka_level3.setVisibility(View.GONE);

		} else if (level < 100) {
			num1 = level / 10;
			num2 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
			iv_main_guanka_level3.setVisibility(View.GONE);

		} else {
			num1 = level / 100;
			num2 = level % 100 / 10;
			num3 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level3.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
			iv_main_guanka_level3.setBackgroundResource(iResID("img_bizhi",num3));
		}
	}

	/**
	 * Cell 13, for example, is column 5 and row 1, so its pixel is (posItemX + 250 dp, posItemY +
	 * 50 dp); negative ids give (0, 0).
	 */
	public Point getPointWithIndex(int index) {
		if (index >= 0) {
			int x = (int) (posItemX + index % ITEM_COL * ITEM_W * dm.density);
			int y = (int) (posItemY + index / ITEM_COL * ITEM_H * dm.density);
			return new Point(x, y);
		} else {
			return new Point(0, 0);
		}
	}

	/**
	 * Maps a touch to a cell id inside the board, to 100 inside the machine's zone to the right of
	 * the board, or to -1 anywhere else.
	 */
	public int getIndexWithPoint(Point p) {
		if (p.x >= posItemX && p.x <= posItemX + 390 * dm.density && p.y >= posItemY && p.y <= posItemY + 200 * dm.density) {
			return (int) ((p.x - posItemX) / (ITEM_W * dm.density)) + ITEM_COL * (int) ((p.y - posItemY) / (ITEM_H * dm.density));
		} else if (p.x >= (posItemX + 407 * dm.density) && p.x <= (fWindowWidth - 7 * dm.density) && p.y < (posItemY + 165 * dm.density) && p.y > (posItemY + 115 * dm.density)) {
			return 100;
		} else {
			return -1;
		}
	}

	/**
	 * Loops a hand hint moving 220.5 px up once per second, during the level 1 halt.
	 */
	private void shou() {
		TranslateAnimation am1 = new TranslateAnimation(-20.0f, -20.0f, -0.0f, -220.5f);
		am1.setRepeatCount(-1);
		am1.setDuration(1000);
		am1.setInterpolator(new LinearInterpolator());
		img_shou.startAnimation(am1);
	}

	/**
	 * Loops a hand hint sweeping up and to the right, for the level 2 conveyor help.
	 */
	private void shou2() {
		TranslateAnimation am1 = new TranslateAnimation(-20.0f, 320.0f, -0.5f, -120.5f);
		am1.setRepeatCount(-1);
		am1.setDuration(1000);
		am1.setInterpolator(new LinearInterpolator());
		img_shou.startAnimation(am1);
	}

	/**
	 * Adds a frame-animated hand near the middle of the board. The first tap on a board tile in
	 * the tutorial, or a restart, stops it and removes it.
	 */
	private void shou1() {
		shou1 = new ItemImgView(GameActivityScene5.this);
		shou1.setMinimumHeight((int) (ITEM_H * dm.density));
		shou1.setMinimumWidth((int) (ITEM_W * dm.density));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
		params.setMargins((int) (dm.widthPixels / 2 - 35.f * dm.density), (int) (posItemY + 55.f * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));

		relLayout.addView(shou1, params);
		shou1.setBackgroundResource(R.anim.shou);
		animationDrawableshou = (AnimationDrawable) shou1.getBackground();
		animationDrawableshou.start();
	}

	/**
	 * Scrolls the two belt images left across one window width every 7 s, one leaving as the other
	 * enters, so the belt looks endless.
	 */
	private void Change() {
		TranslateAnimation am1 = new TranslateAnimation(0.0f, -fWindowWidth, 0.0f, 0.0f);
		TranslateAnimation am2 = new TranslateAnimation(fWindowWidth, 0.0f, 0.0f, 0.0f);
		am1.setRepeatCount(-1);
		am2.setRepeatCount(-1);
		am1.setDuration(7000);
		am2.setDuration(7000);
		am1.setInterpolator(new LinearInterpolator());
		am2.setInterpolator(new LinearInterpolator());
		img_chuansongdai1.startAnimation(am1);
		img_chuansongdai2.startAnimation(am2);

	}

	/**
	 * Conveyor slots are 70 dp wide from x = 18 dp, below the board's bottom edge; x = 160 dp, for
	 * example, gives (160 - 18) / 70 = slot 2.
	 */
	private int getSlotWithPoint(Point p) {
		if (p.x >= 18 * dm.density && p.x <= 580 * dm.density && p.y >= (int) (posItemY - 3.f * dm.density + 200 * dm.density)) {
			return (int) ((p.x - 18 * dm.density) / (70 * dm.density));
		} else {
			return -1;
		}
	}

	/**
	 * Keeps each conveyor tile's id equal to its index once the tile with id iId is removed; with
	 * ids 0 to 4, removing 2 turns 3 and 4 into 2 and 3.
	 */
	private void shiftNewImgIds(int iId) {
		for (int i = 0; i < newImg.size(); i++) {
			if (newImg.get(i).getid() > iId) {
				newImg.get(i).setid(newImg.get(i).getid() - 1);
			}
		}
	}

	/**
	 * True when the cell holds a preset pipe or obstacle, which cannot be rotated or bombed.
	 */
	private boolean findPosition(int iSelectIndex) {

		for (int m = 0; m < Position.length; m++) {
			if (Position[m] == iSelectIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A touch either acts on a board tile (rotate or bomb) or lifts a conveyor tile into a drag
	 * copy. The copy follows the finger, and on release it lands on an empty cell, goes into the
	 * machine, or returns.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float fTouchX = event.getX();
		float fTouchY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			iSelectIndex = getIndexWithPoint(new Point((int) fTouchX, (int) fTouchY));
			iSelectSlot = getSlotWithPoint(new Point((int) fTouchX, (int) fTouchY));
			if (iSelectIndex > -1 && !bOver) {
				for (int i = 0; i < arrPipes.length; i++) {
					int x = arrPipes[i].x;
					int y = arrPipes[i].y;
					int iNewSelectIndex = getIndexWithPoint(new Point(x, y));

					if (iSelectIndex == iNewSelectIndex) {
						if (Position != null) {
							if (!findPosition(iSelectIndex)) {
								for (int j = 0; j < arrUseImg.size(); j++) {
									if (arrUseImg.get(j).getid() == iSelectIndex) {
										// After the tutorial has blocked dragging, the first tap
										// on a tile restarts the conveyor and removes the hand
										// hint.
										if (app.iCurLevel == 1 && bFirst && !bkeyituodong) {
											bkeyituodong = true;
											bmThreadpause = true;
											animationDrawableshou.stop();
											relLayout.removeView(shou1);
										}
										// The bomb is armed while its overlay shows; with no bombs
										// left, the purchase dialog opens instead.
										if (img_btn_bomb_select.getVisibility() == View.VISIBLE) {
											if (app.getBoomTimes() > 0) {
												img_btn_bomb_select.setVisibility(View.GONE);
												ItemImgView item = arrUseImg.get(j);
												arrUseImg.remove(item);
												relLayout.removeView(item);
												app.setBoomTimes(app.getBoomTimes() - 1);
												iv_BoomTimes.setBackgroundResource(iResID("img_daoju", app.getBoomTimes()));
											} else {
												new PayDialog(GameActivityScene5.this, handler,MSG_BUY_SOMETHING, R.drawable.buypluboom, app.iArrID[4],app.iArrPrice[4]);
											}
										} else {
											SoundPlayer.playSound(R.raw.item);
											arrUseImg.get(j).rotate();
										}
										// Any change reruns the walk from scratch: visited marks
										// are cleared, and arrFlowWater is seeded with the two
										// inlet tiles, so check() adds the entry tile at index 2.
										for (int z = 0; z < arrUseImg.size(); z++) {
											arrUseImg.get(z).setbCheck(false);
										}
										arrFlowWater.clear();
										arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
										arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));
										if (check()) {
											success();
										}
									}
								}

							}

						} else {
							for (int j = 0; j < arrUseImg.size(); j++) {
								if (arrUseImg.get(j).getid() == iSelectIndex) {
									if (img_btn_bomb_select.getVisibility() == View.VISIBLE) {
										if (app.getBoomTimes() > 0) {
											img_btn_bomb_select.setVisibility(View.GONE);
											ItemImgView item = arrUseImg.get(j);
											arrUseImg.remove(item);
											relLayout.removeView(item);
											app.setBoomTimes(app.getBoomTimes() - 1);
											iv_BoomTimes.setBackgroundResource(iResID("img_daoju", app.getBoomTimes()));
										}else {
											new PayDialog(GameActivityScene5.this, handler,MSG_BUY_SOMETHING, R.drawable.buypluboom, app.iArrID[4],app.iArrPrice[4]);
										}
									} else {
										SoundPlayer.playSound(R.raw.item);
										arrUseImg.get(j).rotate();
									}
									for (int z = 0; z < arrUseImg.size(); z++) {
										arrUseImg.get(z).setbCheck(false);
									}
									arrFlowWater.clear();
									arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
									arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));

									if (check()) {
										success();
									}

								}
							}

						}

					}
				}
			} else if (iSelectSlot > -1 && !bOver) {
				for (int i = 0; i < newImg.size(); i++) {
					// Each conveyor tile is matched through its centre, 25 dp in from its corner,
					// against the touched slot.
					int px = (int) (newImg.get(i).getLeft() + 25.f * dm.density);
					int py = (int) (newImg.get(i).getTop() + 25.f * dm.density);
					int iNewSelectSlot = getSlotWithPoint(new Point(px, py));
					if (iSelectSlot == iNewSelectSlot) {
						if (app.iCurLevel == 1 || app.iCurLevel == 2) {
							rel_help.setVisibility(View.GONE);
							rel_help.removeAllViews();
							img_shou.clearAnimation();
							img_shou.setVisibility(View.GONE);
						}
						if (app.iCurLevel == 6) {
							rel_help.setVisibility(View.GONE);
						}
						// In level 1 a drag starts only while bkeyituodong allows it.
						if (app.iCurLevel == 1) {
							if (bkeyituodong) {
								ItemImgView img = new ItemImgView(GameActivityScene5.this);
								img.setMinimumHeight((int) (ITEM_H * dm.density));
								img.setMinimumWidth((int) (ITEM_W * dm.density));
								img.setType(newImg.get(i).getType());
								// The original switches to its type + 1000 bitmap while a copy
								// with the normal bitmap is dragged. Every refused drop subtracts
								// the 1000 again.
								newImg.get(i).setType(newImg.get(i).getType() + 1000);
								Bitmap bm = newImg.get(i).getBitmap();
								newImg.get(i).setImageBitmap(bm);
								// The tile's id is also its index in newImg, so iIndex can address
								// it on release.
								iIndex = newImg.get(i).getid();
								img.setImageBitmap(newImg.get(i).getNormalBitmap());
								int itemWidth = (int) (ITEM_W * dm.density);
								int itemHeight = (int) (ITEM_H * dm.density);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
								params.setMargins(newImg.get(i).getLeft(), (int) (newImg.get(i).getTop() - 25.f * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
								relLayout.addView(img, params);
								arrTuoDongImg.add(img);
								bDown = true;
							}
						} else {
							ItemImgView img = new ItemImgView(GameActivityScene5.this);
							img.setMinimumHeight((int) (ITEM_H * dm.density));
							img.setMinimumWidth((int) (ITEM_W * dm.density));
							img.setType(newImg.get(i).getType());
							newImg.get(i).setType(newImg.get(i).getType() + 1000);
							Bitmap bm = newImg.get(i).getBitmap();
							newImg.get(i).setImageBitmap(bm);
							iIndex = newImg.get(i).getid();
							img.setImageBitmap(newImg.get(i).getNormalBitmap());
							int itemWidth = (int) (ITEM_W * dm.density);
							int itemHeight = (int) (ITEM_H * dm.density);
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
							params.setMargins(newImg.get(i).getLeft(), (int) (newImg.get(i).getTop() - 25.f * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
							relLayout.addView(img, params);
							arrTuoDongImg.add(img);
							bDown = true;
						}
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (iSelectSlot > -1 && bDown) {
				// The drop target is the cell under the copy's centre.
				int centerX = arrTuoDongImg.get(0).getLeft() + arrTuoDongImg.get(0).getWidth() / 2;
				int top = arrTuoDongImg.get(0).getTop();
				int centerY = top + arrTuoDongImg.get(0).getHeight() / 2;
				int iMoveIndex = getIndexWithPoint(new Point(centerX, centerY));
				if (iMoveIndex > -1 && iMoveIndex != 100) {
					if (app.iCurLevel == 1) {
						// The tutorial accepts only the scripted drops, 509 on cell 11 and 512 on
						// cell 19; anything else returns to the conveyor.
						if (iMoveIndex == 11 && arrTuoDongImg.get(0).getType() == 509) {
							if (app.iCurLevel == 1 && bFirst) {
								// Dropping the 509 blocks dragging again and shows the hand over
								// the board, so the player next taps a tile to rotate it.
								bkeyituodong = false;
								if (arrTuoDongImg.get(0).getType() != 512) {
									shou1();
								}
							}
							addView(iMoveIndex);
							if (check()) {
								success();
							}
						} else if (iMoveIndex == 19 && arrTuoDongImg.get(0).getType() == 512) {
							addView(iMoveIndex);
							if (check()) {
								success();
							}
						} else {
							newImg.get(iIndex).setType(newImg.get(iIndex).getType() - 1000);
							Bitmap bm = newImg.get(iIndex).getBitmap();
							newImg.get(iIndex).setImageBitmap(bm);
							relLayout.removeView(arrTuoDongImg.get(0));
						}
					} else {
						for (int pipeIdx = 0; pipeIdx < arrPipes.length; pipeIdx++) {
							int x = arrPipes[pipeIdx].x;
							int y = arrPipes[pipeIdx].y;
							int iMoveSelectIndex = getIndexWithPoint(new Point(x, y));

							if (iMoveIndex == iMoveSelectIndex) {
								boolean bBe = false;
								if (arrUseImg.size() != 0) {
									for (int j = 0; j < arrUseImg.size(); j++) {
										// A cell already taken by any tile, preset or obstacle
										// refuses the drop.
										if (arrUseImg.get(j).getid() == iMoveIndex) {
											bBe = true;
										}
									}
									if (!bBe) {
										addView(iMoveIndex);
										if (check()) {
											success();
										}
									} else {
										newImg.get(iIndex).setType(newImg.get(iIndex).getType() - 1000);
										Bitmap bm = newImg.get(iIndex).getBitmap();
										newImg.get(iIndex).setImageBitmap(bm);
										relLayout.removeView(arrTuoDongImg.get(0));
									}
								} else {
									if (app.iCurLevel == 1 && bFirst) {
										bkeyituodong = false;
										if (arrTuoDongImg.get(0).getType() != 512) {
											shou1();
										}
									}
									addView(iMoveIndex);
									if (check()) {
										success();
									}
								}
							}
						}
					}
				} else if (iMoveIndex == 100) {
					// The machine takes a tile only while idle (bMachineIdle). MSG_PROCESS keeps it
					// busy for 4 s.
					if (bMachineIdle) {
						arrTuoDongImg.get(0).setVisibility(View.GONE);
						newImg.get(iIndex).setVisibility(View.GONE);
						// Ids are shifted before the removal, so the later tiles keep matching
						// their new indexes.
						shiftNewImgIds(iIndex);
						newImg.remove(iIndex);
						handler.sendEmptyMessage(MSG_PROCESS);
					} else {
						newImg.get(iIndex).setType(newImg.get(iIndex).getType() - 1000);
						Bitmap bm = newImg.get(iIndex).getBitmap();
						newImg.get(iIndex).setImageBitmap(bm);
						relLayout.removeView(arrTuoDongImg.get(0));
					}
				} else {
					// A drop outside both board and machine returns the tile to its conveyor slot.
					newImg.get(iIndex).setType(newImg.get(iIndex).getType() - 1000);
					Bitmap bm = newImg.get(iIndex).getBitmap();
					newImg.get(iIndex).setImageBitmap(bm);
					relLayout.removeView(arrTuoDongImg.get(0));
				}
				// Ends the drag: hides the cell highlight and forgets the copy and its index.
				move_case.setVisibility(View.INVISIBLE);
				arrTuoDongImg.clear();
				iIndex = -1;
				bDown = false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (iSelectSlot > -1 && bDown) {
				RelativeLayout.LayoutParams newLayPms = (RelativeLayout.LayoutParams) arrTuoDongImg.get(0).getLayoutParams();

				// Shifts the margin by the gap between the finger and the copy's centre. For
				// example, with left 100, width 50 and margin 100, a touch at 200 gives 200 - 100
				// - 25 + 100 = 175, which centres the copy on 200.
				int newX = (int) (fTouchX - arrTuoDongImg.get(0).getLeft() - arrTuoDongImg.get(0).getWidth() / 2 + newLayPms.leftMargin);
				newLayPms.setMargins(newX, (int) (fTouchY - arrTuoDongImg.get(0).getTop() - arrTuoDongImg.get(0).getHeight() / 2 + newLayPms.topMargin), -newLayPms.width, -newLayPms.height);
				arrTuoDongImg.get(0).setLayoutParams(newLayPms);

				int probeX = (int) (arrTuoDongImg.get(0).getLeft() + 25.f * dm.density);
				int probeY = (int) (arrTuoDongImg.get(0).getTop() + 25.f * dm.density);
				int iMoveIndex = getIndexWithPoint(new Point(probeX, probeY));

				// Highlights the board cell under the copy, and hides the highlight over the
				// machine zone or outside the board.
				if (iMoveIndex != -1 && iMoveIndex < 32) {
					move_case.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams newLayPms1 = (RelativeLayout.LayoutParams) move_case.getLayoutParams();
					newLayPms1.setMargins(arrPipes[iMoveIndex].x, arrPipes[iMoveIndex].y, -newLayPms.width, -newLayPms.height);
					move_case.setLayoutParams(newLayPms1);

				} else {
					move_case.setVisibility(View.INVISIBLE);
				}

			}
			break;
		}
		return true;
	}

	/**
	 * Starts the win: numbers the path from the entry tile, appends the outlet pair after cell 7,
	 * then plays the flow.
	 */
	private void success() {
		bOver = true;
		// Index 2 is the entry tile, since arrFlowWater was seeded with the two inlets before
		// check() ran.
		arrFlowWater1.add(arrFlowWater.get(2));
		setiFlowid(2);
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(32)));
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(33)));
		// The outlet tiles follow cell 7's step; if cell 7 is at step 9, tiles 32 and 33 get steps
		// 10 and 11.
		arrFlowWater.get(getarrFlowid(32)).setiFlow(arrUseImg.get(getarrUseImgid(7)).getiFlow() + 1);
		arrFlowWater.get(getarrFlowid(32)).setiBeforeid(7);
		arrFlowWater.get(getarrFlowid(33)).setiFlow(arrUseImg.get(getarrUseImgid(7)).getiFlow() + 2);
		arrFlowWater.get(getarrFlowid(33)).setiBeforeid(32);
		SoundPlayer.startMusicGo();
		handler.sendEmptyMessage(MSG_FLOW);
	}

	/**
	 * Places the dragged copy on the cell, adds it to the board and removes the conveyor original.
	 * It then resets visited marks and reseeds arrFlowWater with the inlets, ready for the check()
	 * that callers run next.
	 */
	private void addView(int iMoveIndex) {
		Point pNew = getPointWithIndex(iMoveIndex);
		RelativeLayout.LayoutParams newLayPms = (RelativeLayout.LayoutParams) arrTuoDongImg.get(0).getLayoutParams();
		newLayPms.setMargins(pNew.x, pNew.y, -newLayPms.width, -newLayPms.height);
		arrTuoDongImg.get(0).setLayoutParams(newLayPms);
		arrTuoDongImg.get(0).setid(iMoveIndex);
		arrUseImg.add(arrTuoDongImg.get(0));

		shiftNewImgIds(iIndex);
		newImg.get(iIndex).setVisibility(View.GONE);
		newImg.remove(iIndex);
		
		for (int z = 0; z < arrUseImg.size(); z++) {
			arrUseImg.get(z).setbCheck(false);
		}
		arrFlowWater.clear();
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(-2)));
		arrFlowWater.add(arrUseImg.get(getarrUseImgid(-1)));
	}

	/**
	 * Collects the path tiles that share one flow step.
	 */
	private ArrayList<ItemImgView> getFlow(int iFlowid) {
		ArrayList< ItemImgView> arrlist = new ArrayList<ItemImgView>();
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if (arrFlowWater.get(i).getiFlow() == iFlowid) {
				arrlist.add(arrFlowWater.get(i));
			}
		}
		return arrlist;
	}

	/**
	 * Highest flow step on the path; 0 when no tile is numbered higher.
	 */
	private int getMAXiFlow() {
		int iMax = 0;
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if (arrFlowWater.get(i).getiFlow() > iMax) {
				iMax = arrFlowWater.get(i).getiFlow();
			}
		}
		return iMax;
	}

	/**
	 * Breadth-first numbering: each tile of the current wave gets step iFlow and queues its next
	 * cells into arrFlowWater2, which then becomes the next wave. The recursion stops once every
	 * path tile is numbered.
	 */
	private void setiFlowid(int iFlow) {
		int iType;
		int id;
		int oldid;

		for (int l = 0; l < arrFlowWater1.size(); l++) {
			iType = arrFlowWater1.get(l).getType();
			id = arrFlowWater1.get(l).getid();

			// At step 2 findiFlow derives the entry tile's previous cell from its id, so the
			// stored beforeid is not used.
			if (iFlow == 2) {
				oldid = -10;
			} else {
				oldid = arrFlowWater1.get(l).getiBeforeid();
			}

			findiFlow(iType, id, iFlow, oldid);
		}

		arrFlowWater1.clear();

		if (arrFlowWater2 != null) {
			for (int i = 0; i < arrFlowWater2.size(); i++) {
				arrFlowWater1.add(arrFlowWater2.get(i));
			}
			arrFlowWater2.clear();
			if (!findbFlow()) {
				setiFlowid(iFlow + 1);
			}
		}

	}

	private boolean findbFlow() {
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if (!arrFlowWater.get(i).getbFlow()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Numbers a tile unless already numbered, then, from its type and entry side, lists the other
	 * openings as next cells and records this tile as their predecessor.
	 */
	private void findiFlow(int iType, int id, int iFlow, int oldid) {
		int[] next = null;
		if (!arrFlowWater.get(getarrFlowid(id)).getbFlow()) {
			arrFlowWater.get(getarrFlowid(id)).setiFlow(iFlow);
			arrFlowWater.get(getarrFlowid(id)).setbFlow(true);

			// The entry tile's predecessor is the cell left of it on its row (-1 for row 0), so it
			// reads as water arriving from the left.
			if (iFlow == 2) {
				if (id == 0) {
					oldid = -1;
				} else if (id == 8) {
					oldid = 7;
				} else if (id == 16) {
					oldid = 15;
				} else if (id == 24) {
					oldid = 23;
				}
			}

			// Here id == oldid + 1 means entry from the left, id == oldid - 1 from the right, id
			// == oldid + 8 from above, and id == oldid - 8 from below.
			if (iType == 501) {
				if (id == oldid - 8) {
					next = new int[] { id - 8 };
				} else if (id == oldid + 8) {
					next = new int[] { id + 8 };
				}
			} else if (iType == 502) {
				if (id == oldid - 1) {
					next = new int[] { id - 1 };
				} else if (id == oldid + 1 && id != 7) {
					next = new int[] { id + 1 };
				}
			} else if (iType == 503) {
				if (id == oldid + 1) {
					next = new int[] { id + 8 };
				} else if (id == oldid - 8) {
					next = new int[] { id - 1 };
				}
			} else if (iType == 504) {
				if (id == oldid + 8) {
					next = new int[] { id - 1 };
				} else if (id == oldid + 1) {
					next = new int[] { id - 8 };
				}
			} else if (iType == 505) {
				if (id == oldid + 8) {
					next = new int[] { id + 1 };
				} else if (id == oldid - 1) {
					next = new int[] { id - 8 };
				}
			} else if (iType == 506) {
				if (id == oldid - 1) {
					next = new int[] { id + 8 };
				} else if (id == oldid - 8 && id != 7) {
					next = new int[] { id + 1 };
				}
			} else if (iType == 507) {
				if (id == oldid + 1) {
					next = new int[] { id - 8, id + 8 };
				} else if (id == oldid + 8) {
					next = new int[] { id - 1, id + 8 };
				} else if (id == oldid - 8) {
					next = new int[] { id - 1, id - 8 };
				}
			} else if (iType == 508) {
				if (id == oldid - 1) {
					next = new int[] { id - 1, id - 8 };
				} else if (id == oldid + 1) {
					next = new int[] { id + 1, id - 8 };
				} else if (id == oldid + 8) {
					next = new int[] { id - 1, id + 1 };
				}
			} else if (iType == 509) {
				if (id == oldid - 1) {
					next = new int[] { id - 8, id + 8 };
				} else if (id == oldid + 8) {
					next = new int[] { id + 1, id + 8 };
				} else if (id == oldid - 8) {
					next = new int[] { id + 1, id - 8 };
				}
			} else if (iType == 510) {
				if (id == oldid - 1) {
					next = new int[] { id - 1, id + 8 };
				} else if (id == oldid + 1 && id != 7) {
					next = new int[] { id + 1, id + 8 };
				} else if (id == oldid - 8 && id != 7) {
					// At cell 7 the tee's right side feeds the outlet, so water entering from
					// below goes only to cell 6, and water entering from the left goes only to
					// cell 15.
					next = new int[] { id - 1, id + 1 };
				} else if (id == 7 && id == oldid - 8) {
					next = new int[] {6};
				} else if (id == oldid + 1 && id == 7) {
					next = new int[] {15};
				}
			} else if (iType == 511) {
				if (id == oldid - 1) {
					next = new int[] { id - 1, id - 8, id + 8 };
				} else if (id == oldid + 1) {
					next = new int[] { id + 1, id - 8, id + 8 };
				} else if (id == oldid - 8) {
					next = new int[] { id - 1, id - 8, id + 1 };
				} else if (id == oldid + 8) {
					next = new int[] { id - 1, id + 8, id + 1 };
				}
			}

			if (next != null) {
				for (int i = 0; i < next.length; i++) {
					// A next cell must already be on the path; findPath confirmed every exit of a
					// connected tile.
					arrFlowWater.get(getarrFlowid(next[i])).setiBeforeid(id);
					arrFlowWater2.add(arrFlowWater.get(getarrFlowid(next[i])));
				}
			}

		}
	}

	/**
	 * Index in arrFlowWater of the tile with the given id, or -1 when absent.
	 */
	private int getarrFlowid(int id) {
		for (int i = 0; i < arrFlowWater.size(); i++) {
			if (arrFlowWater.get(i).getid() == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stops the conveyor loop and the feeder thread and blocks MSG_FLOW and MSG_BLOOD through
	 * bBackLevel before freeing the cached bitmaps and views.
	 */
	protected void onDestroy() {
		handler.removeCallbacks(mRunnable);
		if (thread != null) {
			thread.interrupt();
		}
		bmThreadpause = false;
		bBackLevel = false;

		SoundPlayer.pauseMusicGo();

		// Recycled bitmaps must not be drawn again, so the cache is dropped entirely.
		if (arrData != null) {
			Bitmap b;
			for (String s : arrData.keySet()) {
				b = arrData.get(s);
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			arrData.clear();
			arrData = null;
		}

		// Removes all game views after the cache is freed; bBlood true keeps any queued countdown
		// tick from continuing.
		nextLevel();
		bBlood = true;

		super.onDestroy();
		System.gc();
	}

	/**
	 * Back opens the exit dialog. Setting the tag first keeps onPause from stacking a pause dialog
	 * on top of it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			app.tag = MSG_GAME_KEYDOWN;
			exitDialog();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Yes returns to MenuActivity and finishes; no resets the tag so pausing works again. Neither
	 * touching outside nor back can dismiss the dialog.
	 */
	private void exitDialog() {
		Dialog dialog_exit = new AlertDialog.Builder(GameActivityScene5.this).setTitle(R.string.dialog_gameexit).setMessage(R.string.dialog_gameexit_content)
				.setPositiveButton(R.string.dialog_gameexit_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						app.tag = 0;
						Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(R.string.dialog_gameexit_no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						app.tag = 0;
					}
				}).create();
		dialog_exit.setCanceledOnTouchOutside(false);
		dialog_exit.setCancelable(false);
		dialog_exit.show();
	}

	
	/**
	 * Every pause that is not from the exit dialog or the result screen shows a fresh pause
	 * dialog, replacing one already open.
	 */
	protected void onPause() {
		super.onPause();
		EMTotalPayManager.onPause(GameActivityScene5.this);
		if (app.tag != MSG_GAME_KEYDOWN) {
			if (dialog_pause != null && dialog_pause.isShowing()) {
				dialog_pause.cancel();
				dialog_pause = null;	
				handler.sendEmptyMessage(TAG_BTN_PAUSE);
			} else {
				handler.sendEmptyMessage(TAG_BTN_PAUSE);
			}
		}
	}

	
	protected void onResume() {
		super.onResume();
		EMTotalPayManager.onResume(GameActivityScene5.this);
		// Replay rebuilds the same level, next level advances while the unlock allows it, and back
		// level returns to the menu. Each path resets iIntoState so the next resume does nothing.
		if (iIntoState != INTO_STATE_LEVEL) {
			if (iIntoState == INTO_STATE_REPLAY) {
				rel_help.removeAllViews();
				iSelectIndex = -1;
				iSelectSlot = -1;
				iIndex = -1;
				iTime = 0;
				iFlow = 0;
				bDown = false;
				bOver = false;
				bBlood = true;
				bSetBarMax = false;
				app.setiCurLevel(app.iCurLevel);
				// Replay shows help on levels 1, 2 and 6, while next level shows it only on 2 and
				// 6.
				if (app.iCurLevel == 6 || app.iCurLevel == 2 || app.iCurLevel == 1) {
					rel_help.addView(new HelpView5(GameActivityScene5.this, dm, app.iCurLevel));
				}
				nextLevel();
				initMap();
				bMachineIdle = true;
				handler.sendEmptyMessage(MSG_WAIT);
				iIntoState = INTO_STATE_LEVEL;
			} else if (iIntoState == INTO_STATE_NEXTLEVEL) {
				// Level 100 is the last, so next level returns to the menu.
				if (app.iCurLevel == 100) {
					Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
					startActivity(intent);
					iIntoState = INTO_STATE_LEVEL;
					finish();
				} else {
					rel_help.removeAllViews();
					iSelectIndex = -1;
					iSelectSlot = -1;
					iIndex = -1;
					iTime = 0;
					iFlow = 0;
					bDown = false;
					bOver = false;
					bBlood = true;
					bSetBarMax = false;
					// The level advances only when the next one is unlocked; otherwise the same
					// level is rebuilt.
					if (app.iCurLevel < app.getScene5Level()) {
						app.iCurLevel = app.iCurLevel + 1;
					}
					app.setiCurLevel(app.iCurLevel);
					if (app.iCurLevel == 6 || app.iCurLevel == 2) {
						rel_help.addView(new HelpView5(GameActivityScene5.this, dm, app.iCurLevel));
					}
					nextLevel();
					initMap();
					bMachineIdle = true;
					handler.sendEmptyMessage(MSG_WAIT);
					iIntoState = INTO_STATE_LEVEL;
				}
			} else if (iIntoState == INTO_STATE_BACKLEVEL) {
				Intent intent = new Intent(GameActivityScene5.this, MenuActivity.class);
				startActivity(intent);
				iIntoState = INTO_STATE_LEVEL;
				finish();
			}
		}

	}

	
	/**
	 * Losing focus sets bHome, which stops spawning and the MSG_TIME and MSG_BLOOD loops, since
	 * neither reschedules itself while bHome is set. Regaining focus restarts them.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (!bOver) {
				bmThreadpause = true;
			} else {
				bmThreadpause = false;
			}
			// In level 1, the conveyor stays halted when the first tile is already at or past the
			// tutorial stop point.
			if (app.iCurLevel == 1) {
				if (newImg.size() > 0) {
					if (newImg.get(0).getLeft() <= dm.widthPixels / 2 - 50.f * dm.density && newImg.get(0).getLeft() > 0) {
						bmThreadpause = false;
					} else {
						bmThreadpause = true;
					}
				}
			}
			bHome = false;
			// A bar partly drained means a countdown was running, so it resumes. A full bar or an
			// empty one does not restart it.
			if (pbar_blood.getProgress() < 10 && pbar_blood.getProgress() > 0) {
				handler.sendEmptyMessage(MSG_BLOOD);
			}
			// hasMessages keeps a second timer loop from starting when one is still queued.
			if (iTime < ITIME && !handler.hasMessages(MSG_TIME)) {
				handler.sendEmptyMessage(MSG_TIME);
			}
		} else {
			bHome = true;
			bmThreadpause = false;
		}
	}

	/**
	 * Looks up a drawable by prefix and number, for example "img_daoju" and 3 give img_daoju3;
	 * getIdentifier returns 0 when no such drawable exists.
	 */
	private int iResID(String sfix,int index) {
		Resources res = getResources();
		String sID = String.format(Locale.US, "%s%d",sfix,index);
		return res.getIdentifier(sID,"drawable",getPackageName());
	}
	}
