/*
 * Runs one screen of a pipe-swapping puzzle on an 8 by 4 grid. onCreate builds the board and an
 * animated water backdrop, initLevelImages fills levelImages with pipe codes, and
 * ItemTouchListener swaps two cells by tap-tap or by drag, calling check after each swap. check
 * resets the shared stack and flags, then findPath and canMoveTo walk the pipes from cell 0,
 * record each reached cell with its flow step, and set isConnEnd or isLeak. A win posts SUCCESS to
 * mHandler, which spins the check icon, replays the stack through flowRunnable and FLOW rounds,
 * and ends in the result dialog. A Timer ticking every 100 ms drains iScore, which sets the stars
 * and ends the round once it drops below zero; pause credits hold the score still meanwhile.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import cn.solrelin.game.plumber.adapter.MyGridViewAdapter6;
import cn.solrelin.game.plumber.help.HelpView6;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.pipe.MyImageView6;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivityScene6 extends Activity implements View.OnClickListener {

	/**
	 * Full time budget in score points and the time bar's maximum. At ten points per 100 ms tick
	 * it lasts about 50 seconds.
	 */
	static final int MAX_SCORE = 5000;
	private final int TAG_BTN_PAUSE = 200001;
	private final int TAG_BTN_CONTINUE = 200002;
	private final int TAG_BTN_RESTART = 200003;
	protected static final int ADEAT_STOP = 5;
	private static final int OVER = 1;
	private static final int SUCCESS = 2;
	private static final int FLOW = 3;
	private static final int ANIM_SHOU = 9;
	private Timer tUpdateEat;
	private MyTimerTask ttUpdateEatTask;
	private static final int MSG_START_ACT = 100000;
	private static final int MSG_BUY_SOMETHING = 100001;
	private static final int DIALOG = 6;
	private PlumberApp app;
	private int iScene = 0;
	/**
	 * Tutorial progress on level 1, from 0 to 3. Touches that miss the cell expected for the
	 * current step are swallowed.
	 */
	public int iStep;
	private GridView gridview;
	private MyGridViewAdapter6 myGridViewAdapter;
	public HashMap<String, Bitmap> arrData;
	private int[] levelImages;
	private SharedPreferences queryData;
	private SharedPreferences.Editor saveData;
	private boolean isLeak;
	private boolean isConnEnd;
	/**
	 * Grid index of the cell picked by the first tap of a swap, or -1 when no cell is picked.
	 */
	private int pos1 = -1;
	ImageView selectedView = null;
	/**
	 * True while a floating copy of the picked pipe follows the finger.
	 */
	private boolean bMoving = false;
	private ImageView ivCheck;
	/**
	 * Taps counted toward the current swap. At 1, pos1 is chosen; at 2, the tapped cell swaps with
	 * pos1.
	 */
	private int iCount = 0;
	protected static final int EAT = 4;
	private static final int PAOPAO_COUNT = 10;
	private static final int PAOPAO = 8;
	private static final int PAOPAO_START = 7;
	private static final int PAOPAO_START_ID = 1000;
	private static final int HELP_ID = 2001;
	private static final int HID = 4;
	public static final int BTN_ENABLE = 6666666;
	private int oldcount;

	/**
	 * Remaining score, which doubles as remaining time. It starts 10 above MAX_SCORE so the first
	 * tick lands on exactly 5000, and the round is lost once it drops below zero, after 502 ticks.
	 */
	public int iScore = MAX_SCORE + 10;
	/**
	 * Ticks of frozen time left; each btnPause use adds TIME_PAUSE, which is 200 ticks or 20
	 * seconds. The UI thread and the timer thread both change it, inside synchronized blocks.
	 */
	private int iPauseTime = 0;
	/**
	 * Set by a tap that picked a cell outside the tutorial's early steps. Only then may a finger
	 * move start a drag.
	 */
	private boolean bCanTouch;
	private int POS_X;
	private int POS_Y;
	private static final int ITEM_W = 50;
	private static final int ITEM_H = 50;
	private static final int WID = 8;
	public static DisplayMetrics dm;
	private ProgressBar pb_time;
	/**
	 * Value shown on the time bar. It falls with iScore, and initLevelImages resets it.
	 */
	private int iPb_zong;
	private static final int TIME_PAUSE = 200;
	/**
	 * Whether the window has focus. The timer spends neither score nor pause credit while it
	 * doesn't.
	 */
	private boolean bFocus = true;
	/**
	 * Path found by check. Each entry is {direction it was entered by, cell index, flow step}; the
	 * seed is step 0, and each later cell gets its predecessor's step plus one.
	 */
	private Stack<int[]> stack = new Stack<int[]>();
	/**
	 * Floating copy of the dragged pipe, attached to rlGame only during a drag.
	 */
	private MyImageView6 moveView = null;
	public boolean bIsSuccess;
	/**
	 * Result dialog for the last win or loss; null until the first one.
	 */
	private DialogResultScene6 myDialog;
	private Dialog dialog_pause;
	private static final int MSG_PAUSE_START = 10005;
	private static final int MSG_PAUSE_STOP = 10006;
	private static final int MSG_GAME_KEYDOWN = 10009;
	private ImageView iv_star1, iv_star2, iv_star3;
	private AnimationDrawable animationDrawableshou;
	private ImageView img_shou = null;
	/** 主场景 导航 **/
	private Button btnPause;
	private ImageButton butPlayHelp, btnRefresh, btn_pause;
	private ImageView iv_pauseTimes, iv_HelpTimes;
	private ImageView iv_main_guanka_scene, iv_main_guanka_level1, iv_main_guanka_level2, iv_main_guanka_level3;
	private RelativeLayout rlGame, rlWater;

	/**
	 * Sets up a landscape full-screen board: a background tile for each of the 32 cells, two
	 * scrolling water layers, ten bubbles, the header images and the grid adapter. Any exception
	 * during setup sends the player to MainActivity and closes this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// requestWindowFeature must run before setContentView, which comes later here.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// SCREEN_ORIENTATION_LANDSCAPE横屏
			iScene = 6;
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Centers 8 cells of 50 dp across the screen. For example, 800 px wide at density 1.0
			// gives (800 - 400) / 2 = 200.
			POS_X = (int) (((dm.widthPixels - WID * ITEM_W * dm.density) / 2.0f));
			// Centers 4 rows the same way. For example, 480 px high at density 1.0 gives (480 -
			// 200) / 2 = 140.
			POS_Y = (int) (((dm.heightPixels - HID * ITEM_H * dm.density) / 2.0f));
			arrData = new HashMap<String, Bitmap>();
			setContentView(R.layout.game_6);
			app = (PlumberApp) getApplicationContext();
			selectedView = (ImageView) findViewById(R.id.iv_selected);
			rlGame = (RelativeLayout) findViewById(R.id.rlGame);
			rlWater = (RelativeLayout) findViewById(R.id.rlWater);
			RelativeLayout rlBgItem = (RelativeLayout) findViewById(R.id.rlBgItem);
			// The left and top padding of each tile place its image over one grid cell inside the
			// full-size layout.
			for (int x = 0; x < WID; x++) {
				for (int y = 0; y < HID; y++) {
					ImageView ivBgItem = new ImageView(this);
					ivBgItem.setImageResource(R.drawable.bg_item_6);
					ivBgItem.setPadding((int) (POS_X + x * ITEM_W * dm.density), (int) (POS_Y + y * ITEM_H * dm.density), ITEM_W, ITEM_H);
					rlBgItem.addView(ivBgItem);
				}
			}
			// 流水背景
			ImageView ivWaterBg1 = (ImageView) findViewById(R.id.waterBg1);
			ImageView ivWaterBg2 = (ImageView) findViewById(R.id.waterBg2);
			ImageView ivWaterFr1 = (ImageView) findViewById(R.id.waterFr1);
			ImageView ivWaterFr2 = (ImageView) findViewById(R.id.waterFr2);
			// Each layer is a pair of images one screen width apart that move together, so one
			// covers the screen while the other wraps around. Back layers move right and front
			// layers move left, one screen width every 8 seconds.
			TranslateAnimation taBg1 = new TranslateAnimation(0, dm.widthPixels, 0, 0);
			taBg1.setInterpolator(new LinearInterpolator());
			taBg1.setDuration(8000);
			taBg1.setRepeatCount(-1);
			TranslateAnimation taBg2 = new TranslateAnimation(-dm.widthPixels, 0, 0, 0);
			taBg2.setInterpolator(new LinearInterpolator());
			taBg2.setDuration(8000);
			taBg2.setRepeatCount(-1);
			ivWaterBg1.startAnimation(taBg1);
			ivWaterBg2.startAnimation(taBg2);
			TranslateAnimation taFr1 = new TranslateAnimation(0, -dm.widthPixels, 0, 0);
			taFr1.setInterpolator(new LinearInterpolator());
			taFr1.setDuration(8000);
			taFr1.setRepeatCount(-1);
			TranslateAnimation taFr2 = new TranslateAnimation(dm.widthPixels, 0, 0, 0);
			taFr2.setInterpolator(new LinearInterpolator());
			taFr2.setRepeatCount(-1);
			taFr2.setDuration(8000);
			ivWaterFr1.startAnimation(taFr1);
			ivWaterFr2.startAnimation(taFr2);
			// 气泡
			for (int i = 0; i < PAOPAO_COUNT; i++) {
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.paopao);
				iv.setId(PAOPAO_START_ID + i);
				rlWater.addView(iv);
			}
			// Bubble motion starts 100 ms later, through the PAOPAO_START message.
			mHandler.sendEmptyMessageDelayed(PAOPAO_START, 100);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			btn_pause = (ImageButton) findViewById(R.id.btn_pause);
			btn_pause.setOnClickListener(this);
			gridview = (GridView) findViewById(R.id.gridview);
			// A current level of 0 is treated as level 1.
			app.iCurLevel = app.iCurLevel != 0 ? app.iCurLevel : 1;
			ivCheck = (ImageView) findViewById(R.id.check);
			btnRefresh = (ImageButton) findViewById(R.id.butRefresh);
			btnPause = (Button) findViewById(R.id.btnPause);
			// 求助
			butPlayHelp = (ImageButton) findViewById(R.id.butPlayHelp);
			butPlayHelp.setOnClickListener(this);
			iv_pauseTimes = (ImageView) findViewById(R.id.iv_pauseTimes);
			iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			iv_HelpTimes = (ImageView) findViewById(R.id.iv_HelpTimes);
			iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
			btnPause.setOnClickListener(this);
			iv_main_guanka_scene = (ImageView) findViewById(R.id.iv_main_guanka_scene);
			iv_main_guanka_scene.setBackgroundResource(iResID("img_bizhi", app.iCurScene));
			iv_main_guanka_level1 = (ImageView) findViewById(R.id.iv_main_guanka_level1);
			iv_main_guanka_level2 = (ImageView) findViewById(R.id.iv_main_guanka_level2);
			iv_main_guanka_level3 = (ImageView) findViewById(R.id.iv_main_guanka_level3);
			iv_star1 = (ImageView) findViewById(R.id.iv_main_star1);
			iv_star2 = (ImageView) findViewById(R.id.iv_main_star2);
			iv_star3 = (ImageView) findViewById(R.id.iv_main_star3);
			pb_time = (ProgressBar) findViewById(R.id.pb_time);
			pb_time.setMax(MAX_SCORE);
			initLevelImages();
			myGridViewAdapter = new MyGridViewAdapter6(GameActivityScene6.this, levelImages);
			gridview.setAdapter(myGridViewAdapter);
			gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// Best scores are kept in the "score" preferences file, and saveScore reads and writes
			// it through these two handles.
			saveData = this.getSharedPreferences("score", MODE_PRIVATE).edit();
			queryData = this.getSharedPreferences("score", MODE_PRIVATE);
			// All taps and drags on the grid are handled by ItemTouchListener.
			gridview.setOnTouchListener(new ItemTouchListener());
		} catch (Exception e) {
			/** 异常则返回主页面 **/
			Intent intent = new Intent(GameActivityScene6.this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is always consumed. The exit dialog is only offered while btnRefresh is enabled,
		// and check() turns it off for the whole success flow. The tag, set only with the exit
		// dialog, keeps onPause from also opening the pause dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (btnRefresh.isEnabled()) {
				app.tag = MSG_GAME_KEYDOWN;
				exitDialog();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Builds a confirm dialog that can't be cancelled. Either answer clears app.tag, and
	 * confirming also returns to MenuActivity and finishes this screen.
	 */
	private void exitDialog() {
		Dialog dialog_exit = new AlertDialog.Builder(GameActivityScene6.this).setTitle(R.string.dialog_gameexit).setMessage(R.string.dialog_gameexit_content)
				.setPositiveButton(R.string.dialog_gameexit_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						app.tag = 0;
						Intent intent = new Intent(GameActivityScene6.this, MenuActivity.class);
						startActivity(intent);
						finish();
					}
				}).setNegativeButton(R.string.dialog_gameexit_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						app.tag = 0;
					}
				}).create();
		dialog_exit.setCanceledOnTouchOutside(false);
		dialog_exit.setCancelable(false);
		dialog_exit.show();
	}

	/**
	 * Resets the round's UI (grid enabled, three stars, full time bar, level digits), restarts the
	 * timer, rewinds the inlet and end animations, then fills levelImages. Level 1 uses a fixed
	 * layout plus the HelpView6 tutorial. Other levels place the codes from the string resource
	 * scene6_levelN on random free cells and fill the rest with random pipes. Callers rebuild the
	 * grid adapter afterwards, because levelImages is a new array.
	 */
	protected void initLevelImages() {
		String name = "";
		levelImages = new int[WID * HID];
		gridview.setEnabled(true);
		iv_star1.setVisibility(View.VISIBLE);
		iv_star2.setVisibility(View.VISIBLE);
		iv_star3.setVisibility(View.VISIBLE);
		pb_time.setProgress(MAX_SCORE);
		iPb_zong = MAX_SCORE + 10;
		showLevel();
		startUpdateEat();
		if (iScene == 6) {
			((AnimationDrawable) ((ImageView) findViewById(R.id.endImageView)).getDrawable()).selectDrawable(0);
			((AnimationDrawable) ((ImageView) findViewById(R.id.endImageView)).getDrawable()).stop();
			((AnimationDrawable) ((ImageView) findViewById(R.id.ivStart)).getDrawable()).selectDrawable(0);
			((AnimationDrawable) ((ImageView) findViewById(R.id.ivStart)).getDrawable()).stop();
			rlWater.clearAnimation();
			// Drops the water layer 200 dp at once and keeps it there; the SUCCESS animation
			// raises it back.
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 200 * dm.density);
			ta.setDuration(0);
			ta.setFillAfter(true);
			rlWater.startAnimation(ta);
		}
		if (iScene == 6 && app.iCurLevel == 1) {
			levelImages = new int[] { 11, 12, 12, 12, 12, 12, 11, 11, 21, 12, 12, 54, 12, 41, 12, 23, 12, 12, 12, 12, 11, 11, 11, 52, 11, 11, 11, 11, 11, 11, 11, 11 };
			// Removes any earlier tutorial view and hand, so a restart doesn't stack a second set.
			if (findViewById(HELP_ID) != null) {
				rlGame.removeView(findViewById(HELP_ID));
			}
			if (img_shou != null) {
				img_shou.clearAnimation();
				rlGame.removeView(img_shou);
			}
			HelpView6 helpView = new HelpView6(this, dm);
			helpView.setId(HELP_ID);
			rlGame.addView(helpView);
			// iStep is 0 on first entry and after every reset, so the hand hint starts each fresh
			// level-1 round.
			if (iStep == 0 && helpView != null) {
				shou();
			}
		} else {
			name = "scene" + iScene + "_level" + app.iCurLevel;
			System.out.println("name=" + name);
			// If the resource is missing, getIdentifier returns 0 and getString throws. The list
			// may hold at most 32 codes; past that, nextInt gets a bound of 0 and throws.
			String[] aString = getString(getResources().getIdentifier(name, "string", getPackageName())).split(",");
			ArrayList<Integer> arrInt = new ArrayList<Integer>();
			for (int i = 0; i < WID * HID; i++) {
				arrInt.add(i);
			}
			for (int i = 0; i < aString.length; i++) {
				if (aString[i] == null || aString[i].equals("")) {
					continue;
				}
				int iStat = Integer.parseInt(aString[i]);
				// arrInt holds the cell indexes still free, so picking one and removing it puts
				// each code on a different random cell. For example, with "12,41", code 12 lands
				// on one of 32 cells and 41 on one of the 31 left.
				int iRand = new Random().nextInt(arrInt.size());
				levelImages[arrInt.get(iRand)] = iStat;
				arrInt.remove(iRand);
			}
			// 随机补充各种水管
			for (int i = 0; i < WID * HID; i++) {
				// Cells still 0 get a pipe from a random group, 1 to 5, via getStat.
				if (levelImages[i] == 0) {
					levelImages[i] = (getStat(new Random().nextInt(5) + 1));
				}
			}
		}
	}

	/**
	 * Shows the level as one to three digit images named img_bizhi plus the digit. For example,
	 * level 47 shows img_bizhi4 and img_bizhi7 and hides the third slot.
	 */
	private void showLevel() {
		int level = app.iCurLevel;
		if (level < 10) {
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi", level));
			iv_main_guanka_level2.setVisibility(View.GONE);
			iv_main_guanka_level3.setVisibility(View.GONE);
		} else if (level < 100) {
			int num1 = level / 10;
			int num2 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi", num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi", num2));
			iv_main_guanka_level3.setVisibility(View.GONE);
		} else {
			int num1 = level / 100;
			int num2 = level % 100 / 10;
			int num3 = level % 10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level3.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi", num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi", num2));
			iv_main_guanka_level3.setBackgroundResource(iResID("img_bizhi", num3));
		}
	}

	/**
	 * 检测通关,找到并将通关路径保存于stack中
	 */
	public void check() {
		// if not A or B, return directly
		if (levelImages[0] == 11 || levelImages[0] == 21 || levelImages[0] == 24 || levelImages[0] == 31 || levelImages[0] == 32 || levelImages[0] == 33
				|| levelImages[0] == 41) {
		} else {
			// Cell 0 must hold a code whose direction set in findPath includes -WID, an upward
			// opening, because water enters the board from above it.
			return;
		}
		// Each check starts a clean search: empty path, both flags false, flow counters at 0.
		stack.clear();
		isConnEnd = false;
		isLeak = false;
		iRunnableTemp = 0;
		iRunnableMaxIndex = 0;
		// Seed entry: cell 0 entered moving down (WID) at step 0, so the flow later fills it from
		// above.
		int[] step = { WID, 0, 0 };
		stack.addElement(step);
		findPath(0);
		// The deepest step number sets how many flow rounds play and how long the water takes to
		// rise.
		for (int i = stack.size() - 1; i >= 0; i--) {
			int value = stack.elementAt(i)[2];
			if (value > iRunnableMaxIndex) {
				iRunnableMaxIndex = value;
			}
		}
		// A win needs the exit reached and no open end anywhere on the walked pipes. Turning
		// btnRefresh off keeps Back from opening the exit dialog until flowRunnable's last round
		// turns it on again.
		if (isConnEnd && !isLeak) {
			btnRefresh.setEnabled(false);
			stopUpdateEat();
			mHandler.sendEmptyMessage(SUCCESS);
		}
	}

	/**
	 * Nulling the field lets startUpdateEat build a fresh timer, since a cancelled Timer can't be
	 * scheduled again.
	 */
	private void stopUpdateEat() {
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
	}

	/**
	 * Does nothing while a timer exists. The task first runs after 10 ms, then every 100 ms on the
	 * timer's own thread.
	 */
	public void startUpdateEat() {
		if (tUpdateEat == null) {
			tUpdateEat = new Timer() {
				@Override
				public void cancel() {
					mHandler.sendEmptyMessage(ADEAT_STOP);
					super.cancel();
				}
			};
			ttUpdateEatTask = new MyTimerTask();
			tUpdateEat.schedule(ttUpdateEatTask, 10, 100);
		}
	}

	/**
	 * 
	 * @param origin
	 *            节点
	 * @return true:有路可以走,false:无路可走
	 */
	public boolean findPath(int origin) {
		// Reads the open sides of the pipe at origin as index offsets (-WID up, WID down, -1 left,
		// 1 right) and tries each through canMoveTo. It skips up at cell 0, where water enters,
		// and tries nothing further once isLeak is set. A call returns true only when a deeper one
		// does, and the deepest calls return false, so every branch is walked to its end and every
		// open side of every reached pipe is checked. Codes with no case here have no open sides.
		boolean result = false;
		int[] directions = null;
		switch (levelImages[origin]) {
		case 11:
			directions = new int[] { -WID, WID };
			break;
		case 12:
			directions = new int[] { -1, 1 };
			break;
		case 21:
			directions = new int[] { -WID, 1 };
			break;
		case 22:
			directions = new int[] { WID, 1 };
			break;
		case 23:
			directions = new int[] { -1, WID };
			break;
		case 24:
			directions = new int[] { -1, -WID };
			break;
		case 31:
			directions = new int[] { -1, -WID, WID };
			break;
		case 32:
			directions = new int[] { -1, -WID, 1 };
			break;
		case 33:
			directions = new int[] { 1, -WID, WID };
			break;
		case 34:
			directions = new int[] { -1, 1, WID };
			break;
		case 41:
			directions = new int[] { -1, -WID, WID, 1 };
			break;
		default:
			break;
		}
		if (directions != null) {
			for (int i = 0; i < directions.length; i++) {
				int direction = directions[i];
				// 起始位不向上走
				if (origin == 0 && direction == -WID) {
				} else if (!isLeak) {
					if (canMoveTo(origin, direction)) {
						// 如果在可以走的情况下，走一步算一步
						return true;
					}
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/**
	 * 移动一步
	 * 
	 * @param origin
	 *            初始节点
	 * @param direct
	 *            移动的方向（增量）
	 * @return
	 */
	private boolean canMoveTo(int origin, int direct) {
		// Takes one step from origin by direct. If the neighbour fits and isn't already on the
		// path, it is pushed with origin's step plus one and searched from; a neighbour already on
		// the path ends that branch without a leak. If it doesn't fit, the only dead end allowed
		// is leaving cell 31 downward, the exit below the bottom-right corner; any other marks a
		// leak. For example, from cell 30 moving right, a code 23 neighbour fits because its left
		// side is open.
		boolean result = true;
		// 下一个节点
		int next = origin + direct;
		// 如果能走,走一步算一步
		if (canMoveTo2(origin, direct)) {
			// 没有漏水
			if (!isLeak) {
				// 如果stack中还没有
				if (!inStack(next)) {
					// 把当前位置放入stack中
					int[] step = { direct, next, getIndex(origin) + 1 };
					stack.addElement(step);
					// 从下一点继续寻路
					if (findPath(next)) {
						return result;
					}
				}
			}
		}
		// 如果不能走,则判断是否是终点
		else {
			if (origin == 31 && direct == WID) {
				isConnEnd = true;
			} else {
				isLeak = true;
			}
		}
		return false;
	}

	/**
	 * 判断下一个节点的水管能否与当前方向相接
	 * 
	 * @param origin
	 *            起始值
	 * @param direct
	 *            移动的方向（增量）
	 * @return true:成立，false不成立
	 */
	private boolean canMoveTo2(int origin, int direct) {
		// True when the target cell is on the board and its pipe opens back toward origin; each
		// list names the codes whose open sides include the opposite direction. Left and right
		// moves are also refused at the row edges: from cell 8, in column 0, a move of -1 would
		// otherwise reach cell 7 at the end of the row above. Up and down moves rely on the range
		// check alone.
		boolean result = false;
		// 如果目标数值已经越界
		if ((origin + direct < 0) || (origin + direct >= WID * HID)) {
			// 一定成立失败
			return result;
		} else {
			int[] allowed = null;
			switch (direct) {
			case -WID: // UP
				allowed = new int[] { 11, 23, 22, 31, 33, 34, 54, 41 };
				break;
			case -1: // LEFT
				if (origin % WID != 0) {
					allowed = new int[] { 12, 21, 22, 32, 33, 34, 53, 41 };
				} else {
					return result;
				}
				break;
			case +1: // RIGHT
				if (origin % WID != WID - 1) {
					allowed = new int[] { 12, 24, 23, 32, 31, 34, 51, 41 };
				} else {
					return result;
				}
				break;
			case +WID: // DOWN
				allowed = new int[] { 11, 21, 24, 32, 33, 31, 52, 41 };
				break;
			default:
				break;
			}
			// binarySearch needs a sorted array.
			Arrays.sort(allowed);
			if (Arrays.binarySearch(allowed, levelImages[origin + direct]) >= 0) {
				result = true;
			}
			return result;
		}
	}

	/**
	 * The key is "6-" plus the level, since iScene is 6 here, for example "6-3". A higher score,
	 * or any score when the stored value is 0, is saved and the app is flagged to submit it.
	 */
	public void saveScore() {
		int iOldScore = queryData.getInt(iScene == 1 ? String.valueOf(app.iCurLevel) : new StringBuilder(String.valueOf(iScene)).append("-")
				.append(String.valueOf(app.iCurLevel)).toString(), 0);
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(iScene == 1 ? String.valueOf(app.iCurLevel) : new StringBuilder(String.valueOf(iScene)).append("-")
					.append(String.valueOf(app.iCurLevel)).toString(), iScore);
			saveData.commit();
			PlumberApp app = (PlumberApp) getApplicationContext();
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * Picks a pipe code in a group with equal odds. Group 1 gives 11 or 12 at 50% each, groups 2,
	 * 3 and 5 give one of their four codes at 25% each, group 4 always gives 41, and any other
	 * group gives 0.
	 */
	private int getStat(int group) {
		double rand = Math.random();
		int iTemp = 0;
		switch (group) {
		case 1:
			iTemp = rand < 0.5 ? 11 : 12;
			break;
		case 2:
			iTemp = rand < 0.25 ? 21 : rand < 0.5 ? 22 : rand < 0.75 ? 23 : 24;
			break;
		case 3:
			iTemp = rand < 0.25 ? 31 : rand < 0.5 ? 32 : rand < 0.75 ? 33 : 34;
			break;
		case 4:
			iTemp = 41;
			break;
		case 5:
			iTemp = rand < 0.25 ? 51 : rand < 0.5 ? 52 : rand < 0.75 ? 53 : 54;
			break;
		default:
			break;
		}
		return iTemp;
	}

	// 判定该点在stack中是否已经存在
	private boolean inStack(int posi) {
		// Searches the path, newest entries first, for an entry whose cell index is posi.
		boolean found = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			int[] temp = stack.elementAt(i);
			if (posi == temp[1]) {
				return true;
			}
		}
		return found;
	}

	/**
	 * 取得指定点的索引
	 * 
	 * @param posi
	 *            指定点
	 * @return 该点在stack中，对应的索引
	 */
	private int getIndex(int posi) {
		// Returns the flow step recorded for cell posi, or 0 if it isn't on the path; the seed
		// entry gives cell 0 step 0.
		int index = 0;
		for (int i = stack.size() - 1; i >= 0; i--) {
			int[] temp = stack.elementAt(i);
			if (posi == temp[1]) {
				return temp[2];
			}
		}
		return index;
	}

	/**
	 * 获取indext对应的堆栈索引的集合
	 * 
	 * @param index
	 *            指定的索引
	 * @return 堆栈（ 该堆栈中的索引与index相同）
	 */
	private Stack<int[]> getStackByIndex(int index) {
		// Collects every path entry at one flow step; there can be several after a branching
		// junction.
		Stack<int[]> s = new Stack<int[]>();
		for (int[] integers : stack) {
			if (integers[2] == index) {
				s.add(integers);
			}
		}
		return s;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Read by the timer thread, which holds time while the window lacks focus, for example
		// while a dialog is in front.
		bFocus = hasFocus;
	}

	/**
	 * Stops the timer and any pending flow round and pauses music. Unless the exit dialog is up or
	 * a result dialog is showing, it then queues a fresh pause dialog, replacing one already open.
	 */
	@Override
	protected void onPause() {
		stopUpdateEat();
		// onResume's flowRunnable sends the round that was due again.
		if (mHandler.hasMessages(FLOW)) {
			mHandler.removeMessages(FLOW);
			iRunnableTemp--;
		}
		mHandler.removeCallbacks(flowRunnable);
		SoundPlayer.pauseMusicGo();
		if (app.tag != MSG_GAME_KEYDOWN) {
			if (myDialog == null || !myDialog.isShowing()) {
				if (dialog_pause != null && dialog_pause.isShowing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
				} else {
					mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
				}
			}
		}
		super.onPause();
		EMTotalPayManager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Recycles each held bitmap not already recycled, then drops the map.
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
		HelpView6 helpView = (HelpView6) findViewById(HELP_ID);
		if (helpView != null) {
			rlGame.removeView(helpView);
		}
		if (img_shou != null) {
			img_shou.clearAnimation();
			rlGame.removeView(img_shou);
			img_shou = null;
		}
		// No bubble (PAOPAO) or other message outlives the screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onResume() {
		// The timer restarts only while a round is in play: the grid is disabled after a win or a
		// loss, and no result dialog may be showing.
		if (gridview.isEnabled()) {
			if (myDialog == null || !myDialog.isShowing()) {
				startUpdateEat();
			}
		}
		// A winning flow stopped by onPause goes on.
		if (bFlowing) {
			mHandler.post(flowRunnable);
		}
		super.onResume();
		EMTotalPayManager.onResume(this);
	}

	/**
	 * 
	 * 动画是手向右移动
	 */
	private void shou2() {
		// Clears the margins that shou() set, so the translation alone places the hand, sliding it
		// 100 dp to the right at mid-height once per second.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img_shou.getLayoutParams();
		lp.setMargins(0, 0, 0, 0);
		TranslateAnimation am1 = new TranslateAnimation(dm.widthPixels / 2 + 70 * dm.density, dm.widthPixels / 2 + 170 * dm.density, dm.heightPixels / 2
				+ 10 * dm.density, dm.heightPixels / 2 + 10 * dm.density);
		am1.setRepeatCount(-1);
		am1.setDuration(1000);
		am1.setInterpolator(new LinearInterpolator());
		img_shou.setBackgroundResource(R.drawable.shou_4);
		img_shou.startAnimation(am1);
	}

	/**
	 * Places the tutorial hand over the top row, 65 dp right of center, and starts its frame
	 * animation 300 ms later through ANIM_SHOU.
	 */
	private void shou() {
		img_shou = new MyImageView6(this);
		img_shou.setMinimumHeight((int) (ITEM_H * dm.density));
		img_shou.setMinimumWidth((int) (ITEM_W * dm.density));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
		params.setMargins((int) (dm.widthPixels / 2 + 100 * dm.density - 35 * dm.density), (int) (POS_Y + 5 * dm.density), -(int) (ITEM_W * dm.density),
				-(int) (ITEM_H * dm.density));
		rlGame.addView(img_shou, params);
		img_shou.setBackgroundResource(R.anim.shou);
		mHandler.sendEmptyMessageDelayed(ANIM_SHOU, 300);
	}

	/**
	 * Places a new hand one row lower, at POS_Y + 55 dp and the horizontal center, and starts its
	 * animation at once. The caller has already removed the previous hand.
	 */
	private void shou1() {
		img_shou = new MyImageView6(this);
		img_shou.setMinimumHeight((int) (ITEM_H * dm.density));
		img_shou.setMinimumWidth((int) (ITEM_W * dm.density));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (ITEM_W * dm.density), (int) (ITEM_H * dm.density));
		params.setMargins((int) (dm.widthPixels / 2 - 35 * dm.density), (int) (POS_Y + 55 * dm.density), -(int) (ITEM_W * dm.density), -(int) (ITEM_H * dm.density));
		rlGame.addView(img_shou, params);
		img_shou.setBackgroundResource(R.anim.shou);
		animationDrawableshou = (AnimationDrawable) img_shou.getBackground();
		animationDrawableshou.start();
	}

	/**
	 * Handles the result dialog's buttons and the game's own buttons. The again and next paths
	 * reset score, pause credit, selection and tutorial step before rebuilding the level and the
	 * grid adapter.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 再来一次
		case R.id.btn_dialog_again:
			stopUpdateEat();
			// 数据恢复
			iScore = MAX_SCORE + 10;
			iPauseTime = 0;
			pos1 = -1;
			iCount = 0;
			iStep = 0;
			initLevelImages();
			myGridViewAdapter = new MyGridViewAdapter6(GameActivityScene6.this, levelImages);
			gridview.setAdapter(myGridViewAdapter);
			startUpdateEat();
			System.out.println("GameActivity.again!!!");
			myDialog.dismiss();
			break;
		// 下一关
		case R.id.btn_dialog_next:
			// A next level exists only if its string resource does; otherwise play returns to
			// scene selection.
			if (getResources().getIdentifier("scene" + iScene + "_level" + (app.iCurLevel + 1), "string", getPackageName()) == 0) {
				// 下一关不存在，则当前应该到达极限，则再返回到场景选择
				Intent intent = new Intent(GameActivityScene6.this, SceneActivity.class);
				startActivity(intent);
				finish();
			} else {
				// Moving on from level 5 needs the scene opened: the activation dialog leads to
				// PayDialog, given MSG_START_ACT as its message.
				if (app.iCurLevel == 5 && !((PlumberApp) getApplicationContext()).isOpen()) {
					final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					dialog.setContentView(R.layout.dialog_pop);
					Button btn_jihuo = (Button) dialog.findViewById(R.id.btn_jihuo);
					btn_jihuo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null && dialog.isShowing() && !GameActivityScene6.this.isFinishing()) {
								dialog.cancel();
								new PayDialog(GameActivityScene6.this, mHandler, MSG_START_ACT, R.drawable.pay_title_full, 9, 400);
							}
						}
					});
					if (dialog != null && !dialog.isShowing() && !GameActivityScene6.this.isFinishing()) {
						dialog.show();
					}
				} else {
					stopUpdateEat();
					// 数据恢复
					iScore = MAX_SCORE + 10;
					iPauseTime = 0;
					pos1 = -1;
					iCount = 0;
					iStep = 0;
					app.iCurLevel++;
					initLevelImages();
					myGridViewAdapter = new MyGridViewAdapter6(GameActivityScene6.this, levelImages);
					gridview.setAdapter(myGridViewAdapter);
					startUpdateEat();
					myDialog.dismiss();
				}
			}
			break;
		// 返回主页
		case R.id.btn_dialog_home:
			myDialog.dismiss();
			Intent intent = new Intent(GameActivityScene6.this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_pause:
			mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			break;
		case R.id.btnPause:
			if (app.getPauseTimes() > 0) {
				// Synchronized because MyTimerTask decrements the same counter on the timer
				// thread.
				synchronized (GameActivityScene6.this) {
					iPauseTime += TIME_PAUSE;
				}
				app.setPauseTimes(app.getPauseTimes() - 1);
				iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			} else {
				// The button stays unclickable until a BTN_ENABLE message reaches mHandler.
				btnPause.setClickable(false);
				new PayDialog(GameActivityScene6.this, mHandler, MSG_BUY_SOMETHING, R.drawable.buyplupause, app.iArrID[0], app.iArrPrice[0]);
			}
			break;
		case R.id.butPlayHelp:
			if (app.getHelpTimes() > 0) {
				Intent intentHelp = new Intent(this, WebViewActivity.class);
				// Country CN picks help variant "1" and any other picks "2". The URL template gets
				// that variant and scene_level, such as 6_4 for scene 6 level 4.
				String sLan = getResources().getConfiguration().locale.getCountry();
				System.out.println(sLan + " ------ language");
				String sName = "";
				if (sLan.equals("CN")) {
					sName = "1";
					System.out.println("i am Chinese odododo");
				} else {
					sName = "2";
					System.out.println("i am other language sisieiei");
				}
				String sUrl = String.format(getResources().getString(R.string.url_help), sName, new StringBuilder(String.valueOf(app.iCurScene)).append("_").append(
						app.iCurLevel).toString());
				intentHelp.putExtra("url", sUrl);
				System.out.println(sUrl);
				intentHelp.putExtra("title", getResources().getString(R.string.app_name));
				startActivity(intentHelp);
				app.setHelpTimes(app.getHelpTimes() - 1);
				iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
			} else {
				butPlayHelp.setClickable(false);
				new PayDialog(GameActivityScene6.this, mHandler, MSG_BUY_SOMETHING, R.drawable.buypluhelp, app.iArrID[1], app.iArrPrice[1]);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up a drawable named prefix plus number; for example, ("img_daoju", 3) gives
	 * img_daoju3. Returns 0 when no such drawable exists, and Locale.US keeps the digits ASCII.
	 */
	private int iResID(String sfix, int index) {
		Resources res = this.getResources();
		String sID = String.format(Locale.US, "%s%d", sfix, index);
		return res.getIdentifier(sID, "drawable", getPackageName());
	}

	// 监听
	class ItemTouchListener implements View.OnTouchListener {
		/**
		 * A first tap on a cell picks it and shows the highlight, and a second tap swaps the two
		 * cells. Moving the finger after the picking tap lifts a floating copy instead, and
		 * releasing it over another cell swaps with that cell. Each swap updates levelImages,
		 * redraws both cells and calls check, and on level 1 the tutorial limits which cells
		 * respond at each iStep.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 获得触屏位置和ITEM索引
			int position = -1;
			int x = (int) event.getX();
			int y = (int) event.getY();
			int childCount = gridview.getChildCount();
			HelpView6 helpView = (HelpView6) findViewById(HELP_ID);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				bCanTouch = false;
				iCount++;
				// 找到pos1即被点击的水管位置
				for (int i = 0; i < childCount; i++) {
					Rect ButtonRect = new Rect();
					gridview.getChildAt(i).getHitRect(ButtonRect);
					if (ButtonRect.contains(x, y)) {
						position = i;
						if (helpView != null) {
							// Tutorial gate: the steps expect cells 5, 11, 21 and 21. A wrong tap
							// is swallowed; outside step 1 it also resets the tap count, while in
							// step 1 cell 5 stays picked.
							if ((iStep == 0 && position != 5) || (iStep == 1 && position != 11) || (iStep == 2 && position != 21) || (iStep == 3 && position != 21)) {
								if(iStep != 1){
									iCount = 0;
								}
								return true;
							} else {
								// Each expected tap advances the tutorial. Step 0 to 1 moves the
								// hand to shou1's spot, step 1 to 2 switches to shou2's sliding
								// hand, and step 2 to 3 allows the drag.
								if (iStep == 0) {
									helpView.arrData.remove(Integer.valueOf(5));
									iStep = 1;
									img_shou.clearAnimation();
									rlGame.removeView(img_shou);
									shou1();
									helpView.step = iStep;
								} else if (iStep == 1) {
									helpView.arrData.remove(Integer.valueOf(position));
									iStep = 2;
									helpView.step = iStep;
									shou2();
								} else if (iStep == 2) {
									iStep = 3;
								}
							}
						}
						SoundPlayer.playSound(R.raw.item);
						// Right after the step-0 tap iStep is already 1, so cell 5 is picked and
						// highlighted but can't start a drag; the next accepted tap swaps.
						if (iCount == 1) {
							pos1 = position;
							if (iStep != 2) {
								selectedView.setVisibility(View.VISIBLE);
								selectedView.setPadding((int) (POS_X + position % WID * ITEM_W * dm.density), (int) (POS_Y + position / WID * ITEM_H * dm.density), 50,
										50);
							}
							if ((iStep == 1) || (iStep == 2)) {
								return true;
							}
							bCanTouch = true;
							break;
						} else {
							// Second tap: swap the two codes and redraw both cells. Tapping the
							// picked cell again swaps it with itself, which only redraws it and
							// runs check again.
							if (position >= 0 && childCount != position) {
								int tempStat = levelImages[position];
								levelImages[position] = levelImages[pos1];
								levelImages[pos1] = tempStat;
								// 绘图
								((MyImageView6) gridview.getChildAt(position)).setiStat(levelImages[position]);
								((MyImageView6) gridview.getChildAt(pos1)).setiStat(levelImages[pos1]);
								check();
							}
						}
						pos1 = -1;
						iCount = 0;
						selectedView.setVisibility(View.GONE);
						return true;
					}
				}
				// A touch on no cell is no tap.
				if (position < 0) {
					iCount--;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (bCanTouch) {
					// The first move after a picking tap lifts the pipe: a floating copy takes its
					// code and the source cell is drawn empty. levelImages stays unchanged until
					// release.
					if (pos1 > -1 && !bMoving) {
						int stat = ((MyImageView6) gridview.getChildAt(pos1)).getiStat();
						moveView = new MyImageView6(GameActivityScene6.this, stat);
						rlGame.addView(moveView);
						// Left and top padding center the copy under the finger, shifted by POS_X
						// and POS_Y because x and y are relative to the grid.
						moveView.setPadding((int) (POS_X + x - ITEM_W * dm.density / 2.0f), (int) (POS_Y + y - ITEM_H * dm.density / 2.0f), (int) (dm.widthPixels - x
								- POS_X - ITEM_W * dm.density / 2.0f), (int) (dm.heightPixels - y - POS_Y - ITEM_H * dm.density / 2.0f));
						((MyImageView6) gridview.getChildAt(pos1)).setiStat(0);
						// 标识正在移动
						bMoving = true;
						selectedView.setVisibility(View.GONE);
					}
					if (moveView != null) {
						moveView.setPadding((int) (POS_X + x - ITEM_W * dm.density / 2.0f), (int) (POS_Y + y - ITEM_H * dm.density / 2.0f), (int) (dm.widthPixels - x
								- POS_X - ITEM_W * dm.density / 2.0f), (int) (dm.heightPixels - y - POS_Y - ITEM_H * dm.density / 2.0f));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < childCount; i++) {
					Rect ButtonRect = new Rect();
					gridview.getChildAt(i).getHitRect(ButtonRect);
					if (ButtonRect.contains(x, y)) {
						position = i;
						break;
					}
				}
				if (bMoving && bCanTouch) {
					if (moveView != null) {
						if (helpView != null) {
							// In the tutorial only a drop on cell 23 counts, and it ends the
							// tutorial; any other drop is treated as off the grid, so the pipe
							// goes back.
							if (position == 23) {
								img_shou.clearAnimation();
								rlGame.removeView(img_shou);
								rlGame.removeView(helpView);
								img_shou = null;
							} else {
								position = -1;
							}
						}
						// A drop on a cell swaps just as a second tap would. A drop off the grid
						// only redraws the source cell with its unchanged code.
						if (position >= 0 && childCount != position) {
							int tempStat = levelImages[position];
							levelImages[position] = levelImages[pos1];
							levelImages[pos1] = tempStat;
							SoundPlayer.playSound(R.raw.item);
							// 绘图
							((MyImageView6) gridview.getChildAt(position)).setiStat(levelImages[position]);
							((MyImageView6) gridview.getChildAt(pos1)).setiStat(levelImages[pos1]);
							check();
						} else {
							((MyImageView6) gridview.getChildAt(pos1)).setiStat(levelImages[pos1]);
						}
					}
					rlGame.removeView(moveView);
					moveView = null;
					pos1 = -1;
					iCount = 0;
					bMoving = false;
				}
				break;
			default:
				break;
			}
			// 保证触屏事件可以多次执行
			return false;
		}
	}

	/**
	 * Messages from the timer thread, flowRunnable and the pause and purchase dialogs are handled
	 * here, on the thread that created this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OVER:
				gridview.setEnabled(false);
				bIsSuccess = false;
				// Loss: the grid stops taking touches and the result dialog opens with bIsSuccess
				// false.
				myDialog = new DialogResultScene6(GameActivityScene6.this, R.style.dialog_win);
				SoundPlayer.playSound(R.raw.over);
				myDialog.show();
				break;
			case SUCCESS:// 通关
				gridview.setEnabled(false);
				// Stars this level held before this win, kept so DIALOG replaces them in the scene
				// total instead of adding to them.
				oldcount = app.getPerLevelXingXing(app.iCurScene, app.iCurLevel);
				saveScore();
				bIsSuccess = true;
				// Four full turns in one second about the icon's center. The inlet animation
				// starts with it, and when it ends the flow rounds begin while the water rises
				// over iRunnableMaxIndex × 600 ms; for example, 3 seconds for a deepest step of 5.
				RotateAnimation anime = new RotateAnimation(0, 360 * 4, ivCheck.getWidth() / 2.0f, ivCheck.getHeight() / 2.0f);
				anime.setDuration(1000);
				anime.setFillAfter(true);
				anime.setInterpolator(new AccelerateDecelerateInterpolator());
				anime.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						if (iScene == 6) {
							AnimationDrawable ad = (AnimationDrawable) ((ImageView) findViewById(R.id.ivStart)).getDrawable();
							ad.start();
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						bFlowing = true;
						mHandler.post(flowRunnable);
						if (iScene == 6) {
							rlWater.clearAnimation();
							TranslateAnimation ta = new TranslateAnimation(0, 0, 200 * dm.density, 0);
							ta.setDuration(iRunnableMaxIndex * 600);
							ta.setFillAfter(true);
							rlWater.startAnimation(ta);
						}
					}
				});
				ivCheck.startAnimation(anime);
				SoundPlayer.startMusicGo();
				SoundPlayer.playSound(R.raw.check);
				break;
			case FLOW:
				// Marks each cell at step msg.arg1, passing the negated entry direction, the
				// offset back toward where the water came from. For example, the seed {WID, 0, 0}
				// gives cell 0 flow(-WID), from above.
				for (int i[] : getStackByIndex(msg.arg1)) {
					// 根据index标示流水点
					MyImageView6 imageView = (MyImageView6) gridview.getChildAt(i[1]);
					imageView.flow(-i[0]);
				}
				// 延时处理
				mHandler.postDelayed(flowRunnable, 140);
				break;
			case EAT:
				pb_time.setProgress(iPb_zong);
				// The score falls in steps of 10 from 5000, so these exact checks hit. Star 3 goes
				// at 3490, the first value below 3500, star 2 at 1740, below 1750, and star 1 at
				// 0, matching the cut-offs DIALOG uses.
				if (msg.arg1 == 3490) {
					iv_star3.setVisibility(View.INVISIBLE);
				} else if (msg.arg1 == 1740) {
					iv_star2.setVisibility(View.INVISIBLE);
				} else if (msg.arg1 == 0) {
					iv_star1.setVisibility(View.INVISIBLE);
				}
				break;
			case DIALOG:
				myDialog = new DialogResultScene6(GameActivityScene6.this, R.style.dialog_win);
				myDialog.show();
				app.savePerSceneTolevel();
				int icount = app.getPerSceneXingXing(app.iCurScene);
				int num = 0;
				// Stars from the final score: 3500 and up gives 3, 1750 to 3499 gives 2, 1 to 1749
				// gives 1, and 0 gives none. The scene total swaps the level's old count for the
				// new one; for example, a total of 10 with old 2 and new 3 saves 11.
				if (iScore > 0 && iScore < 1750) {
					num = 1;
				} else if (iScore >= 1750 && iScore < 3500) {
					num = 2;
				} else if (iScore >= 3500) {
					num = 3;
				}
				app.savePerLevelXingXing(num);
				app.savePerSceneXingXing(icount - oldcount + num);
				break;
			// Runs after paid activation: it moves up one level and rebuilds the grid.
			case MSG_START_ACT:// 计费成功之后，进入下一关
				stopUpdateEat();
				// 数据恢复
				iScore = MAX_SCORE + 10;
				app.iCurLevel += 1;
				initLevelImages();
				myGridViewAdapter = new MyGridViewAdapter6(GameActivityScene6.this, levelImages);
				gridview.setAdapter(myGridViewAdapter);
				startUpdateEat();
				myDialog.dismiss();
				break;
			case MSG_BUY_SOMETHING:
				// Each purchase adds five uses of the matching item and refreshes its counter
				// image.
				switch (msg.arg1) {
				case 16001:// 暂停
					app.setPauseTimes(app.getPauseTimes() + 5);
					iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
					break;
				case 16002:// 求助
					app.setHelpTimes(app.getHelpTimes() + 5);
					iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
					break;
				default:
					break;
				}
				break;
			case MSG_PAUSE_START:
				// Shows roughly the seconds of pause left; for example, 195 ticks gives 195 / 10 +
				// 1 = 20.
				btnPause.setText(String.valueOf(iPauseTime / 10 + 1));
				btnPause.setBackgroundResource(R.drawable.plu_addtime2);
				break;
			case MSG_PAUSE_STOP:
				btnPause.setText("");
				btnPause.setBackgroundResource(R.drawable.btn_game_pause);
				break;
			case TAG_BTN_PAUSE:
				dialog_pause = new PauseDialog(GameActivityScene6.this, R.style.MyDialog, mHandler);
				if (dialog_pause != null && !dialog_pause.isShowing() && !GameActivityScene6.this.isFinishing()) {
					dialog_pause.show();
				}
				break;
			case TAG_BTN_CONTINUE:
				if (dialog_pause != null && dialog_pause.isShowing() && !GameActivityScene6.this.isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag = 0;
				}
				break;
			case TAG_BTN_RESTART:
				if (dialog_pause != null && dialog_pause.isShowing() && !GameActivityScene6.this.isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag = 0;
				}
				// Same reset as the again button, plus removing the tutorial view and hand;
				// initLevelImages adds them back on level 1.
				stopUpdateEat();
				HelpView6 helpView = (HelpView6) findViewById(HELP_ID);
				if (helpView != null) {
					rlGame.removeView(helpView);
				}
				if (img_shou != null) {
					img_shou.clearAnimation();
					rlGame.removeView(img_shou);
					img_shou = null;
				}
				iScore = MAX_SCORE + 10;
				iPauseTime = 0;
				pos1 = -1;
				iCount = 0;
				iStep = 0;
				initLevelImages();
				myGridViewAdapter = new MyGridViewAdapter6(GameActivityScene6.this, levelImages);
				gridview.setAdapter(myGridViewAdapter);
				startUpdateEat();
				break;
			case PAOPAO_START: {
				// Starts each bubble's frame animation and schedules its first rise 2000 to 5999
				// ms later.
				for (int i = 0; i < PAOPAO_COUNT; i++) {
					((AnimationDrawable) ((ImageView) rlWater.findViewById(PAOPAO_START_ID + i)).getDrawable()).start();
					Message msg2 = mHandler.obtainMessage();
					msg2.what = PAOPAO;
					msg2.arg1 = PAOPAO_START_ID + i;
					mHandler.sendMessageDelayed(msg2, new Random().nextInt(4000) + 2000);
				}
			}
				break;
			case PAOPAO: {
				ImageView iv = (ImageView) rlWater.findViewById(msg.arg1);
				// The bubble rises from 20 dp below the bottom edge to 90 dp from the top at a
				// random x, drifting -49 to 50 dp sideways, over 4000 to 6999 ms. Its next rise is
				// scheduled for when this one ends, so it loops until the handler's messages are
				// cleared.
				int startX = new Random().nextInt(dm.widthPixels);
				float endX = startX + (50 - new Random().nextInt(100)) * dm.density;
				TranslateAnimation ta = new TranslateAnimation(startX, endX, dm.heightPixels + 20 * dm.density, 90 * dm.density);
				int time = new Random().nextInt(3000) + 4000;
				ta.setDuration(time);
				Message msg2 = mHandler.obtainMessage();
				msg2.what = PAOPAO;
				msg2.arg1 = msg.arg1;
				iv.startAnimation(ta);
				mHandler.sendMessageDelayed(msg2, time);
			}
				break;
			case ANIM_SHOU:
				// Runs 300 ms after shou() attached the hand.
				animationDrawableshou = (AnimationDrawable) img_shou.getBackground();
				animationDrawableshou.start();
				break;

			case BTN_ENABLE:
				// Restores the two buttons that onClick made unclickable before opening a purchase
				// dialog.
				btnPause.setClickable(true);
				butPlayHelp.setClickable(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One tick of game time, on the timer thread. With pause credit and focus it spends one credit
	 * instead of score; with focus alone it takes 10 from the score and the bar; without focus
	 * nothing is spent. A score of 0 or more goes to EAT for the bar and stars, while a negative
	 * score stops the timer and sends OVER.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = EAT;
			if (iPauseTime > 0 && bFocus) {
				synchronized (GameActivityScene6.this) {
					iPauseTime--;
				}
				mHandler.sendEmptyMessage(MSG_PAUSE_START);
			} else {
				if (bFocus) {
					iScore -= 10;
					iPb_zong -= 10;
					mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
				}
			}
			msg.arg1 = iScore;
			if (iScore >= 0) {
				mHandler.sendMessage(msg);
			} else {
				msg.what = OVER;
				stopUpdateEat();
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Next flow round to play, counting from 0.
	 */
	int iRunnableTemp = 0;
	/**
	 * Deepest flow step on the path; rounds 0 through this value play before the result dialog.
	 */
	int iRunnableMaxIndex = 0;
	// True from the first round of a winning flow until its last.
	boolean bFlowing = false;
	/**
	 * Each run plays one flow round: it sends FLOW for round iRunnableTemp and moves on, and FLOW
	 * posts the next run 140 ms later. Once the round passes iRunnableMaxIndex, it resets,
	 * re-enables btnRefresh, starts the end animation and sends DIALOG after 140 ms. For example,
	 * a deepest step of 3 plays rounds 0 to 3, and the fifth run ends the flow.
	 */
	Runnable flowRunnable = new Runnable() {
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.what = FLOW;
			msg.arg1 = iRunnableTemp;
			if (iRunnableTemp == (iRunnableMaxIndex + 1)) {
				// 回收temp并退出
				iRunnableTemp = 0;
				bFlowing = false;
				btnRefresh.setEnabled(true);
				mHandler.removeCallbacks(flowRunnable);
				msg.what = DIALOG;
				if(iScene == 6){
					mHandler.sendMessageDelayed(msg, 140);
					AnimationDrawable ad = (AnimationDrawable) ((ImageView) findViewById(R.id.endImageView)).getDrawable();
					ad.start();
				}else{
					mHandler.sendMessageDelayed(msg, 10);
				}
			} else {
				mHandler.sendMessage(msg);
				iRunnableTemp++;
			}
		}
	};

}
