/*
 * Runs one level of a pipe-rotation game on a 4-row, 10-column grid of Pipe views, where tapping a
 * cell rotates its pipe and every rotation starts a search from the column-0 cells for a chain
 * that reaches column 9. A Timer thread ticks every 100 ms, drains the level's time and posts
 * messages to mHandler, which makes the view updates for the time bar, stars, pause countdown,
 * flow animation, result dialogs and item purchases. When a chain connects, the timer stops and
 * flowRunnable and the MSG_FLOW case take turns animating the chain one step order at a time.
 * setInitState builds or rebuilds the board and starts the clock; it runs at creation, on restart
 * and after each level advance. The success score, the stars and the saved best score all come
 * from the time left.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.pipe.Pipe;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivityScene3 extends Activity implements OnClickListener,
		OnTouchListener {

	/**
	 * Codes handed to PayDialog together with mHandler; their cases in mHandler add five item uses
	 * or advance the level.
	 */
	private static final int MSG_BUY_SOMETHING = 100001;
	private static final int MSG_START_ACT = 100000;

    /**
     * Pause length in timer ticks: 200 ticks of 100 ms freeze the clock for 20 seconds.
     */
    private static final int TIME_PAUSE = 200;
	
	/**
	 * Stored in app.tag while the back-key exit dialog is open, so that onPause does not show a
	 * pause dialog on top of it.
	 */
	private static final int MSG_GAME_KEYDOWN = 10009;
	
	private PlumberApp app;
	
	public static final int MSG_OVER = 1; // 超时
	public static final int MSG_SUCCESS = 2; // 游戏成功
	public static final int MSG_FLOW = 3; // 水流
	public static final int MSG_EAT = 4; // 吃
	public static final int MSG_EAT_AD_START = 6;
	public static final int MSG_REMOVEVIEW = 7; // 删除view

	private static final int MSG_PAUSE_START = 10005;
	private static final int MSG_PAUSE_STOP = 10006;


	
	/**
	 * Game states held in iState; taps, refresh, fruit and check() act only in STATE_RUNNING.
	 */
	public static final int STATE_SUCCESS = 1;
	public static final int STATE_OVER = 2;
	public static final int STATE_RUNNING_FLOW = 3;
	public static final int STATE_PAUSE = 4;
	public static final int STATE_RUNNING = 5;
	public static final int STATE_RUNNING_DROP = 6;

	/**
	 * Handler codes for the pause dialog: open it, close it, or close it and restart the level.
	 */
	private final int TAG_BTN_PAUSE = 200001;
	private final int TAG_BTN_CONTINUE = 200002;
	private final int TAG_BTN_RESTART = 200003;
	
	/**
	 * Handler code that makes the three item buttons clickable again after a purchase attempt
	 * disabled them.
	 */
	public static final int BTN_ENABLE = 6666666;

	/**
	 * Fruit needed to clear the level (4 plus the level number) and fruit delivered so far.
	 */
	public int iMaxFruitCount;
	public int iCurFruitCount;
	
	/**
	 * Starts 10 above the bar's max and falls by 10 on each unpaused tick, in step with iTime;
	 * MSG_EAT shows it on the bar.
	 */
	private int iPb_zong;//进度条总长度
	
	private Button btnPause;
	private ImageButton btn_pause;
	public TextView tvFruitCount;
	private ImageButton butRefresh;
	private ImageButton btnFruit;

	private ImageView iv_pauseTimes;
	private ImageView iv_RefreshTimes;
	private ImageView iv_FruitTimes;
	
	private ImageView iv_main_guanka_scene;
	private ImageView iv_main_guanka_level1;
	private ImageView iv_main_guanka_level2;
	private ImageView iv_main_guanka_level3;
	private ImageView iv_star1;
	private ImageView iv_star2;
	private ImageView iv_star3;

	/**
	 * Cell size in dp and grid shape; cells are indexed row-major, so index = row * 10 + column
	 * and 0..39 cover the grid.
	 */
	public static final int ITEM_W = 50;
	public static final int ITEM_H = 50;
	public static final int ITEM_COL = 10;
	public static final int ITEM_ROW = 4;

	/**
	 * Remaining time in 10 ms units: each unpaused 100 ms tick removes 10. At success iScore is
	 * this remainder scaled so that a full clock gives 5000.
	 */
	public int iState;
	public int iTime;
	public int iScore;
	/**
	 * Star count stored for this level before this win, used to correct the scene total.
	 */
	private int oldcount;

	/**
	 * Remaining pause ticks; the click handler adds to it and the timer thread takes from it, both
	 * under a lock on the activity.
	 */
	private int iPauseTime;
	/**
	 * Full time for the level, 1000 per level number plus 5000: level 1 gets 6000 units, which is
	 * 60 seconds.
	 */
	private int iMaxTime;
	private ProgressBar pb_time;

	public DisplayMetrics dm;

	public RelativeLayout rlGame;
	public RelativeLayout rlPipe;

	/**
	 * Cells found by the last path search, each stored as {cell index, direction stepped into it,
	 * step order}; the flow animates the entries grouped by step order.
	 */
	public Stack<int[]> arrConnPipes;
	/**
	 * Bitmap cache keyed by name; onDestroy recycles every entry.
	 */
	public HashMap<String, Bitmap> arrData;

	/**
	 * Top-left pixel of the grid, computed in onCreate to centre the grid on screen.
	 */
	private int posItemX;
	private int posItemY;

	/**
	 * Set by canMoveTo as soon as the search steps into any column-9 cell.
	 */
	private boolean isConnEnd;

	private Timer tUpdateEat = null; // 吃掉用到的刷新

	private boolean bFocus = true;

	public boolean isPropHuafei = false;
	public boolean isPropSun = false;
	/**
	 * Highest step order at which the search entered a column-9 cell; with a sun prop every
	 * column-9 cell is updated with this value.
	 */
	public int iEndMaxIndex = 0;
	/**
	 * Last step order of the current flow, and the step the flow animation is on; iRunnableTemp
	 * runs from 0 up to iRunnableMaxIndex + 1.
	 */
	private int iRunnableMaxIndex = 0;
	private int iRunnableTemp = 0;
	// True from the start of a flow in check() until flowRunnable's last run.
	private boolean bFlowing = false;

	/**
	 * Pause and result dialogs; onPause and the handler check them so that a pause dialog is not
	 * shown twice or over a result.
	 */
	private Dialog dialog_pause;
	private DialogResult dialogResult;

	/**
	 * Pipe views for all 40 cells in row-major order; dropPipe empties slots and then refills
	 * them.
	 */
	public Pipe arrPipes[] = new Pipe[ITEM_ROW * ITEM_COL];

	/**
	 * Requests a fullscreen window with no title bar; requestWindowFeature has to come before
	 * setContentView. Any exception while wiring the views sends the player back to MainActivity
	 * and closes this screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			super.onCreate(savedInstanceState);
			app = (PlumberApp) getApplicationContext();

			// 取出之前的存储数据
			queryData = this.getSharedPreferences("score", 0);
			saveData = queryData.edit();

			setContentView(R.layout.game_3);

			dm = getApplicationContext().getResources().getDisplayMetrics();
			tvFruitCount = (TextView) findViewById(R.id.tvFruitCount);
			// Centres the 500 dp wide grid horizontally and adds 6 dp, and centres the 200 dp tall
			// grid vertically. An 800 x 480 screen at density 1.5 gives x = (800 - 750) / 2 + 9 =
			// 34 and y = (480 - 300) / 2 = 90.
			posItemX = (int) ((dm.widthPixels - ITEM_W * ITEM_COL * dm.density) / 2 + 6 * dm.density);
			posItemY = (int) ((dm.heightPixels - ITEM_H * ITEM_ROW * dm.density) / 2);

			rlGame = (RelativeLayout) findViewById(R.id.rlGame);
			rlPipe = (RelativeLayout) findViewById(R.id.rlPipe);
			// Taps on the pipe layer drive rotation through onTouch.
			rlPipe.setOnTouchListener(this);

			arrConnPipes = new Stack<int[]>();
			arrData = new HashMap<String, Bitmap>();

			btn_pause = (ImageButton) findViewById(R.id.btn_pause);
			btn_pause.setOnClickListener(this);
			butRefresh = (ImageButton) findViewById(R.id.butRefresh);
			butRefresh.setOnClickListener(this);
			btnPause = (Button) findViewById(R.id.btnPause);
			btnPause.setOnClickListener(this);
			btnFruit = (ImageButton) findViewById(R.id.btnFruit);
			btnFruit.setOnClickListener(this);

			iv_pauseTimes = (ImageView) findViewById(R.id.iv_pauseTimes);
			// Item counters show one drawable per count, named by prefix plus number, so three
			// uses left shows img_daoju3.
			iv_pauseTimes.setBackgroundResource(iResID("img_daoju",app.getPauseTimes()));
			iv_FruitTimes = (ImageView) findViewById(R.id.iv_FruitTimes);
			iv_FruitTimes.setBackgroundResource(iResID("img_daoju",app.getFruitTimes()));
			iv_RefreshTimes = (ImageView) findViewById(R.id.iv_RefreshTimes);
			iv_RefreshTimes.setBackgroundResource(iResID("img_daoju",app.getFreshTimes()));

			iv_main_guanka_scene = (ImageView) findViewById(R.id.iv_main_guanka_scene);
			iv_main_guanka_scene.setBackgroundResource(iResID("img_bizhi",app.iCurScene));

			iv_main_guanka_level1 = (ImageView) findViewById(R.id.iv_main_guanka_level1);
			iv_main_guanka_level2 = (ImageView) findViewById(R.id.iv_main_guanka_level2);
			iv_main_guanka_level3 = (ImageView) findViewById(R.id.iv_main_guanka_level3);

			iv_star1 = (ImageView) findViewById(R.id.iv_main_star1);
			iv_star2 = (ImageView) findViewById(R.id.iv_main_star2);
			iv_star3 = (ImageView) findViewById(R.id.iv_main_star3);

			pb_time = (ProgressBar) findViewById(R.id.pb_time);

			// Builds the board and starts the clock; everything above only looks up views.
			setInitState();

		} catch (Exception e) {
			Intent intent = new Intent(GameActivityScene3.this,MainActivity.class);
			startActivity(intent);
			finish();
		}
         

	}

	/**
	 * Restarts the clock if play was running. If onPause cut a flow short, it posts flowRunnable
	 * at once so the flow goes on.
	 */
	@Override
	protected void onResume() {
		if (iState == STATE_RUNNING && tUpdateEat == null) {
			startUpdateEat();
		} else if (iState == STATE_RUNNING_FLOW && bFlowing) {
			mHandler.post(flowRunnable);
			SoundPlayer.startMusicGo();
		}
		super.onResume();
		EMTotalPayManager.onResume(this);
	}

	/**
	 * Stops the clock and any pending flow step. It then queues a new pause dialog unless the exit
	 * dialog (app.tag) or a result dialog is open; a pause dialog that is already showing is
	 * cancelled first, so only one is shown.
	 */
	@Override
	protected void onPause() {
		if (iState == STATE_RUNNING) {
			stopUpdateEat();
		}
		// The flow stops here; onResume's flowRunnable sends the step that was due again (past the
		// last step only the ending is left).
		if (mHandler.hasMessages(MSG_FLOW)) {
			mHandler.removeMessages(MSG_FLOW);
			if (iRunnableTemp <= iRunnableMaxIndex) {
				iRunnableTemp--;
			}
		}
		// A queued flowRunnable is dropped too; in that case iRunnableTemp keeps its value and the
		// runnable posted on resume goes on from it.
		mHandler.removeCallbacks(flowRunnable);
		SoundPlayer.pauseMusicGo();
		if(app.tag!=MSG_GAME_KEYDOWN&&(dialogResult == null || !dialogResult.isShowing())){
			if (dialog_pause != null && dialog_pause.isShowing()) {
				dialog_pause.cancel();
				dialog_pause = null;
				mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			} else {

				mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			}
		}

		super.onPause();
		EMTotalPayManager.onPause(this);
	}

	/**
	 * Recycles every cached bitmap before dropping the map, then asks for a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		if (arrData != null) {
			for (String key : arrData.keySet()) {
				Bitmap bitmap = arrData.get(key);
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			arrData.clear();
			arrData = null;

		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * The back key is consumed: it marks app.tag and opens the exit dialog instead of finishing.
	 * Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		boolean back = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				app.tag=MSG_GAME_KEYDOWN;
				exitDialog();
				back = false; 
			} else {
				return super.onKeyDown(keyCode, event);
			}
		return back;
	}
	/**
	 * Modal confirm dialog: yes clears app.tag and goes to MenuActivity, no only clears app.tag.
	 * Touching outside it or pressing back does not close it.
	 */
	private void exitDialog() {
		Dialog dialog_exit = new AlertDialog.Builder(GameActivityScene3.this)
		.setTitle(R.string.dialog_gameexit)
		.setMessage(R.string.dialog_gameexit_content)
		.setPositiveButton(R.string.dialog_gameexit_yes,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){
			dialog.dismiss();
			app.tag=0;
			Intent intent = new Intent(GameActivityScene3.this,MenuActivity.class);
			startActivity(intent);
			finish();
		} }).setNegativeButton(R.string.dialog_gameexit_no,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton){
			dialog.dismiss();
			app.tag=0;
		} }).create();
		dialog_exit.setCanceledOnTouchOutside(false);
		dialog_exit.setCancelable(false);
		dialog_exit.show();
	}

	/**
	 * 设置初期状态
	 * */
	private void setInitState() {
		// Resets the level: stars, time bar, digit display, clock, fruit goal and board. The time
		// and the bar's max are level * 1000 + 5000 (level 3 gives 8000 units, 80 s); iTime and
		// iPb_zong start 10 higher, so the first tick brings them down to the max.
		iv_star1.setVisibility(View.VISIBLE);
		iv_star2.setVisibility(View.VISIBLE);
		iv_star3.setVisibility(View.VISIBLE);
		pb_time.setMax(app.iCurLevel*1000+5000);
		pb_time.setProgress(app.iCurLevel*1000+5000);
		iPb_zong = app.iCurLevel*1000+5000+10;
		showLevel();

		findViewById(R.id.butRefresh).setEnabled(true);
		// Stops any clock and flow left from the previous attempt, so a restart or a level advance
		// does not leave two running.
		stopUpdateEat();
		if (iState == STATE_RUNNING_FLOW) {
			SoundPlayer.pauseMusicGo();
			mHandler.removeMessages(MSG_FLOW);
			mHandler.removeCallbacks(flowRunnable);
		}
		mHandler.sendEmptyMessageDelayed(MSG_EAT_AD_START, 500);
		iMaxTime = app.iCurLevel*1000+5000;
		iTime = iMaxTime+10;
		iPauseTime = 0; // 暂停时间
		// STATE_PAUSE while the board is rebuilt keeps onTouch and check() from acting until the
		// new pipes are in place.
		iState = STATE_PAUSE;

		// Level 3, for example, needs 7 fruit.
		iMaxFruitCount = 4+app.iCurLevel*1; 
		iCurFruitCount = 0;
		tvFruitCount.setText(new StringBuilder(String.valueOf(iCurFruitCount)).append("/").append(iMaxFruitCount).toString());
		initMap();
		// The clock starts before check(); if the fresh board already connects, check() stops it
		// again and starts the flow.
		startUpdateEat();
		iState = STATE_RUNNING;
		check();
	}


	/**
	 * Shows the level number as up to three digit images from the img_bizhi set: level 47 shows 4
	 * and 7, and level 105 shows 1, 0 and 5 (105 % 100 / 10 = 0).
	 */
	private void showLevel(){
		int level = app.iCurLevel;
        if(level<10){
            iv_main_guanka_level1.setVisibility(View.VISIBLE);
            iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",level));
            iv_main_guanka_level2.setVisibility(View.GONE);
            iv_main_guanka_level3.setVisibility(View.GONE);
        }else if(level<100){
            int num1 = level/10;
            int num2 = level%10;
            iv_main_guanka_level1.setVisibility(View.VISIBLE);
            iv_main_guanka_level2.setVisibility(View.VISIBLE);
            iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
            iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
            
            iv_main_guanka_level3.setVisibility(View.GONE);
        }else{
            int num1 = level/100;
            int num2 = level%100/10;
            int num3 = level%10;
            
            iv_main_guanka_level1.setVisibility(View.VISIBLE);
            iv_main_guanka_level2.setVisibility(View.VISIBLE);
            iv_main_guanka_level3.setVisibility(View.VISIBLE);
            
            iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
            iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
            iv_main_guanka_level3.setBackgroundResource(iResID("img_bizhi",num3));
        }
	}
	/*
	 * 初始化地图
	 */
	private void initMap() {
		// Replaces every view in the pipe layer with 40 new Pipe views; padding places each one at
		// its cell's top-left corner from getPointWithIndex.
		rlPipe.removeAllViews();
		for (int i = 0; i < ITEM_COL * ITEM_ROW; i++) {
			Pipe pipe = new Pipe(GameActivityScene3.this, i);
			rlPipe.addView(pipe);
			Point p = getPointWithIndex(i);
			pipe.setPadding(p.x, p.y, 0, 0);
			arrPipes[i] = pipe;
		}

	}

	/**
	 * 打乱地图
	 * */
	private void refreshPipe() {
		// Rebuilds the pipes of columns 1 to 8 only; the column-0 and column-9 cells keep their
		// views.
		for (int i = 0; i < ITEM_COL * ITEM_ROW; i++) {
			if (i % ITEM_COL == 0 || i % ITEM_COL == 9) {
				continue;
			}
			rlPipe.removeView(arrPipes[i]);
			Pipe pipe = new Pipe(GameActivityScene3.this, i);
			rlPipe.addView(pipe);
			Point p = getPointWithIndex(i);
			pipe.setPadding(p.x, p.y, 0, 0);
			arrPipes[i] = pipe;
		}
	}

	/**
	 * 管子下落
	 */
	public void dropPipe() {
		// Removes every flowed pipe. Then the pipes above each gap fall into it, and new pipes
		// fall in from above the grid. Play resumes from the end of cell 1's fall animation.
		SoundPlayer.pauseMusicGo();
		// 流过的管子隐藏
		for (int i = 0; i < arrPipes.length; i++) {
			if (arrPipes[i] != null && arrPipes[i].isFlowed) {
				rlPipe.removeView(arrPipes[i]);
				arrPipes[i] = null;
			}
		}
		// 动画
		for (int i = 39; i >= 0; i--) {
			int x = i % ITEM_COL;
			int y = i / ITEM_COL;
			if (x == 0 || x == 9 || arrPipes[i] != null) {
				continue;
			}
			Point point = getPointWithIndex(i);
			Pipe pipe;
			float oldPointY;
			int iAlpha;
			// Walks up the same column to the nearest pipe and moves it into this cell. If none is
			// left, it creates a new pipe one row above the grid; a zero-alpha animation hides it
			// until its fall starts, and it fades in because iAlpha is 0.
			while (true) {
				y--;
				if (y >= 0) {
					iAlpha = 1;
					if (arrPipes[y * ITEM_COL + x] != null) {
						pipe = arrPipes[y * ITEM_COL + x];
						arrPipes[i] = pipe;
						arrPipes[y * ITEM_COL + x] = null;
						
						Point point2 = getPointWithIndex(y * ITEM_COL + x);
						oldPointY = point2.y;
						break;
					}
				} else {
					// 新的管子
					iAlpha = 0;
					pipe = new Pipe(GameActivityScene3.this, i);
					rlPipe.addView(pipe);
					pipe.setPadding(point.x, (int) (posItemY - ITEM_H * dm.density), 0, 0);
					arrPipes[i] = pipe;
					AlphaAnimation aa = new AlphaAnimation(0, 0);
					aa.setFillAfter(true);
					pipe.startAnimation(aa);
					oldPointY = posItemY - ITEM_H * dm.density;
					break;
				}
			}

			// The pipe now belongs to cell i.
			pipe.iPoint = i;

			final AlphaAnimation aa = new AlphaAnimation(iAlpha, 1);
			aa.setDuration(100);
			aa.setFillAfter(true);

			// Padding is reset to 0 below, so the translation carries the pipe's whole on-screen
			// position, from (x, oldPointY) to its cell; fillAfter keeps it there.
			TranslateAnimation ta = new TranslateAnimation(point.x, point.x, oldPointY, point.y);
			final int iFinalI = i;
			final Pipe finalPipe = pipe;

			ta.setFillAfter(true);
			// Fall time grows with depth: row 0 falls for 150 ms, row 3 for 600 ms.
			ta.setDuration((i / ITEM_COL + 1) * 150);
			ta.setInterpolator(new LinearInterpolator());
			ta.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// Cell 1 is in row 0 and is the last cell the loop reaches. Row-0 cells finish
					// last, at 720 + 150 = 870 ms, against 180 + 600 = 780 ms for row 3. Play
					// resumes only if iState is STATE_RUNNING_DROP at that moment.
					if (iFinalI == 1 && iState == STATE_RUNNING_DROP) { 
						startUpdateEat();
						iState = STATE_RUNNING;
						check();
					}
				}
			});
			final AnimationSet animSet = new AnimationSet(true);
			animSet.addAnimation(aa);
			animSet.addAnimation(ta);
			animSet.setFillAfter(true);

			// A first, still phase holds the pipe at its old height and opacity for (4 - row) *
			// 180 ms and then starts the falling set, so upper rows wait longer: row 0 waits 720
			// ms, row 3 waits 180 ms.
			TranslateAnimation taDelay = new TranslateAnimation(point.x, point.x, oldPointY, oldPointY);
			taDelay.setFillAfter(true);
			AlphaAnimation animDelay = new AlphaAnimation(iAlpha, iAlpha);
			animDelay.setDuration((ITEM_ROW - i / ITEM_COL) * 180);
			animDelay.setFillAfter(true);
			animDelay.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					finalPipe.startAnimation(animSet);
				}
			});

			AnimationSet asDelay = new AnimationSet(true);
			asDelay.setFillAfter(true);
			asDelay.addAnimation(animDelay);
			asDelay.addAnimation(taDelay);

			pipe.setPadding(0, 0, 0, 0);
			pipe.startAnimation(asDelay);

		}
	}

	/**
	 * 启动吃掉管子过程
	 */
	public void startUpdateEat() {
		// At most one clock runs, because a new Timer is built only when none exists.
		if (tUpdateEat == null) {
            tUpdateEat = new Timer() {
                @Override
                public void cancel() {
                    super.cancel();
                }
            };
			TimerTask ttUpdateEatTask = new TimerTask() {
				// Runs on the Timer thread every 100 ms from the first call. It does not touch
				// views and sends messages to mHandler instead. A pending pause uses up one tick
				// in place of time; without window focus, neither pause nor time is used up.
				@Override
				public void run() {
					// 暂停中
					if (iPauseTime > 0 && bFocus) {
						synchronized (GameActivityScene3.this) {
							iPauseTime--;
						}
						mHandler.sendEmptyMessage(MSG_PAUSE_START);
					} else {
						if (bFocus) {
							iTime-=10;
							iPb_zong = iPb_zong-10;
							mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
						}
					}

					// Below zero the level is lost: MSG_OVER is sent and the task cancels its own
					// timer. Level 1 starts at 6010 and goes negative after 602 ticks, about 60 s.
					if (iTime >= 0) {
						Message msg = new Message();
						msg.arg1 = iTime;
						msg.what = MSG_EAT;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(MSG_OVER);
						GameActivityScene3.this.stopUpdateEat();
					}

				}
			};
			tUpdateEat.schedule(ttUpdateEatTask, 0, 100);
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bFocus = hasFocus;
	}

	/**
	 * 停止吃掉管子过程
	 */
	private void stopUpdateEat() {
		// Cancels the clock and drops the Timer, since a cancelled Timer cannot schedule again;
		// startUpdateEat then builds a new one.
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
	}

	/**
	 * 开始找水管通路
	 */
	public void check() {
		
		// Only a running board is searched, so taps during a flow, drop, pause or result do
		// nothing here.
		if(iState != STATE_RUNNING) {
			return;
		}
		isConnEnd = false; // 判断管道是否连接
		isPropHuafei = false; // 是否有花肥管
		isPropSun = false; // 是否有阳光道具
		iEndMaxIndex = 0; // 联通的终点排序中最大位置
		iRunnableMaxIndex = 0; // 流管子动画最大顺序
		iRunnableTemp = 0;

		// Tries each column-0 cell (0, 10, 20, 30) as a water source and clears the previous
		// source's cells first. The first source whose search reaches column 9 wins, and its cells
		// stay in arrConnPipes.
		for (int i = 0; i < ITEM_COL * ITEM_ROW; i += ITEM_COL) {
			if (isConnEnd) {
				break;
			}
			arrConnPipes.clear();
			findPath(i);
		}
		if (isConnEnd) {
			// iRunnableMaxIndex becomes the last flow step. A sun or feiliao prop anywhere on the
			// path switches the sun or huafei behaviour for this flow.
			for (int[] temp : arrConnPipes) {
				if (temp[2] > iRunnableMaxIndex) { 
					iRunnableMaxIndex = temp[2];
				}
				if (arrPipes[temp[0]].iPropType == Pipe.PROP_TYPE_SUN) { 
					isPropSun = true;
				} else if (arrPipes[temp[0]].iPropType == Pipe.PROP_TYPE_FEILIAO) { 
					isPropHuafei = true;
				}

			}
			// Stops the clock for the flow. It spins the prop of the cell just left of the first
			// cell the search entered, which is the source cell when the source first stepped
			// right.
			stopUpdateEat();
			SoundPlayer.startMusicGo();
			RotateAnimation ra = new RotateAnimation(0, 3600, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(2000);
			arrPipes[arrConnPipes.get(0)[0] - 1].ivProp.startAnimation(ra);
			iState = STATE_RUNNING_FLOW;
			bFlowing = true;
			// Step 0 is animated first; after that the MSG_FLOW case and flowRunnable hand the
			// next steps to each other.
			mHandler.sendEmptyMessage(MSG_FLOW);
		}
	}

	/**
	 * Maps the origin pipe's type to its open sides (-10 up, +10 down, -1 left, +1 right) and
	 * searches each side through canMoveTo. Every path through findPath and canMoveTo ends in a
	 * false return, so the search visits every pipe reachable from the source. isConnEnd, not the
	 * return value, tells whether column 9 was reached. Types with no case here, such as 51 to 54
	 * that canMoveTo2 accepts, open no side and end a branch.
	 */
	public boolean findPath(int origin) {
		int[] dirs = null;
		int direct;
		boolean found = false;

		// 判断管道口和当前Item是否连接
		switch (arrPipes[origin].iType) {
		case 11:
			dirs = new int[] { -10, 10 };
			break;
		case 12:
			dirs = new int[] { -1, 1 };
			break;
		case 21:
			dirs = new int[] { -10, 1 };
			break;
		case 22:
			dirs = new int[] { 1, 10 };
			break;
		case 23:
			dirs = new int[] { -1, 10 };
			break;
		case 24:
			dirs = new int[] { -10, -1 };
			break;
		case 31:
			dirs = new int[] { -10, -1, 10 };
			break;
		case 32:
			dirs = new int[] { -10, -1, 1 };
			break;
		case 33:
			dirs = new int[] { -10, 1, 10 };
			break;
		case 34:
			dirs = new int[] { -1, 1, 10 };
			break;
		case 41:
			dirs = new int[] { -10, -1, 1, 10 };
			break;
		}

		if (dirs != null) {
			int length = dirs.length;
			for (int i = 0; i < length; i++) {
				direct = dirs[i];
				// 处在左边界上的点是否能向左边走
				if (origin % ITEM_COL == 0 && direct == -1) {
					continue;
				}

				// 查找路径，有路径的话，return true
				if (canMoveTo(origin, direct)) {
					return true;
				}
			}
		}
		return found;
	}

	/**
	 * 查找该点能否归类后继续向下搜索
	 */
	private boolean canMoveTo(int origin, int direct) {
		// Extends the search by one cell. If the neighbour accepts the connection and is not yet
		// in arrConnPipes, it is recorded with a step order one above the origin's and searched in
		// turn. The isInConn check stops cycles, so each cell is recorded once.
		int next = origin + direct;
		// 是否能从index移动到direct方向管道
		if (!canMoveTo2(origin, direct)) {
			return false;
		}
		// 判断是不是接收口
		if (next % ITEM_COL == ITEM_COL - 1) {
			isConnEnd = true;
		}
		int i;
		boolean isInConn = false; // 管子是否已经是通路
		for (int[] item : arrConnPipes) {
			if (item[0] == next) {
				isInConn = true;
				break;
			}
		}
		if (!isInConn) {
			// 获取本次前进方向的最大顺序
			i = 0;
			for (int[] item : arrConnPipes) {
				if (item[0] == origin) {
					i = item[2] + 1;
					break;
				}
			}
			// 联通的终点排序中最大位置
			if (next % ITEM_COL == ITEM_COL - 1) {
				if(iEndMaxIndex < i) {
					iEndMaxIndex = i;
				}
			}
			arrConnPipes.add(new int[] { next, direct, i });

			if (findPath(next)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断目的管道和当前管道是否连接
	 * 
	 * @param origin
	 * @param direct
	 * @return
	 */
	private boolean canMoveTo2(int origin, int direct) {

		// Rejects moves off the top or bottom of the 40 cells. It then checks that the neighbour's
		// type opens back toward the origin, using a list of accepted types for each direction.
		if (origin + direct < 0 || origin + direct >= 40) {
			return false;
		}
		int[] types = null;
		switch (direct) {
		case -10:
			types = new int[] { 11, 23, 22, 31, 33, 34, 41, 54 };
			break;
		case -1:
			// Moving left is refused from column 1 as well as from column 0, so the search never
			// enters the source column sideways.
			if (origin % ITEM_COL != 1 && origin % ITEM_COL != 0) {
				types = new int[] { 12, 21, 22, 32, 33, 34, 41,
						53 };
			} else {
				return false;
			}
			break;
		case 1:
			// Moving right from column 9 would wrap round to column 0 of the next row, so it is
			// refused.
			if (origin % ITEM_COL != ITEM_COL - 1) {
				types = new int[] { 12, 24, 23, 32, 31, 34, 41,
						51 };
			} else {
				return false;
			}
			break;
		case 10:
			types = new int[] { 11, 21, 24, 32, 33, 31, 41, 52 };
			break;
		}
		// binarySearch needs sorted input, so the list is sorted in place on each call.
		Arrays.sort(types);
		if (Arrays.binarySearch(types, arrPipes[origin + direct].iType) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 查找指定顺序的所有管子
	 */
	private Stack<int[]> getStackByIndex(int index) {
		// Collects the recorded cells with the given step order. Past the last step the result is
		// empty, so the final MSG_FLOW draws nothing.
		Stack<int[]> result = new Stack<int[]>();
		for (int[] entry : arrConnPipes) {
			if (entry[2] == index) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * 准备动画事件
	 */
	Runnable flowRunnable = new Runnable() {
		// Takes turns with the MSG_FLOW case: each run sends MSG_FLOW and then raises
		// iRunnableTemp, so the handler animates the new step. With a last step of 2, steps 0, 1
		// and 2 are drawn, then an empty step 3, and the next run finds 3 = 2 + 1 and ends the
		// flow.
		public void run() {
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_FLOW;
			if (iRunnableTemp == iRunnableMaxIndex + 1) {// 最后
				iRunnableTemp = 0;
				bFlowing = false;
				mHandler.removeCallbacks(flowRunnable);

				// 瓜果数量
				if (iCurFruitCount >= iMaxFruitCount) {
					mHandler.sendEmptyMessage(MSG_SUCCESS);
				}
			} else {
				mHandler.sendMessage(msg);
				iRunnableTemp++;
				// With a sun prop, column-9 fruit is updated for every end cell at once, right
				// after the last step is sent, in place of the per-step updates in MSG_FLOW.
				if (iRunnableTemp == iRunnableMaxIndex + 1 && isPropSun) {
					for (int i = 9; i < ITEM_COL * ITEM_ROW; i += ITEM_COL) {
						arrPipes[i].updateFruit(iEndMaxIndex);
					}
				}
			}
		}
	};

	/**
	 * 游戏的消息处理
	 */
	public Handler mHandler = new Handler() {
		// Runs on the main thread; the timer thread and flowRunnable reach the views only through
		// these messages.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TAG_BTN_PAUSE:
				// A new PauseDialog is built each time and given mHandler; while it holds focus,
				// bFocus stops the clock.
				dialog_pause = new PauseDialog(GameActivityScene3.this,
						R.style.MyDialog,mHandler);
				if (dialog_pause != null && !dialog_pause.isShowing()
						&& !isFinishing()) {
					dialog_pause.show();
				}
				break;
			case TAG_BTN_CONTINUE:
				if (dialog_pause != null && dialog_pause.isShowing()
						&& !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag=0;
				}
				break;
			case TAG_BTN_RESTART:
				if (dialog_pause != null && dialog_pause.isShowing()
						&& !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					app.tag=0;
				}
				// Restart rebuilds the same level.
				setInitState();
				break;
			case BTN_ENABLE:
				btnPause.setClickable(true);
				btnFruit.setClickable(true);
				butRefresh.setClickable(true);
				break;
			case MSG_START_ACT:
				dialogResult.dismiss();
				dialogResult = null;
				// Reached through the paid unlock; advances one level, as the next button does.
				app.iCurLevel++;
				setInitState();
				break;
			case MSG_OVER:
				SoundPlayer.pauseMusicGo();
				SoundPlayer.playSound(R.raw.over);
				iState = STATE_OVER;// 游戏输了
				dialogResult = new DialogResult(GameActivityScene3.this,R.style.dialog_win);
				dialogResult.show();
				break;
			case MSG_FLOW:// 水管动画
				// Center pipes in this step show water coming in from the recorded direction.
				// PIPE_TYPE_RIGHT pipes update their fruit with the step number, unless a sun prop
				// updates them all at the end.
				for (int[] temp : getStackByIndex(iRunnableTemp)) {
					if (arrPipes[temp[0]].iPipeType == Pipe.PIPE_TYPE_CENTER) {
						arrPipes[temp[0]].flow(temp[1]);
					} else if (!isPropSun && arrPipes[temp[0]].iPipeType == Pipe.PIPE_TYPE_RIGHT) {
						arrPipes[temp[0]].updateFruit(iRunnableTemp);
					}
				}
				// The last step waits 50 ms before the closing run; other steps wait 140 ms.
				if (iRunnableTemp == iRunnableMaxIndex) {
					mHandler.postDelayed(flowRunnable, 50);
				}else{
					mHandler.postDelayed(flowRunnable, 140);
				}
				break;

			case MSG_REMOVEVIEW: // 删除view
				final View view = (View) msg.obj;
				((ViewGroup)(view.getParent())).removeView(view);
				msg.obj = null;
				break;

			case MSG_EAT:// 值改变
				pb_time.setProgress(iPb_zong);
				// Stars drop as time runs out: the third at 3490/5000 of the full time, the second
				// at 1740/5000, the first at 0. Level 1 (6000) loses them at 4188 and 2088. Only
				// one star can drop per tick.
				if (iv_star3.getVisibility() == View.VISIBLE && msg.arg1 <= iMaxTime* 3490 / 5000) {
					iv_star3.setVisibility(View.INVISIBLE);
				} else if (iv_star2.getVisibility() == View.VISIBLE && msg.arg1 <= iMaxTime * 1740 / 5000) {
					iv_star2.setVisibility(View.INVISIBLE);
				} else if (msg.arg1 <= 0) {
					iv_star1.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_PAUSE_START:// 暂停
				// Shows whole seconds of pause left, rounded up: 199 ticks shows 20, and 0 shows
				// 1.
				btnPause.setText((iPauseTime/10) +1 + "");
				btnPause.setBackgroundResource(R.drawable.plu_addtime2);
				break;
			case MSG_PAUSE_STOP:// 不暂停
				btnPause.setText("");
				btnPause.setBackgroundResource(R.drawable.btn_game_pause);
				break;

			case MSG_SUCCESS:// 游戏过关;
				// The level's old star count is read before savePerLevelXingXing overwrites it.
				// The scene total is then adjusted by the difference, so replays do not count
				// twice. Scene 20, old 2, new 3 gives 21.
				oldcount = app.getPerLevelXingXing(app.iCurScene,app.iCurLevel);
				saveScore();
				// saveScore has just set iScore, the time left scaled to 5000, and that picks 1 to
				// 3 stars: 4200 of 6000 left gives 3500 and three stars, while a score of 0 gives
				// none.
				int icount = app.getPerSceneXingXing(app.iCurScene);
				int num = 0;
				if(iScore >0 && iScore < 1750){
					num = 1;
				}else if(iScore >=1750 && iScore < 3500){
					num = 2;
				}else if(iScore >=3500){
					num = 3;
				}
				app.savePerLevelXingXing(num);
				app.savePerSceneXingXing(icount-oldcount+num);
				SoundPlayer.pauseMusicGo();
				iState =  STATE_SUCCESS;// 游戏赢了
				dialogResult = new DialogResult(GameActivityScene3.this,R.style.dialog_win);
				dialogResult.show();
				app.savePerSceneTolevel();
				break;

			case MSG_BUY_SOMETHING:// 道具的购买
				// Each arg1 value listed adds five uses to one item and redraws its counter; any
				// other value changes nothing.
				switch (msg.arg1) {
				case 16001:
					app.setPauseTimes(app.getPauseTimes()+5);
					iv_pauseTimes.setBackgroundResource(iResID("img_daoju",app.getPauseTimes()));
					break;
				case 16003:
					app.setFreshTimes(app.getFreshTimes()+5);
					iv_RefreshTimes.setBackgroundResource(iResID("img_daoju",app.getFreshTimes()));
					break;
				case 16004:
					app.setFruitTimes(app.getFruitTimes()+5);
					iv_FruitTimes.setBackgroundResource(iResID("img_daoju",app.getFruitTimes()));
					break;
				}
				break;

			}
		}
	};

	/**
	 * Handles the result-dialog buttons and the in-game buttons, told apart by view id.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_dialog_home:
			dialogResult.dismiss();
			dialogResult = null;
			Intent intent = new Intent(GameActivityScene3.this,MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_dialog_again:
			dialogResult.dismiss();
			dialogResult = null;
			setInitState();
			break;
		case R.id.btn_dialog_next:
			
			// From level 5 on, moving ahead needs isOpen(). Otherwise an overlay offers the paid
			// unlock, and the result dialog stays up until MSG_START_ACT arrives.
			if(app.iCurLevel == 5&&!((PlumberApp) getApplicationContext()).isOpen ()){
				final Dialog dialog = new Dialog(GameActivityScene3.this,
						android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.setContentView(R.layout.dialog_pop);
				Button btn_jihuo = (Button) dialog.findViewById(R.id.btn_jihuo);
				btn_jihuo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dialog!=null&&dialog.isShowing()&&!isFinishing()){
							dialog.cancel();
							// MSG_START_ACT's handler closes the result dialog and advances the
							// level.
							new PayDialog(GameActivityScene3.this, mHandler, MSG_START_ACT,R.drawable.pay_title_full,9,400);
						}
					}
				});
				if(dialog!=null&&!dialog.isShowing()&&!isFinishing()){
					dialog.show();
				}
			}else{
				dialogResult.dismiss();
				dialogResult = null;
				app.iCurLevel++;
				setInitState(); 
			}
			
		
			break;
			
		case R.id.btn_pause:
			mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			break;
			// 刷新
		case R.id.butRefresh:
			// Refresh and fruit work only while the board is running; pause can be used or bought
			// in any state.
			if (iState != STATE_RUNNING) {
				break;
			}
			int i = app.getFreshTimes();
			if (i > 0) {
				this.refreshPipe();
				app.setFreshTimes(app.getFreshTimes()-1);
				iv_RefreshTimes.setBackgroundResource(iResID("img_daoju",app.getFreshTimes()));
			} else {
				// The button stays unclickable until BTN_ENABLE arrives, so a second tap does not
				// open another pay dialog.
				butRefresh.setClickable(false);
				// MSG_BUY_SOMETHING's handler adds five uses of the item.
				new PayDialog(GameActivityScene3.this, mHandler,MSG_BUY_SOMETHING,R.drawable.buyplufresh,app.iArrID[2],app.iArrPrice[2]);
			}
			break;
		case R.id.btnPause:
			i = app.getPauseTimes();
			if (i > 0) {
				// Uses the same lock as the timer's decrement; each use adds 20 seconds of pause
				// to whatever is left.
				synchronized (GameActivityScene3.this) {
					iPauseTime += TIME_PAUSE;
				}
				app.setPauseTimes(app.getPauseTimes()-1);
				iv_pauseTimes.setBackgroundResource(iResID("img_daoju",app.getPauseTimes()));
			} else {
				btnPause.setClickable(false);
				new PayDialog(GameActivityScene3.this,
						mHandler,MSG_BUY_SOMETHING,R.drawable.buyplupause,app.iArrID[0],app.iArrPrice[0]);
			}
			break;
			// 喂食动画效果
		case R.id.btnFruit:
			if (iState != STATE_RUNNING) {
				break;
			}
			i = app.getFruitTimes();
			if (i > 0) {
				// The clock stops for the one-second fruit animation and restarts at its end
				// unless the goal is met.
				stopUpdateEat();

				// Picks a random fruit type 1..3 and a random column-9 cell: row 2 gives cell 29,
				// and the fruit flies 400 dp left and (2 + 1) * 50 = 150 dp up.
				final int iPropType = (int) (Math.random() * 3 + 1);
				final int iPoint = (int) (Math.random() * (ITEM_ROW) + 0) * ITEM_COL + 9;
				final ImageView ivFruitTemp = new ImageView(this);
				ivFruitTemp.setImageResource(this.getResources().getIdentifier("guo_"+iPropType+"_1", "drawable", this.getPackageName()));
				rlGame.addView(ivFruitTemp);
				Point newPoint = getPointWithIndex(iPoint);
				ivFruitTemp.setPadding((int) (newPoint.x - 5 * dm.density),
						(int) (newPoint.y - 5 * dm.density), 0, 0);
				TranslateAnimation taFruit = new TranslateAnimation(0,-400*dm.density, 0,
						-(iPoint/ITEM_COL + 1) * ITEM_H * dm.density);
				taFruit.setFillAfter(true);
				taFruit.setDuration(1000);
				taFruit.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// If the board left STATE_RUNNING in the meantime, the fruit is not
						// counted and the clock stays stopped.
						if (iState == STATE_RUNNING) {
							iCurFruitCount += 1;
							if (iCurFruitCount >= iMaxFruitCount) {
								mHandler.sendEmptyMessage(MSG_SUCCESS);
								stopUpdateEat();
							} else {
								startUpdateEat();
							}
							tvFruitCount.setText(new StringBuilder(String.valueOf(iCurFruitCount)).append("/").append(iMaxFruitCount).toString());
						}
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_REMOVEVIEW;
						msg.obj = ivFruitTemp;
						mHandler.sendMessageDelayed(msg, 10);
					}
				});
				ivFruitTemp.startAnimation(taFruit);
				// 减少道具
				app.setFruitTimes(app.getFruitTimes()-1);
				iv_FruitTimes.setBackgroundResource(iResID("img_daoju",app.getFruitTimes()));
			} else {
				btnFruit.setClickable(false);
				new PayDialog(GameActivityScene3.this,
						mHandler,MSG_BUY_SOMETHING,R.drawable.buyplufruit,app.iArrID[3],app.iArrPrice[3]);
			}
			break;
		}
	}

	// 取出之前存储的oldscore

	private SharedPreferences queryData;
	private Editor saveData;

	/**
	 * Stores the level's best score under the key scene-level in the score preferences and flags
	 * it for submission. An old score of 0 counts as none. iScore is the time left scaled so a
	 * full clock gives 5000, so 3000 of 6000 gives 2500.
	 */
	public void saveScore() {
		int iOldScore = queryData.getInt(String.valueOf(app.iCurScene) + "-"
				+ String.valueOf(app.iCurLevel), 0);
		iScore = iTime * 5000/ iMaxTime;
		
		// 如果新成绩大于旧成绩,保存新成绩，否则不保存
		if (iScore > iOldScore || iOldScore == 0) {
			saveData.putInt(String.valueOf(app.iCurScene) + "-"
					+ String.valueOf(app.iCurLevel), iScore);
			saveData.commit();

			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}
	}

	/**
	 * Top-left pixel of a cell; column 9 sits 10 dp further right than the grid spacing. With
	 * posItemX 34, posItemY 90 and density 1.5, cell 23 (row 2, column 3) is at (259, 240).
	 * Negative indices give (0, 0).
	 */
	public Point getPointWithIndex(int index) {
		Point point;
		if (index >= 0) {
			int x = (int) (posItemX + (index % ITEM_COL) * ITEM_W * dm.density);
			int y = (int) (posItemY + (index / ITEM_COL) * ITEM_H * dm.density);
			if (index % ITEM_COL == ITEM_COL - 1) {
				x += 10 * dm.density;
			}
			point = new Point(x, y);
		} else {
			point = new Point(0, 0);
		}
		return point;
	}

	/**
	 * Maps a point inside the 500 x 200 dp grid rectangle (bounds exclusive) to a cell index, and
	 * returns -1 outside it. With the values above, point (300, 250) gives column 3, row 2, cell
	 * 23.
	 */
	public int getIndexWithPoint(Point insidePoint) {
		int i = -1;
		if (insidePoint.x > posItemX
				&& insidePoint.x < posItemX + ITEM_W * ITEM_COL * dm.density
				&& insidePoint.y > posItemY
				&& insidePoint.y < posItemY + ITEM_H * ITEM_ROW * dm.density) {
			int col = (int) ((insidePoint.x - posItemX) / (ITEM_W* dm.density));
			int row = (int) ((insidePoint.y - posItemY) / (ITEM_H * dm.density));
			i = col + row * ITEM_COL;
		}
		return i;
	}

	/**
	 * 触摸旋转
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press while running counts: the tapped pipe rotates and the board is searched
		// again. Returning false leaves the event unconsumed.
		if (iState == STATE_RUNNING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				float fTouchX = event.getX();
				float fTouchY = event.getY();
				Point point = new Point((int) fTouchX, (int) fTouchY);
				int iSelectIndex = getIndexWithPoint(point);

				if(iSelectIndex >-1){
					arrPipes[iSelectIndex].rotate();
					SoundPlayer.playSound(R.raw.item);
					check();
				}
				break;

			}
		}
		return false;
	}
	/**
	 * Resolves a numbered drawable by name, so ("img_daoju", 3) gives img_daoju3. Locale.US keeps
	 * the digits ASCII on any device. Resources.getIdentifier returns 0 when there is no such
	 * drawable.
	 */
	private int iResID(String sfix,int index) {
	    Resources res= getResources();
	    String sID = String.format(Locale.US, "%s%d",sfix,index);
	    return res.getIdentifier(sID, "drawable", getPackageName());
	}

}
