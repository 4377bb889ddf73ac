/*
 * Runs one level of a pipe-rotation puzzle on a grid of 8 columns by 5 rows. initMap builds the
 * board from a comma-separated string resource chosen by scene and level. Each touch rotates a
 * pipe and re-runs check, which searches depth-first from every start pipe toward the single end
 * pipe. A Timer ticks every 100 ms on a background thread, spending any pause budget first and
 * then time, and posts messages to mHandler. mHandler updates the progress bar, stars and pause
 * button on the UI thread and opens the result, pause and purchase dialogs. iState gates touches
 * and checks, and setInitState resets the whole level.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.pipe.PipeXmas;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivityXmas extends Activity implements View.OnClickListener,View.OnTouchListener{
    /**
     * Maximum of the time progress bar; the countdown starts at 5010, so the first focused tick
     * shows exactly 5000.
     */
    private static final int MAX_SCORE = 5000;
    private ImageButton btn_pause,butPlayHelp;
    /**
     * Sent back by PayDialog after a purchase; arg1 selects which item was bought.
     */
    private static final int MSG_BUY_SOMETHING=100001;
    private Button btnPause;
	
    /**
     * Only STATE_RUNNING lets touches rotate pipes and lets check run.
     */
    public static final int STATE_SUCCESS=1;
	public static final int STATE_OVER=2;
	public static final int STATE_PAUSE=4;
	public static final int STATE_RUNNING=5;
	public static final int MSG_OVER=1;
	public static final int MSG_SUCCESS=2;
	public static final int MSG_EAT=4;
	/**
	 * Handled by mHandler to make both buy buttons clickable again after onClick disabled them for
	 * a purchase.
	 */
	public static final int BTN_ENABLE = 6666666;

    /**
     * Cell size in dp; pixel sizes multiply by dm.density. A cell index is column + row *
     * ITEM_COL.
     */
    public static final int ITEM_W = 50;
	public static final int ITEM_H = 50;
	public static final int ITEM_ROW = 5;
	public static final int ITEM_COL = 8;
	
	
	public RelativeLayout rlGame;
	public RelativeLayout rlPipe;
	/**
	 * iTime falls by 10 on each focused 100 ms tick, so 5010 lasts about 50 s; it is also the
	 * saved score and the basis for stars.
	 */
	public int iTime,iState;
	/**
	 * Falls in step with iTime and drives pb_time.
	 */
	private int iPb_zong;
    /**
     * onDestroy recycles each bitmap in this map and then clears it.
     */
    public HashMap<String,Bitmap> arrData;
    public DisplayMetrics dm;
    private Timer tUpdateEat;
    /**
     * Pixel position of the grid's top-left corner inside rlPipe, computed in onCreate.
     */
    private int posItemX;
    private int posItemY;
    private Dialog dialog_pause;
    private DialogResultXmas dialogResult;
    
    private ProgressBar pb_time;
    private ImageView iv_main_guanka_scene;
    private ImageView iv_main_guanka_level1;
    private ImageView iv_main_guanka_level2;
    private ImageView iv_main_guanka_level3;
    private ImageView iv_star1;
    private ImageView iv_star2;
    private ImageView iv_star3;
	private ImageView iv_pauseTimes;
	private ImageView iv_HelpTimes;
    
    /**
     * Filled by initMap at every index whose entry in the level string is not blank.
     */
    public PipeXmas[] arrPipes = new PipeXmas[ITEM_COL * ITEM_ROW];
    /**
     * Current search path; each element is {direction taken, cell index}, with {0, start} at the
     * bottom.
     */
    public Stack<int[]> arrConnPipes;
    /**
     * Indices of type-5 start pipes; the level is won only when every one of them reaches iEnd.
     */
    private List<Integer> arrStart;
    private PlumberApp app;
    /**
     * Index of the type-6 end pipe; if a layout had several, the last one read would win.
     */
    private int iEnd;
    private static final int MSG_START_ACT =100000;
    private static final int MSG_PAUSE_START = 10005;
    private static final int MSG_PAUSE_STOP = 10006;
    private static final int MSG_GAME_KEYDOWN = 10009;
    
    /**
     * Pause dialog codes handled in mHandler; the pause dialog is given mHandler.
     */
    private final int TAG_BTN_PAUSE = 200001;
    private final int TAG_BTN_CONTINUE = 200002;
    private final int TAG_BTN_RESTART = 200003;
    
    
    /**
     * Ticks of frozen time granted per pause item: 200 × 100 ms = 20 s.
     */
    private final static int TIME_PAUSE = 200;
    private int iPauseTime;
    private SharedPreferences queryData;
    private SharedPreferences.Editor saveData;
    /**
     * Stars this level had before the current win, so the scene total can be corrected.
     */
    private int oldcount;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup sends the player to MainActivity and finishes this screen.
		try {
			// 全屏
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The no-title feature and these flags must be applied before setContentView.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			app=(PlumberApp) getApplicationContext();
			// Best scores are stored here under keys of the form "scene-level"; see saveScore.
			queryData=this.getSharedPreferences("score", MODE_PRIVATE);
			saveData=queryData.edit();
			setContentView(R.layout.game_4);
			dm=getApplicationContext().getResources().getDisplayMetrics();

			
			// Centres the grid. Example: width 1280 px and density 2 give (1280 − 8·50·2)/2 + 6·2
			// = 252; height 720 gives (720 − 5·50·2)/2 = 110.
			posItemX = (int) ((this.dm.widthPixels-ITEM_W*ITEM_COL*this.dm.density)/2+6*this.dm.density);
			posItemY = (int) ((this.dm.heightPixels-ITEM_H*ITEM_ROW*this.dm.density)/2);
			
			rlGame = (RelativeLayout)findViewById(R.id.rlGame);
			rlPipe=(RelativeLayout)findViewById(R.id.rlPipe);
			// Touch coordinates are rlPipe-relative, the same space as the padding offsets given
			// to pipes.
			rlPipe.setOnTouchListener(this);
			arrStart=new ArrayList<Integer>();
			arrConnPipes=new Stack<int[]>();
			arrData=new HashMap<String, Bitmap>();
			
			//暂停按钮
			btn_pause=(ImageButton) findViewById(R.id.btn_pause);
			btn_pause.setOnClickListener(this);
			//刷新按钮
			ImageButton btn_refresh=(ImageButton) findViewById(R.id.butRefresh);
			btn_refresh.setOnClickListener(this);
			//将要购买的暂停按钮
			btnPause=(Button) findViewById(R.id.btnPause);
			btnPause.setOnClickListener(this);
			//将要购买的帮助按钮
			butPlayHelp=(ImageButton) findViewById(R.id.butPlayHelp);
			butPlayHelp.setOnClickListener(this);
			//显示暂停的个数
			iv_pauseTimes = (ImageView) findViewById(R.id.iv_pauseTimes);
			// Shows the remaining count as drawable "img_daoju" plus the number, for example
			// img_daoju3.
			iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			iv_HelpTimes = (ImageView) findViewById(R.id.iv_HelpTimes);
			iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
			
			//场景和关卡号的显示
			
			iv_main_guanka_scene=(ImageView) findViewById(R.id.iv_main_guanka_scene);
			iv_main_guanka_scene.setBackgroundResource(iResID("img_bizhi",app.iCurScene));
			iv_main_guanka_level1=(ImageView) findViewById(R.id.iv_main_guanka_level1);
			iv_main_guanka_level2=(ImageView) findViewById(R.id.iv_main_guanka_level2);
			iv_main_guanka_level3=(ImageView) findViewById(R.id.iv_main_guanka_level3);
			
			iv_star1 = (ImageView) findViewById(R.id.iv_main_star1);
			iv_star2 = (ImageView) findViewById(R.id.iv_main_star2);
			iv_star3 = (ImageView) findViewById(R.id.iv_main_star3);
			//倒计时进度条
			pb_time=(ProgressBar) findViewById(R.id.pb_time);
			
			// Needs every view above to be bound already.
			setInitState();
		} catch (Exception e) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	@Override
	protected void onResume() {
		// Restarts the timer only if a running game lost it in onPause, so a second timer is not
		// created.
		if(iState==STATE_RUNNING&&tUpdateEat==null){
			startUpdateEat();
		}
		
		super.onResume();
		//支付SDK
		cn.solrelin.android.pay.totalpay.EMTotalPayManager.onResume(this);
	}
	@Override
	protected void onPause() {
		// Stops time from draining while the activity is in the background.
		if(this.iState==STATE_RUNNING)
			stopUpdateEat();
        // 停止背景音乐 
        SoundPlayer.pauseMusicGo();      
        // A tag of MSG_GAME_KEYDOWN means the exit dialog is open, so no pause dialog is shown.
        // Otherwise, unless the result dialog is showing, any old pause dialog is cancelled and a
        // fresh one is requested.
        if(app.tag!=MSG_GAME_KEYDOWN){
        	if(dialogResult==null||(dialogResult!=null&&!dialogResult.isShowing())){
		        if(dialog_pause!=null&&dialog_pause.isShowing()){
		        	dialog_pause.cancel();
		        	dialog_pause=null;
		        	mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
		        }
		        else{
		        	mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
		        }
        	}
        }
        super.onPause();
        
        
        //支付SDK
        cn.solrelin.android.pay.totalpay.EMTotalPayManager.onPause(this);
	}
	@Override
	protected void onDestroy() {
		// Recycles each cached bitmap that is not already recycled before dropping the map.
		if(arrData!=null){
			Bitmap b;
			for(String s:arrData.keySet()){
				b=arrData.get(s);
				if(b!=null&&!b.isRecycled())
					b.recycle();
			}
			arrData.clear();
			arrData=null;
		}
		super.onDestroy();
		System.gc();
	}
	
	//按键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// For Back, this sets the tag and opens the exit dialog, then returns false; other keys go
    	// to the default handling.
    	boolean isIntercept=false;

        //是否点击返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// 设置Tag用于在系统暂停时判断是系统暂停还是返回键，若为返回键，
            // 则不弹出暂停对话框
        	app.tag = MSG_GAME_KEYDOWN;
        	// 弹出退出对话框
        	exitDialog();
        	// 不由系统默认处理
        	isIntercept = false;
        } else {
        	// 由系统默认处理
        	isIntercept = super.onKeyDown(keyCode, event);
        }
        return isIntercept;
    }
    /**
     * While this modal dialog holds window focus, bFocus is false, so ticks stop draining time.
     * Both buttons clear app.tag; "yes" opens MenuActivity and finishes.
     */
    private void exitDialog(){
		
	  	Dialog dialog_exit = new AlertDialog.Builder(this)
	  	.setTitle(R.string.dialog_gameexit)
	  	.setMessage(R.string.dialog_gameexit_content)
	  	.setPositiveButton(R.string.dialog_gameexit_yes, new DialogInterface.OnClickListener() {
	  	
	      	public void onClick(DialogInterface dialog, int which) {
		      	// 结束对话框
		      	dialog.dismiss();
		      	// 返回键不需要对其进行处理
		      	app.tag = 0;
		      	//退出当前界面
		      	Intent intent = new Intent(GameActivityXmas.this, MenuActivity.class);
				startActivity(intent);
				finish();
	    	}
	  	})
	  	.setNegativeButton(R.string.dialog_gameexit_no, new DialogInterface.OnClickListener() {
	      	public void onClick(DialogInterface dialog, int which) {
	      		// 结束对话框
	      		dialog.dismiss();
	      		app.tag = 0;
	      	}
	  	}).create();
	  	// Outside touches and Back cannot close it, so the tag is always reset through one of the
	  	// buttons.
	  	dialog_exit.setCanceledOnTouchOutside(false);
	  	dialog_exit.setCancelable(false);
	  	dialog_exit.show();
	}
    
	/**
	 * The order matters: stopUpdateEat runs before startUpdateEat so only one timer exists.
	 * initMap runs while the state is STATE_PAUSE, and check runs after STATE_RUNNING is set.
	 */
	private void setInitState(){
		//星星显示
		iv_star1.setVisibility(View.VISIBLE);
		iv_star2.setVisibility(View.VISIBLE);
		iv_star3.setVisibility(View.VISIBLE);
		//剩余时间
		pb_time.setMax(MAX_SCORE);
		pb_time.setProgress(MAX_SCORE);
		// 5010 rather than 5000, so that after the first 10-unit tick the bar reads full.
		iPb_zong=5010;
		//显示几号难题
		showLevel();
		//刷新按钮 是否可以使用
		findViewById(R.id.butRefresh).setEnabled(true);
		findViewById(R.id.butRefresh).setBackgroundResource(R.drawable.refresh_3);
		//倒计时进度条
		stopUpdateEat();
		iTime=5010;
		iPauseTime=0;
		
		
		iState=STATE_PAUSE;
		initMap();
		startUpdateEat();
		
		iState=STATE_RUNNING;
		// A layout that is already connected on load is reported as a success at once.
		check();
	}
	
	/**
	 * Shows the level as decimal digit images: 7 becomes img_bizhi7, 47 becomes 4 and 7, and 123
	 * becomes 1, 2 and 3.
	 */
	private void showLevel(){
		int level=app.iCurLevel;
		if(level<10){
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",level));
			iv_main_guanka_level2.setVisibility(View.GONE);
			iv_main_guanka_level3.setVisibility(View.GONE);
		}else if(level<100){
			int num1=level/10;
			int num2=level%10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
			iv_main_guanka_level3.setVisibility(View.GONE);
			
		}else{
			int num1=level/100;
			int num2=level%100/10;
			int num3=level%10;
			iv_main_guanka_level1.setVisibility(View.VISIBLE);
			iv_main_guanka_level2.setVisibility(View.VISIBLE);
			iv_main_guanka_level3.setVisibility(View.VISIBLE);
			iv_main_guanka_level1.setBackgroundResource(iResID("img_bizhi",num1));
			iv_main_guanka_level2.setBackgroundResource(iResID("img_bizhi",num2));
			iv_main_guanka_level3.setBackgroundResource(iResID("img_bizhi",num3));
		}
	}
	
	//初始化游戏地图
	private void initMap(){
		int iType=0;
		rlPipe.removeAllViews();
		arrStart.clear();
		
		// A key such as "scene2_level7" names a string of 40 comma-separated cell types. If the
		// key does not exist, getIdentifier returns 0 and getString throws.
		String sKey="scene"+app.iCurScene+"_level"+app.iCurLevel;
		//查找规定好的管道模型
		String[] aString=getString(getResources().getIdentifier(sKey, "string", getPackageName())).split(",");        
		
		PipeXmas pipe;
		Point point;
		
		for(int i=0;i<ITEM_COL*ITEM_ROW;++i){
			// Blank entries are empty cells and get no pipe.
			if(aString[i]==null||"".equals(aString[i].trim()))
				continue;
			iType=Integer.parseInt(aString[i]);
			pipe=new PipeXmas(GameActivityXmas.this,iType);
			rlPipe.addView(pipe);
			
			point=getPointWithIndex(i);
			pipe.setPadding(point.x, point.y, 0, 0);
			arrPipes[i]=pipe;
			
			// Type 6 is the end pipe. Its facing comes from counting neighbours that are inside
			// the grid and non-zero. Example: a top-left end whose only non-zero neighbour is on
			// its right counts 1.
			if(iType==6){
				// 根据四周相邻管道的个数确定终点的朝向
				int iCount=4;
				if(i+ITEM_COL>=ITEM_ROW*ITEM_COL||Integer.parseInt(aString[i+ITEM_COL])==0)
					--iCount;
				if(i-ITEM_COL<0||Integer.parseInt(aString[i-ITEM_COL])==0)
					--iCount;
				if(i%ITEM_COL==0||Integer.parseInt(aString[i-1])==0)
					--iCount;
				if(i%ITEM_COL==(ITEM_COL-1)||Integer.parseInt(aString[i+1])==0)
					--iCount;
				// A count of 1 is passed to PipeXmas.getOri as 5 instead.
				if(iCount==1)
					iCount=5;
				pipe.iOri=PipeXmas.getOri(iCount);
				pipe.refreshPipe();
				iEnd=i;
			}else if(iType==5){
				arrStart.add(i);
			}
		}
	}
	
	// 开始减时
	public void startUpdateEat() {
		tUpdateEat = new Timer() {
			@Override
			public void cancel() {
				super.cancel();
			}
		};
		TimerTask ttUpdateEatTask = new TimerTask() {

			@Override
			public void run() {
				// 暂停时间未用完时只减暂停时间
				if (iPauseTime > 0 && bFocus) {
					synchronized (GameActivityXmas.this) {
						--iPauseTime;
					}
					mHandler.sendEmptyMessage(MSG_PAUSE_START);
				} else {
					if (bFocus) {
						iTime -= 10;
						iPb_zong-=10;
						// 恢复暂停按钮的显示
						mHandler.sendEmptyMessage(MSG_PAUSE_STOP);
					}
				}
				// iTime drops 5010 → … → 0 → −10, so MSG_OVER is posted on the tick after the
				// display reaches 0, and the timer then cancels itself.
				if (iTime >= 0) {
					Message msg = new Message();
					msg.arg1 = iTime;
					msg.what = MSG_EAT;
					mHandler.sendMessage(msg);
				} else {
					mHandler.sendEmptyMessage(MSG_OVER);
					stopUpdateEat();
				}
			}

		};

		// First run immediately, then every 100 ms.
		tUpdateEat.schedule(ttUpdateEatTask, 0, 100);
	}

	/**
	 * Written on the UI thread by onWindowFocusChanged and read by the timer thread.
	 */
	private boolean bFocus = true;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bFocus = hasFocus;
	}
	/**
	 * Does nothing when there is no timer, so it can be called repeatedly.
	 */
	private void stopUpdateEat() {
		if (tUpdateEat != null) {
			tUpdateEat.cancel();
			tUpdateEat = null;
		}
	}
	
	/**
	 * For each start pipe, the path stack is reset to {0, start} and a search is run. Pipes that
	 * connect animate and the others stop. With no start pipes, iCount and iL are both 0, so the
	 * level counts as solved.
	 */
	public void check(){
		if(iState==STATE_RUNNING){
			int iCount=0;
			PipeXmas pipe;
			int position=0;
			int iL=arrStart.size();
			for(int i=0;i<iL;++i){
				position=arrStart.get(i);
				pipe=arrPipes[position];
				
				arrConnPipes.clear();
				int[] step={0,position};
				arrConnPipes.addElement(step);
				
				if(findPath(position)){
					pipe.startAnim();
					++iCount;
				}
				else {
					pipe.stopAnim();
				}
			}
			
			
			if(iCount==iL){
				iState=STATE_SUCCESS;
				mHandler.sendEmptyMessage(MSG_SUCCESS);
				stopUpdateEat();
			}
		}
	}
	
	/**
	 * The origin's orientation code gives its open directions: 11/12 straight, 21–24 corner, 31–34
	 * tee, 41 cross, 51–54 a single opening. Each direction is tried in turn. On failure this call
	 * pops its own stack entry, so the stack always holds exactly the path in progress. An unknown
	 * code opens nothing and fails.
	 */
	public boolean findPath(int origin) {
		int[] dirs = null;		
		
		switch(arrPipes[origin].iOri){
		case 11:
			dirs = new int[]{-ITEM_COL,ITEM_COL}; //上下
			break;
		case 12:
			dirs = new int[]{-1,1}; //左右
			break;
		case 21:
			dirs = new int[]{-ITEM_COL,1}; //上右
			break;
		case 22:
			dirs = new int[]{1,ITEM_COL}; //下右
			break;
		case 23:
			dirs = new int[]{-1,ITEM_COL}; //下左
			break;
		case 24:
			dirs = new int[]{-ITEM_COL,-1}; //上左
			break;
		case 31:
			dirs = new int[]{-ITEM_COL, -1, ITEM_COL}; //左上下
			break;
		case 32:
			dirs = new int[]{-ITEM_COL, -1, 1}; //左上右
			break;
		case 33:
			dirs = new int[]{-ITEM_COL, 1, ITEM_COL}; //上右下
			break;
		case 34:
			dirs = new int[]{-1, 1, ITEM_COL}; //左右下
			break;
		case 41:
			dirs = new int[]{-ITEM_COL, -1, 1, ITEM_COL}; //左上右下
			break;
		case 51:
			dirs = new int[]{-1};
			break;
		case 52:
			dirs = new int[]{-ITEM_COL};
			break;
		case 53:
			dirs = new int[]{+1};
			break;
		case 54:
			dirs = new int[]{ITEM_COL};
			break;
		}

		if (dirs != null) {
			int length = dirs.length;
			for (int i = 0; i < length; i++) {
				if (canMoveTo(origin, dirs[i])){
					return true;
				}
			}
		}
		arrConnPipes.pop();
		
		return false;
	}

	// direct: -1 左, 1 右, -ITEM_COL 上, ITEM_COL 下
	private boolean canMoveTo(int origin, int direct) {
		boolean isMove = true;
		int next = origin + direct;
		
		if (canMoveTo2(origin, direct)) {
			if (next == iEnd) {
				int[] step={direct,next};
				arrConnPipes.addElement(step);
				return true;
			}
			
			boolean isInConn=false;
			for(int[] item:arrConnPipes){
				if(item[1]==next){
					isInConn=true;
					break;
				}
			}
			
			if (!isInConn) {
				
				int[] step={direct,next};
				arrConnPipes.addElement(step);
				
				isMove = findPath(next);
			} else {
				isMove = false;
			}
			
		} else {
			isMove = false;
		}
		
		return isMove;
	}
	
	// 判断相邻管道是否有朝向当前管道的接口
	private boolean canMoveTo2(int origin, int direct) {
		boolean canMove = false;
		if (origin + direct >= 0 && origin + direct < ITEM_ROW * ITEM_COL) {
			int[] or = null;
			switch (direct) {
			case -ITEM_COL:
				or = new int[] { 11, 23, 22, 31, 33, 34, 41, 54 };
				break;
			case -1:
				if (origin % ITEM_COL != 0)
					or = new int[] { 12, 21, 22, 32, 33, 34, 41, 53 };
				else
					return false;
				break;
			case 1:
				if (origin % ITEM_COL != ITEM_COL - 1)
					or = new int[] { 12, 24, 23, 32, 31, 34, 41, 51 };
				else
					return false;
				break;
			case ITEM_COL:
				or = new int[] { 11, 21, 24, 32, 33, 31, 41, 52 };
				break;
			}
			// binarySearch needs a sorted array; the lists are written unsorted.
			Arrays.sort(or);
			int il=arrPipes[origin+direct].iOri;
			il=Arrays.binarySearch(or, il);
			
			canMove=il>=0?true:false;
		}
		return canMove;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// These three result-dialog buttons assume dialogResult is non-null.
		case R.id.btn_dialog_home:
			//不显示结算框
			dialogResult.dismiss();
			//销毁结算框对象
			dialogResult = null;
			//返回主菜单界面
			Intent intent = new Intent(this, MenuActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_dialog_again:
			//不显示结算框
			dialogResult.dismiss();
			//销毁结算框对象
			dialogResult = null;
			//重新开始(不退出当前关卡模式)
			setInitState();
			break;
		case R.id.btn_dialog_next:
			// Level 5 needs app.isOpen(). Otherwise an activation dialog opens PayDialog with
			// MSG_START_ACT, and mHandler advances the level once that message arrives.
			if(app.iCurLevel!=5||(app.iCurLevel==5&&app.isOpen())){
				//不显示结算框
				dialogResult.dismiss();
				//销毁结算框对象
				dialogResult = null;
				//判断下一关是否在该场景中
				int id=getResources().getIdentifier("scene"+app.iCurScene+"_level"+(app.iCurLevel+1), "string", this.getPackageName());
				// An id of 0 means the scene has no next level, so scene selection is opened
				// instead.
				if(id==0){
					//不在该场景中
					intent=new Intent(this,SceneActivity.class);
					startActivity(intent);
					finish();
				}else{
					//在该场景中
					app.iCurLevel++;
					//重新开始
					setInitState();
				}
			}else{
				//第五关未激活时弹出激活对话框
				 final Dialog dialog =
						 new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				 dialog.setContentView(R.layout.dialog_pop);
				 Button btn_jihuo = (Button) dialog.findViewById(R.id.btn_jihuo);
				 
				 btn_jihuo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//隐藏dialog并开启支付
						if(dialog!=null&&dialog.isShowing()&&!isFinishing()){
							dialog.cancel();
							new PayDialog(GameActivityXmas.this, mHandler, MSG_START_ACT,
									R.drawable.pay_title_full, 9, 400);
						}
					}
				 });
				 
				 if(dialog!=null&&!dialog.isShowing()&&!isFinishing())
						dialog.show();
			}
			break;
		case R.id.btn_pause://暂停游戏
      		mHandler.sendEmptyMessage(TAG_BTN_PAUSE);
			break;
		case R.id.butRefresh://刷新游戏
			//重新开始
			setInitState();
			break;
		case R.id.btnPause://购买游戏暂停按钮
			// Spends one pause item for 200 frozen ticks. With none left, the button is disabled
			// and a purchase opens, whose result comes back as MSG_BUY_SOMETHING.
			if(app.getPauseTimes()>0){
				synchronized (GameActivityXmas.this) {
					iPauseTime+=TIME_PAUSE;
				}
				app.setPauseTimes(app.getPauseTimes()-1);
				iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
			}else{
				//此按钮不可用
				btnPause.setClickable(false);
				//购买pause
				new PayDialog(GameActivityXmas.this, mHandler, MSG_BUY_SOMETHING
						,R.drawable.buyplupause,app.iArrID[0],app.iArrPrice[0]);
			}
			break;
		case R.id.butPlayHelp://购买游戏帮助按钮
			// Spends one help item to open a help page: country CN selects "1" and any other "2",
			// formatted into url_help together with "3_" plus the level.
			if(app.getHelpTimes()>0){
	        	Intent intentHelp=new Intent(this,WebViewActivity.class);
	        	String sLan=getResources().getConfiguration().locale.getCountry();
				System.out.println(sLan+" ------ language");
				String sName;
				if (sLan.equals("CN")) {
					sName="1";
					System.out.println("i am Chinese odododo");
				} else {
					sName="2";
					System.out.println("i am other language sisieiei");
				}
				String sUrl = String.format(getResources().getString(R.string.url_help)
						, sName, "3_"+app.iCurLevel);
				intentHelp.putExtra("url", sUrl);
				System.out.println(sUrl);
				intentHelp.putExtra("title", getResources().getString(R.string.app_name));
				startActivity(intentHelp);
				
				app.setHelpTimes(app.getHelpTimes()-1);
				iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
			}else{
				//此按钮不可用
				butPlayHelp.setClickable(false);
				//购买help
				new PayDialog(GameActivityXmas.this, mHandler, MSG_BUY_SOMETHING
						,R.drawable.buypluhelp,app.iArrID[1],app.iArrPrice[1]);
			}
			break;
		}
	}
	
	
    /**
     * Stores iTime under a key like "1-4" when it beats the stored score or none exists (0), then
     * flags the scores for submission.
     */
    public void saveScore() {
		int iOldScore = queryData.getInt(String.valueOf(app.iCurScene)
				 + "-"+ String.valueOf(app.iCurLevel), 0);			
		int iScore=this.iTime;
		if (iScore>iOldScore||iOldScore ==0) {
			saveData.putInt(String.valueOf(app.iCurScene)
					+ "-"+ String.valueOf(app.iCurLevel), iScore);
			saveData.commit();
			
			app.gNeedSubmit = true;
			app.saveNeedSubmit();
		}	
	}

	/**
	 * Example: index 11 is column 3, row 1; with density 2 and origin (252, 110) that gives (552,
	 * 210). Negative indices map to (0, 0).
	 */
	public Point getPointWithIndex(int index){
		if(index>=0){
			int x = (int) (posItemX+(index%ITEM_COL)*ITEM_W*dm.density);
			int y = (int) (posItemY+(index/ITEM_COL)*ITEM_H*dm.density);
			
			return new Point(x,y);
		}
		else{
			return new Point(0,0);
		}
	}
	
	/**
	 * The inverse of getPointWithIndex, with strict bounds; points on or outside the grid edge
	 * return −1. Example: (560, 215) → column 308/100 = 3, row 105/100 = 1 → index 11.
	 */
	public int getIndexWithPoint(Point p){
		int index = -1;
		if(p.x>posItemX&&p.x<posItemX+ITEM_COL*ITEM_W*dm.density
				&&p.y>posItemY&&p.y<posItemY+ITEM_ROW*ITEM_H*dm.density){
			int x = (int) ((p.x-posItemX)/(ITEM_W*dm.density));
			int y = (int) ((p.y-posItemY)/(ITEM_H*dm.density));
			
			index = x+y*ITEM_COL;
		}

		return index;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(this.iState==STATE_RUNNING){
			int action = event.getAction();
			int iSelectIndex = 0;
			float fTouchX;
			float fTouchY;
	
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				fTouchX = event.getX();
				fTouchY = event.getY();
				iSelectIndex = getIndexWithPoint(new Point((int)fTouchX, (int)fTouchY));
				if (iSelectIndex > -1) {
					PipeXmas pipe=this.arrPipes[iSelectIndex];
					pipe.rotate();
					SoundPlayer.playSound(R.raw.item);
					check();
				}
				break;
	
			default:
				break;
			}
			
		}
		return false;
	}
	/**
	 * Runs on the UI thread; receives messages from the timer thread, the pause dialog and the
	 * purchase dialogs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			//游戏失败时
			case MSG_OVER:
				SoundPlayer.pauseMusicGo();
				SoundPlayer.playSound(R.raw.over);
				iState=STATE_OVER;
				
				dialogResult=new DialogResultXmas(GameActivityXmas.this, R.style.dialog_win);
				dialogResult.show();
				break;
			case MSG_SUCCESS:
				// 保存分数
				oldcount=app.getPerLevelXingXing(app.iCurScene, app.iCurLevel);
				saveScore();
				// 游戏成功
				SoundPlayer.pauseMusicGo();//停止游戏背景音乐
				iState=STATE_SUCCESS;//修改游戏状态为成功
				
				dialogResult=new DialogResultXmas(GameActivityXmas.this, R.style.dialog_win);
				dialogResult.show();
				
				//解锁其他关
				app.savePerSceneTolevel();
				//判断通关后的星星数，以及改变后场景中的星星总数
				int icount = app.getPerSceneXingXing(app.iCurScene);
				int num = 0;
				
				// iTime ≥ 3500 earns 3 stars, 1750–3499 earns 2, 1–1749 earns 1, and 0 or less
				// earns none; these match the hiding thresholds in MSG_EAT.
				if(iTime>0&&iTime<1750){
					num=1;
				}else if(iTime>=1750&&iTime<3500){
					num=2;
					
				}else if(iTime>=3500){
					num=3;
				}
				app.savePerLevelXingXing(num);
				app.savePerSceneXingXing(icount - oldcount + num);
				break;
			case MSG_EAT:
				// 游戏正在进行，刷新界面
				pb_time.setProgress(iPb_zong);
				// Exact matches work because iTime falls by 10 from 5010 and so passes through
				// every multiple of 10.
				if(msg.arg1==3500){
					iv_star3.setVisibility(View.INVISIBLE);
				}else if(msg.arg1==1750){
					iv_star2.setVisibility(View.INVISIBLE);
				}else if(msg.arg1==0){
					iv_star1.setVisibility(View.INVISIBLE);
				}
				break;
			case MSG_PAUSE_START:// 显示剩余的暂停时间
				// Remaining pause rounded up to whole seconds: 155 ticks shows 155/10 + 1 = 16.
				btnPause.setText(iPauseTime / 10 + 1 + "");
				btnPause.setBackgroundResource(R.drawable.plu_addtime2);
				break;
			case MSG_PAUSE_STOP:// 恢复暂停按钮
				btnPause.setText("");
				btnPause.setBackgroundResource(R.drawable.btn_game_pause);
				break;
			// Sent by PayDialog after activation; it follows the same next-level logic as
			// btn_dialog_next.
			case MSG_START_ACT://支付成功后进入下一关
				//关闭对话框
				dialogResult.dismiss();
				dialogResult=null;
				//判断下一关是否在该场景中
				int id=getResources().getIdentifier("scene"+app.iCurScene+"_level"+(app.iCurLevel+1), "string", getPackageName());
				if(id==0){
					//不在该场景中
					Intent IntentScene=new Intent(GameActivityXmas.this,SceneActivity.class);
					startActivity(IntentScene);
					finish();
				}else{
					//在该场景中
					app.iCurLevel++;
					//重新开始
					setInitState();
				}
				break;
			case TAG_BTN_PAUSE:
				//弹出
	        	dialog_pause = new PauseDialog(GameActivityXmas.this, R.style.MyDialog, mHandler);
	 			if (dialog_pause != null && !dialog_pause.isShowing() && !isFinishing()) {
	 				dialog_pause.show();
	 			}
				break;
				
			case TAG_BTN_CONTINUE:
				if (dialog_pause != null
						&& dialog_pause.isShowing() && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					// 清除返回键标记
					app.tag = 0;
				}
				break;
				
			case TAG_BTN_RESTART:
				if (dialog_pause != null
						&& dialog_pause.isShowing() && !isFinishing()) {
					dialog_pause.cancel();
					dialog_pause = null;
					// 清除返回键标记
					app.tag = 0;
				}
				//重新开始
				setInitState();
				break;
			case MSG_BUY_SOMETHING:
				// 16001 adds five pause items and 16002 adds five help items; any other arg1 is
				// ignored.
				switch(msg.arg1){
				case 16001:
					app.setPauseTimes(app.getPauseTimes()+5);
					iv_pauseTimes.setBackgroundResource(iResID("img_daoju", app.getPauseTimes()));
					break;
				case 16002:
					app.setHelpTimes(app.getHelpTimes()+5);
					iv_HelpTimes.setBackgroundResource(iResID("img_daoju", app.getHelpTimes()));
					break;
				}
				break;
			case BTN_ENABLE:
				//可以重新点击啦
				btnPause.setClickable(true);
				butPlayHelp.setClickable(true);
				break;
			}
		}
	};
	//根据名字和index拿取到R文本中的id
	private int iResID(String sfix,int index){
		Resources res = getResources(); 
		// Locale.US keeps the number in ASCII digits; getIdentifier returns 0 when no drawable has
		// the name.
		String sID=String.format(Locale.US, "%s%d", sfix,index);
		return res.getIdentifier(sID, "drawable",getPackageName());
	}
}
