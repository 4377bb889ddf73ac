/*
 * Runs the game's main menu screen. onCreate decodes the background, connects every button in
 * initView, and starts the payment managers and the version check. When the launching intent's
 * KEY_FROM value equals FROM_MAIN_ACT, a six-picture cartoon is laid over the menu until its next
 * button is pressed. Button clicks and delayed messages all go through mHandler, which reveals the
 * next button, marks cartoon pictures as shown and slides the settings panel up or down. Three
 * star views pulse in an endless scale-and-fade loop, and their frame animations run only while
 * the window has focus.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.android.pay.common.EMPayManager;
import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.checkversion.CheckVersion;
import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MainActivity extends Activity implements OnClickListener {

	private Intent intent;
	private Button btnNext;
	private ImageButton playButton;// 游戏
	private Button moreButton;// 精品游戏
	private Dialog dialog;
	/**
	 * Copied from the launching intent's extras. It decides whether the cartoon is built and
	 * whether MSG_SHOW_NEXT is scheduled.
	 */
	private int iFrom;
	/**
	 * Pixels per dp for the screen, read once in onCreate. It converts the panel's 135dp slide
	 * into pixels.
	 */
	private float density;
	private static final String URL = "http://app.gamepublisher.example";
	private int animIndex;
	private boolean[] animState;
	private ImageView[] imgv;
	private View cartoonLayout, modeLayout;
	private RelativeLayout.LayoutParams params;
	private AlphaAnimation animation;
	private RelativeLayout rootLayout;
	private PlumberApp app;

	private static final int MSG_ID_CLOSE_SPLASH = 1;
	private static final int MSG_GONGSI_MAIN = 2;
	private static final int MSG_CARTOON_PLAY = 4;
	private static final int DELAY_TIME_MILLI_SEC = 1500;
	private static final int MSG_SHOW_NEXT = 8;

	private Button btn_Exit;// 退出游戏
	private Button btn_Shezhi;// 设置
	private Button btn_Music;// 音乐开关
	private Button btn_About;// 关于
	private Button btn_Help;// 帮助

	private static final int MSG_GAME_SHEZHI_SHOW = 1004;

	private AnimationDrawable anim_star_1;
	private AnimationDrawable anim_star_2;
	private AnimationDrawable anim_star_3;

	private ImageView iv_star1;
	private ImageView iv_star2;
	private ImageView iv_star3;

	private RelativeLayout layoutBtn;
	/**
	 * Starts true in initView. Each MSG_GAME_SHEZHI_SHOW flips it, so the menu and dialog buttons
	 * that send that message alternately open and close the panel.
	 */
	private boolean bPanelHidden;
	private TranslateAnimation translate_on;
	private TranslateAnimation translate_off;
	private RelativeLayout rl_main_play;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CARTOON_PLAY:

				// Each MSG_CARTOON_PLAY marks the next picture as shown; six messages are queued,
				// so animIndex runs 0 to 5 and stays inside the six-slot array. animState exists
				// only on the intro path, and only that path sends this message.
				animState[animIndex++] = true;

				break;
			case MSG_SHOW_NEXT:

				// btnNext is assigned only when the cartoon is built, so a MSG_SHOW_NEXT that
				// arrives without one does nothing.
				if (null != btnNext) {
					btnNext.setVisibility(View.VISIBLE);
				}

				break;
			case MSG_GAME_SHEZHI_SHOW:
				// bPanelHidden true means the panel is down. Showing slides it up from 135dp below and
				// makes it visible. Hiding only plays translate_off: fillAfter holds the panel
				// 135dp lower and its visibility is left unchanged.
				if (bPanelHidden) {
					layoutBtn.startAnimation(translate_on);
					layoutBtn.setVisibility(View.VISIBLE);
					bPanelHidden = false;
				} else {
					layoutBtn.startAnimation(translate_off);
					bPanelHidden = true;
				}
				break;
			}
		}

	};

	private AnimationListener mAnimListener = new AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The title and fullscreen flags are set before setContentView runs below; requesting a
		// window feature after the content is set throws.
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
		rootLayout = (RelativeLayout) View
				.inflate(this, R.layout.main, null);
		setContentView(rootLayout);

		app = (PlumberApp) getApplicationContext();

		// The launching intent must carry extras. getExtras returns null when there are none, and
		// the next line would then fail.
		Bundle bundle = getIntent().getExtras();
		iFrom = bundle.getInt(app.KEY_FROM);

		animIndex = 0;

		BitmapFactory.Options options = new Options();

		// RGB_565 stores two bytes per pixel instead of four, which halves the memory for the
		// full-screen background. The purgeable flags let the system reclaim the decoded pixels
		// and decode them again when needed.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;

		InputStream iStream = this.getResources().openRawResource(
				R.drawable.bgmain);

		// The stream is only needed for decoding, so it is closed straight away, and a failure to
		// close is ignored.
		Bitmap bgbitmap = BitmapFactory.decodeStream(iStream, null, options);
		try {
			iStream.close();
		} catch (IOException e) {
		}

		BitmapDrawable bgDrawable = new BitmapDrawable(bgbitmap);

		findViewById(R.id.main_layout).setBackgroundDrawable(bgDrawable);

		initView();

		// FROM_MAIN_ACT: started from the cartoon intro
		if (!app.getFirstRun()) {
			// When getFirstRun reports false, it is set here and the cartoon's next button waits
			// 5000 ms. On later launches it appears after 100 ms. Neither delay is scheduled
			// unless the intro is shown.
			app.setFirstRun();
			if (iFrom == app.FROM_MAIN_ACT) {
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT, 5000);
			}
		} else {
			if (iFrom == app.FROM_MAIN_ACT) {
				mHandler.sendEmptyMessageDelayed(MSG_SHOW_NEXT, 100);
			}
		}

		// 支付集成
		EMPayManager.choose(this);
		EMTotalPayManager.init(this);
		// 版本更新

		CheckVersion cv = new CheckVersion(MainActivity.this);

		// The payment managers are set up before the version check runs. The payment managers also
		// get onResume, onPause and onDestroy from this activity's matching callbacks.
		cv.Check();

	}

	private void initView() {
		modeLayout = findViewById(R.id.main_layout);
		playButton = (ImageButton) findViewById(R.id.play);
		moreButton = (Button) findViewById(R.id.more);

		btn_Exit = (Button) findViewById(R.id.btn_Exit);
		btn_Shezhi = (Button) findViewById(R.id.btn_Shezhi);
		btn_Music = (Button) findViewById(R.id.btn_Music);
		btn_About = (Button) findViewById(R.id.btn_About);
		btn_Help = (Button) findViewById(R.id.btn_Help);

		layoutBtn = (RelativeLayout) findViewById(R.id.layoutBtn);
		rl_main_play = (RelativeLayout) findViewById(R.id.rl_main_play);

		playButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		btn_Exit.setOnClickListener(this);
		btn_Shezhi.setOnClickListener(this);
		btn_Music.setOnClickListener(this);
		btn_About.setOnClickListener(this);
		btn_Help.setOnClickListener(this);

		iv_star1 = (ImageView) findViewById(R.id.iv_star1);
		// The cast needs each star's background to be a frame animation. setOneShot(false) makes
		// the frames loop until stopAnim runs.
		anim_star_1 = (AnimationDrawable) iv_star1.getBackground();
		anim_star_1.setOneShot(false);
		animStar1(iv_star1);

		iv_star2 = (ImageView) findViewById(R.id.iv_star2);
		anim_star_2 = (AnimationDrawable) iv_star2.getBackground();
		anim_star_2.setOneShot(false);
		animStar1(iv_star2);

		iv_star3 = (ImageView) findViewById(R.id.iv_star3);
		anim_star_3 = (AnimationDrawable) iv_star3.getBackground();
		anim_star_3.setOneShot(false);
		animStar1(iv_star3);

		// The panel travels 135dp, which is 270 px at density 2.0. fillAfter keeps it at the end
		// position after each slide.
		translate_on = new TranslateAnimation(0, 0, 135 * density, 0);
		translate_on.setDuration(500);
		translate_on.setFillAfter(true);

		translate_off = new TranslateAnimation(0, 0, 0, 135 * density);
		translate_off.setDuration(500);
		translate_off.setFillAfter(true);

		translate_on.setAnimationListener(mAnimListener);
		translate_off.setAnimationListener(mAnimListener);

		bPanelHidden = true;

		// The cartoon layout is added to the root, so the findViewById calls below can reach its
		// img1 to img6 views through the activity.
		if (iFrom == app.FROM_MAIN_ACT) {
			cartoonLayout = View.inflate(this, R.layout.cartoon_layout2, null);

			params = new RelativeLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			rootLayout.addView(cartoonLayout, params);

			ImageView iv_img1 = (ImageView) findViewById(R.id.img1);
			ImageView iv_img2 = (ImageView) findViewById(R.id.img2);
			ImageView iv_img3 = (ImageView) findViewById(R.id.img3);
			ImageView iv_img4 = (ImageView) findViewById(R.id.img4);
			ImageView iv_img5 = (ImageView) findViewById(R.id.img5);
			ImageView iv_img6 = (ImageView) findViewById(R.id.img6);

			RelativeLayout.LayoutParams params_iv_img1 = (RelativeLayout.LayoutParams) iv_img1
					.getLayoutParams();
			// Sizes and margins are scaled by app.DENSITY_SMALL_DEFAULT and truncated by the int
			// cast. With a factor of 1.5, the width 163.33 becomes 244.995, which is set as 244
			// px.
			params_iv_img1.width = (int) (163.33 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img1.height = (int) (289.33 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img1.leftMargin = (int) (5 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img1.topMargin = (int) (6 * app.DENSITY_SMALL_DEFAULT);
			iv_img1.setLayoutParams(params_iv_img1);

			RelativeLayout.LayoutParams params_iv_img2 = (RelativeLayout.LayoutParams) iv_img2
					.getLayoutParams();
			params_iv_img2.width = (int) (121.33 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img2.height = (int) (25.33 * app.DENSITY_SMALL_DEFAULT);
			// Negative margins pull a picture back over its neighbour, so the six images overlap
			// instead of lining up.
			params_iv_img2.leftMargin = (int) (-95 * app.DENSITY_SMALL_DEFAULT);
			iv_img2.setLayoutParams(params_iv_img2);

			RelativeLayout.LayoutParams params_iv_img3 = (RelativeLayout.LayoutParams) iv_img3
					.getLayoutParams();
			params_iv_img3.width = (int) (356 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img3.height = (int) (180 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img3.leftMargin = (int) (-20 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img3.topMargin = (int) (6 * app.DENSITY_SMALL_DEFAULT);
			iv_img3.setLayoutParams(params_iv_img3);

			RelativeLayout.LayoutParams params_iv_img4 = (RelativeLayout.LayoutParams) iv_img4
					.getLayoutParams();
			params_iv_img4.width = (int) (201.33 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img4.height = (int) (36.67 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img4.leftMargin = (int) (-180 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img4.topMargin = (int) (20 * app.DENSITY_SMALL_DEFAULT);
			iv_img4.setLayoutParams(params_iv_img4);

			RelativeLayout.LayoutParams params_iv_img5 = (RelativeLayout.LayoutParams) iv_img5
					.getLayoutParams();
			params_iv_img5.width = (int) (430.67 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img5.height = (int) (197.33 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img5.rightMargin = (int) (5 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img5.bottomMargin = (int) (6 * app.DENSITY_SMALL_DEFAULT);
			iv_img5.setLayoutParams(params_iv_img5);

			RelativeLayout.LayoutParams params_iv_img6 = (RelativeLayout.LayoutParams) iv_img6
					.getLayoutParams();
			params_iv_img6.width = (int) (188 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img6.height = (int) (38.67 * app.DENSITY_SMALL_DEFAULT);
			params_iv_img6.topMargin = (int) (-76 * app.DENSITY_SMALL_DEFAULT);
			iv_img6.setLayoutParams(params_iv_img6);

			btnNext = (Button) cartoonLayout.findViewById(R.id.btn_cartoonnext);
			btnNext.setOnClickListener(this);
			animation = new AlphaAnimation(0.0F, 1.0F);
			animation.setDuration(500L);
			animation.setFillAfter(true);

			animState = new boolean[6];
			imgv = new ImageView[6];

			for (int i = 0; i < 6; i++) {

				animState[i] = false;

				// Locale.US keeps the digits in ASCII, so the generated names img1 to img6 match
				// the resource ids used above.
				String sName = String.format(Locale.US, "img%d", i + 1);

				int iId = getResources().getIdentifier(sName, "id",
						getPackageName());

				imgv[i] = (ImageView) findViewById(iId);

				AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
				animation.setDuration(500L);
				animation.setFillAfter(true);
				// Picture i starts fading in at i × 1500 ms and is fully shown 500 ms later. Its
				// MSG_CARTOON_PLAY is sent at i × 2000 ms. For i = 3, the fade runs from 4500 to
				// 5000 ms, and the flag is set at 6000 ms.
				animation.setStartOffset(i * DELAY_TIME_MILLI_SEC);
				imgv[i].setAnimation(animation);
				animation.startNow();

				mHandler.sendEmptyMessageDelayed(MSG_CARTOON_PLAY,
						i * (DELAY_TIME_MILLI_SEC + 500));

			}
		} else {
			// On this path cartoonLayout has not been assigned in this method, so only the menu
			// layout is made visible.
			modeLayout.setVisibility(View.VISIBLE);
			if (cartoonLayout != null) {
				cartoonLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch that opens a page or dialog also sends MSG_GAME_SHEZHI_SHOW, which toggles
		// the settings panel and does not always close it.
		switch (v.getId()) {
		case R.id.btn_cartoonnext:
			modeLayout.setVisibility(View.VISIBLE);
			cartoonLayout.setVisibility(View.GONE);

			break;
		case R.id.play:
			// The 1.2× pulse is attached to the play area just as the scene activity is started,
			// so it plays only while this screen is still drawn.
			showBig();
			intent = new Intent(this, SceneActivity.class);
			startActivity(intent);
			break;

		case R.id.more:
			// The link opens in whatever app handles ACTION_VIEW. startActivity throws if no such
			// app exists.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
			startActivity(intent);

			mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);

			break;

		case R.id.btn_Shezhi:
			mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);

			break;

		case R.id.btn_Music:
			// The static music flag is flipped first, and the icon is then chosen from its new
			// value. Open means the flag is now true.
			SoundPlayer.setMusicSt(!SoundPlayer.isMusicSt());

			if (SoundPlayer.isMusicSt()) {
				btn_Music
						.setBackgroundResource(R.drawable.btn_main_music_open_bg);
			} else {
				btn_Music
						.setBackgroundResource(R.drawable.btn_main_music_close_bg);
			}

			mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;

		case R.id.btn_About:

			// About and Help share the dialog field. The close button cancels the dialog and
			// clears the field, and a new dialog replaces any reference still held.
			dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_about);
			TextView tv_dialog_title = (TextView) dialog.findViewById(R.id.tv_dialog_title);
			tv_dialog_title.setText("关于");
			TextView tv_dialog_title_1 = (TextView) dialog.findViewById(R.id.tv_dialog_title_1);
			tv_dialog_title_1.setText("关于");
			Paint paint_tv_dialog_title = tv_dialog_title.getPaint();
			// Only tv_dialog_title draws as a 5 px outline. tv_dialog_title_1 shows the same text
			// with its normal fill.
			paint_tv_dialog_title.setStyle(Style.STROKE);
			paint_tv_dialog_title.setStrokeWidth(5);
			
			TextView tv_dialog_content = (TextView) dialog.findViewById(R.id.tv_dialog_content);
			Resources	mResources = getResources();
			
			// Joins entries 0 to 6 of aboutContent, each followed by a newline. The array needs at
			// least seven entries, or the indexing throws.
			String strContent =mResources.getStringArray(R.array.aboutContent)[0]+"\n"+
			mResources.getStringArray(R.array.aboutContent)[1]+"\n" +
			mResources.getStringArray(R.array.aboutContent)[2]+"\n" +
			mResources.getStringArray(R.array.aboutContent)[3]+"\n" +
			mResources.getStringArray(R.array.aboutContent)[4]+"\n" +
			mResources.getStringArray(R.array.aboutContent)[5]+"\n" +
			mResources.getStringArray(R.array.aboutContent)[6]+"\n";
			
			
			tv_dialog_content.setText(strContent);
			
			Button btn_close = (Button) dialog.findViewById(R.id.btn_dialog_close);
			btn_close.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (dialog != null && dialog.isShowing() && !isFinishing()) {
						dialog.cancel();
						dialog = null;
					}
					
				}
			});
			
			// The dialog is shown only while the activity is not finishing, because showing a
			// dialog for a finishing activity fails.
			if (dialog!=null && !dialog.isShowing() && !isFinishing()) {
				dialog.show();
			}
			mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;

		case R.id.btn_Help:
			// Uses the same dialog layout and close handling as About, with a single help string
			// as the text.
			dialog = new Dialog(this, R.style.MyDialog);
			dialog.setContentView(R.layout.dialog_about);
			TextView tv_dialog_title2 = (TextView) dialog.findViewById(R.id.tv_dialog_title);
			tv_dialog_title2.setText("帮助");
			TextView tv_dialog_title_11 = (TextView) dialog.findViewById(R.id.tv_dialog_title_1);
			tv_dialog_title_11.setText("帮助");
			Paint paint_tv_dialog_title2 = tv_dialog_title2.getPaint();
			paint_tv_dialog_title2.setStyle(Style.STROKE);
			paint_tv_dialog_title2.setStrokeWidth(5);
			
			TextView tv_dialog_content2 = (TextView) dialog.findViewById(R.id.tv_dialog_content);
			tv_dialog_content2.setText(getString(R.string.helpContent));
			
			Button btn_close2 = (Button) dialog.findViewById(R.id.btn_dialog_close);
			btn_close2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (dialog != null && dialog.isShowing() && !isFinishing()) {
						dialog.cancel();
						dialog = null;
					}
					
				}
			});
			
			if (dialog!=null && !dialog.isShowing() && !isFinishing()) {
				dialog.show();
			}
			mHandler.sendEmptyMessage(MSG_GAME_SHEZHI_SHOW);
			break;

		case R.id.btn_Exit:
			exitDialog();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EMTotalPayManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EMTotalPayManager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EMTotalPayManager.onDestroy(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never leaves the screen directly. It always opens the exit confirmation and
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitDialog();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 退出游戏
	private void exitDialog() {

		// Confirming dismisses the dialog, finishes the activity and then ends the whole process
		// with System.exit(1). Declining only dismisses the dialog.
		Dialog dialog_exit = new AlertDialog.Builder(this).setTitle(

		R.string.dialog_exit).setMessage(R.string.dialog_exit_content).setPositiveButton(
				R.string.dialog_exit_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						System.exit(1);
					}
				}).setNegativeButton(R.string.dialog_exit_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create();

		// Outside touches and the back key cannot close this dialog, so only its two buttons can.
		dialog_exit.setCanceledOnTouchOutside(false);

		dialog_exit.setCancelable(false);

		dialog_exit.show();

	};

	private void animStar1(final ImageView view) {

		// Shrinks the star to 0.4 of its size around its centre while it fades to half alpha over
		// 1000 ms. When that ends, animStar2 grows it back, and the two methods call each other
		// forever in a 2500 ms cycle.
		ScaleAnimation scale_big = new ScaleAnimation(1.0f, 0.4f, 1.0f, 0.4f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);

		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(scale_big);
		animset.addAnimation(alpha);
		animset.setDuration(1000);
		animset.setFillAfter(true);
		view.startAnimation(animset);

		animset.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				animStar2(view);
			}
		});

	}

	private void animStar2(final ImageView view) {

		// Grows the star from 0.4 to 0.9 of its size and raises alpha from 0.5 to 0.9 over 1500
		// ms, then hands back to animStar1. No fillAfter is set here, and the next set starts
		// again from full size.
		ScaleAnimation scale_small = new ScaleAnimation(0.4f, 0.9f, 0.4f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation alpha = new AlphaAnimation(0.5f, 0.9f);

		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(scale_small);
		animset.addAnimation(alpha);
		animset.setDuration(1500);
		view.startAnimation(animset);

		animset.setAnimationListener(new AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				animStar1(view);

			}
		});

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The star frame animations start when the window gains focus and stop when it loses
		// focus, such as under a dialog or when another activity is in front.
		if (hasFocus) {

			startAnim();

		} else {
			stopAnim();
		}
	}

	// 开始动画
	private void startAnim() {
		anim_star_1.start();
		anim_star_2.start();
		anim_star_3.start();

	}

	// 停止动画
	private void stopAnim() {
		anim_star_1.stop();
		anim_star_2.stop();
		anim_star_3.stop();

	}

	private void showBig() {

		// The play area grows to 1.2× about its centre in 100 ms, speeding up as it goes.
		// setAnimation only attaches the scale, so it runs on the view's next draw.
		ScaleAnimation scale = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scale.setDuration(100);
		// 加速器
		scale.setInterpolator(new AccelerateInterpolator());
		rl_main_play.setAnimation(scale);

	}

}
