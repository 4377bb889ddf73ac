/*
 * Shows the end-of-level result as its own Activity, taking the win flag and score from Intent
 * extras. On a win it draws the score as digit images, picks one to three stars from the score and
 * schedules all star messages at once. The handler reveals each star only while the window has
 * focus, and animates the figure once the last one is shown. The buttons set
 * GameActivityScene5.iIntoState to choose how the game continues, then close this Activity. The
 * exception is moving on from level 5 while isOpen() is false, which first leads to a purchase
 * through PayDialog.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.solrelin.android.pay.totalpay.EMTotalPayManager;
import cn.solrelin.game.plumber.pay.PayDialog;
import cn.solrelin.game.plumber.tool.SoundPlayer;
import java.util.Locale;

public class DialogResultScene5 extends Activity {
	/**
	 * Message codes 1 to 3 each reveal the matching star; setXing uses the loop index as the code.
	 */
	public static final int MSG_SET_XING1 = 1;
	public static final int MSG_SET_XING2 = 2;
	public static final int MSG_SET_XING3 = 3;
	private int iXing = 1;
	private ImageView ivXing1, ivXing2, ivXing3;
	private boolean bshow1, bshow2, bshow3;
	/**
	 * Tracks window focus. A star message that arrives while this is false leaves its star hidden,
	 * since nothing resends it.
	 */
	private boolean bisShow;
	private ImageView iv_win_ren;
	private ImageView ivScore1, ivScore2, ivScore3, ivScore4;
	private boolean bWin;
	private int iScore;
	private static final int DIALOG_DISS = 3333;
	/**
	 * The code handed to PayDialog; the handler treats it as leaving for the next level.
	 */
	private static final int MSG_START_ACT = 1000;
	private Dialog dialog_jihuo;
	private PlumberApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoundPlayer.init(this);
		bshow1 = false;
		bshow2 = false;
		bshow3 = false;
		bisShow = true;
		bWin = this.getIntent().getBooleanExtra("bWin", false);
		// A missing score extra reads as -1, which earns no star and schedules no star message.
		iScore = this.getIntent().getIntExtra("iScore", -1);
		app = (PlumberApp) getApplicationContext();

		// Star and score views are looked up only on a win, and star messages are only scheduled
		// here, so the handler touches those views only after a win.
		if (bWin) {
			setContentView(R.layout.dialog_result_succes);
			((ImageButton) findViewById(R.id.btn_dialog_next))
					.setOnClickListener(mClick);

			ivXing1 = (ImageView) findViewById(R.id.ivXing1);

			ivXing2 = (ImageView) findViewById(R.id.ivXing2);

			ivXing3 = (ImageView) findViewById(R.id.ivXing3);
			ivScore1 = (ImageView) findViewById(R.id.iv_score1);
			ivScore2 = (ImageView) findViewById(R.id.iv_score2);
			ivScore3 = (ImageView) findViewById(R.id.iv_score3);
			ivScore4 = (ImageView) findViewById(R.id.iv_score4);
			iv_win_ren = (ImageView) findViewById(R.id.iv_win_ren);
			showRen1();
			showScore(iScore);
			if (iScore > 0 && iScore < 1750) {
				iXing = 1;
			} else if (iScore >= 1750 && iScore < 3500) {
				iXing = 2;
			} else if (iScore >= 3500) {
				iXing = 3;
			}

			setXing();
		} else {
			setContentView(R.layout.dialog_result_over);

		}
		((ImageButton) findViewById(R.id.btn_dialog_home))
				.setOnClickListener(mClick);
		((ImageButton) findViewById(R.id.btn_dialog_again))
				.setOnClickListener(mClick);
	}

	/**
	 * Recomputes the star count with the same thresholds and posts message i after i*500+100 ms,
	 * so three stars appear at 600, 1100 and 1600 ms. A score of 0 or below posts nothing.
	 */
	private void setXing() {
		if (iScore >= 3500) {
			iXing = 3;
			for (int i = 1; i <= 3; i++) {
				handler.sendEmptyMessageDelayed(i, i * 500 + 100);
			}

		} else if (iScore >= 1750 && iScore < 3500) {
			iXing = 2;
			for (int i = 1; i <= 2; i++) {
				handler.sendEmptyMessageDelayed(i, i * 500 + 100);
			}
		} else if (iScore > 0 && iScore < 1750) {
			iXing = 1;
			handler.sendEmptyMessageDelayed(MSG_SET_XING1, 600);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			bisShow = true;
		} else {
			bisShow = false;
		}

	}

	View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btn_dialog_next) {
				// Pressing Next at level 5 while isOpen() is false shows the pop-up and returns,
				// leaving this Activity open. Only the pop-up's button goes on to PayDialog.
				if (((PlumberApp) getApplicationContext()).iCurLevel == 5
						&& !((PlumberApp) getApplicationContext()).isOpen()) {

					final Dialog dialog = new Dialog(DialogResultScene5.this,
							android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					dialog.setContentView(R.layout.dialog_pop);
					Button btn_jihuo = (Button) dialog
							.findViewById(R.id.btn_jihuo);
					btn_jihuo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (dialog != null && dialog.isShowing()
									&& !isFinishing()) {
								dialog.cancel();
								// PayDialog gets this Activity's handler and MSG_START_ACT, which
								// the handler turns into moving on to the next level.
								new PayDialog(DialogResultScene5.this, handler,
										MSG_START_ACT, R.drawable.pay_title_full, 9,
										400);
							}
						}
					});

					if (dialog != null && !dialog.isShowing()
							&& !isFinishing()) {
						dialog.show();
					}
					return;
				}

				// The static iIntoState tells GameActivityScene5 how to continue after this
				// Activity finishes: next level, back or replay.
				GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_NEXTLEVEL;
				bisShow = false;
				finish();
			} else if (v.getId() == R.id.btn_dialog_home) {
				GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_BACKLEVEL;
			} else if (v.getId() == R.id.btn_dialog_again) {
				GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_REPLAY;
			}
			bisShow = false;
			finish();

		}
	};

	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			// Star messages are dropped unless the window has focus; the other codes below are
			// handled regardless.
			if (bisShow) {
				if (msg.what == MSG_SET_XING1) {
					bshow1 = true;
					SoundPlayer.playSound(R.raw.xing);
					ivXing1.setVisibility(View.VISIBLE);
				}
				if (msg.what == MSG_SET_XING2) {
					bshow2 = true;
					SoundPlayer.playSound(R.raw.xing);
					ivXing2.setVisibility(View.VISIBLE);
				}
				if (msg.what == MSG_SET_XING3) {
					bshow3 = true;
					SoundPlayer.playSound(R.raw.xing);
					ivXing3.setVisibility(View.VISIBLE);
				}
			}

			// Sets the next-level state and closes this Activity, the same as a plain Next press.
			if (msg.what == MSG_START_ACT) {
				GameActivityScene5.iIntoState = GameActivityScene5.INTO_STATE_NEXTLEVEL;
				bisShow = false;
				finish();

			}

			if (DIALOG_DISS == msg.what) {
				dialog_jihuo.dismiss();
			}

			// Runs after every message, so once the last star's flag is set, any later message
			// replays the figure animation as well.
			if (iXing == 1 && bshow1) {
				showRen();
			} else if (iXing == 2 && bshow2) {
				showRen();
			} else if (iXing == 3 && bshow3) {
				showRen();
			}
		};
	};

	/**
	 * Builds the drawable name with Locale.US so the digits stay ASCII; getIdentifier returns 0
	 * when no such drawable exists.
	 */
	private int iResID(String sfix, int index) {
		Resources res = getResources();
		String sID = String.format(Locale.US, "%s%d", sfix, index);
		return res.getIdentifier(sID, "drawable", getPackageName());
	}

	/**
	 * Same digit split as in DialogResult: 2047 shows 2, 0, 4, 7, and shorter scores hide the
	 * trailing slots.
	 */
	private void showScore(int iScore) {
		if (iScore >= 1000) {
			int num1 = iScore / 1000;
			int num2 = (iScore % 1000) / 100;
			int num3 = (iScore % 100) / 10;
			int num4 = iScore % 10;
			ivScore1.setBackgroundResource(iResID("img_bizhi", num1));
			ivScore2.setBackgroundResource(iResID("img_bizhi", num2));
			ivScore3.setBackgroundResource(iResID("img_bizhi", num3));
			ivScore4.setBackgroundResource(iResID("img_bizhi", num4));

		} else if (iScore >= 100) {
			int num1 = iScore / 100;
			int num2 = (iScore % 100) / 10;
			int num3 = iScore % 10;
			ivScore1.setBackgroundResource(iResID("img_bizhi", num1));
			ivScore2.setBackgroundResource(iResID("img_bizhi", num2));
			ivScore3.setBackgroundResource(iResID("img_bizhi", num3));
			ivScore4.setVisibility(View.GONE);

		} else if (iScore >= 10) {
			int num1 = iScore / 10;
			int num2 = iScore % 10;
			ivScore1.setBackgroundResource(iResID("img_bizhi", num1));
			ivScore2.setBackgroundResource(iResID("img_bizhi", num2));
			ivScore3.setVisibility(View.GONE);
			ivScore4.setVisibility(View.GONE);

		} else {
			ivScore1.setBackgroundResource(iResID("img_bizhi", iScore));
			ivScore2.setVisibility(View.GONE);
			ivScore3.setVisibility(View.GONE);
			ivScore4.setVisibility(View.GONE);

		}
	}

	/**
	 * Sets the figure at once to 90% size and 80% opacity, the start pose for showRen.
	 */
	private void showRen1() {

		AlphaAnimation alpha1 = new AlphaAnimation(1.0f, 0.8f);
		ScaleAnimation scale1 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(scale1);
		animset.addAnimation(alpha1);
		animset.setDuration(0);
		animset.setFillAfter(true);// 加入这句,动画结束以后保持最后的状态值

		iv_win_ren.startAnimation(animset);
	}

	/**
	 * Animates the figure back to full size and opacity over 300 ms.
	 */
	private void showRen() {
		ScaleAnimation scale2 = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AlphaAnimation alpha2 = new AlphaAnimation(0.8f, 1.0f);
		AnimationSet animset2 = new AnimationSet(true);
		animset2.addAnimation(alpha2);
		animset2.addAnimation(scale2);
		animset2.setDuration(300);
		animset2.setFillAfter(true);// 加入这句,动画结束以后保持最后的状态值

		iv_win_ren.startAnimation(animset2);
	}
	/**
	 * Resume and pause are forwarded to EMTotalPayManager, which passes them to the logger wrapper
	 * and the logger.
	 */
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
}
