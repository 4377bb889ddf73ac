/*
 * Shows the end-of-level result as a dialog over GameActivityScene3, reading that activity's state
 * and score to choose the win or lose layout. On a win it draws the score as digit images and sets
 * one to three stars from the score. It reveals the stars one by one: starRunnable posts a message
 * per star, and the handler shows that star, plays a sound and reschedules the runnable. When the
 * last star appears, the figure image grows back from its shrunken start pose. Dismissal clears
 * isShow, which stops further star messages and sounds.
 */
package cn.solrelin.game.plumber;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.solrelin.game.plumber.tool.SoundPlayer;
import java.util.Locale;

public class DialogResult extends Dialog implements
		DialogInterface.OnDismissListener {

	private GameActivityScene3 gameActivity;
	/**
	 * Cleared by onDismiss. Once false, the runnable sends no more star messages and the handler
	 * neither plays sounds nor reposts.
	 */
	private boolean isShow = true;
	private ImageView ivXing1, ivXing2, ivXing3;
	private boolean bshow1, bshow2, bshow3;
	private ImageView iv_win_ren;
	/**
	 * Star count for this result. It stays 1 when the score is 0 or below, because no threshold
	 * branch matches.
	 */
	private int iXing = 1;
	private ImageView ivScore1, ivScore2, ivScore3, ivScore4;

	Handler dialogHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {

				case 1:
					bshow1 = true;
					ivXing1.setVisibility(View.VISIBLE);
					break;
				case 2:
					bshow2 = true;
					ivXing2.setVisibility(View.VISIBLE);
					break;
				case 3:
					bshow3 = true;
					ivXing3.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
				if (isShow) {
					SoundPlayer.playSound(R.raw.xing);
					// Each revealed star schedules the next run 700 ms later. With two stars, they
					// appear at 300 and 1000 ms, and the run at 1700 ms finds iNextStar 3 above
					// iXing and stops without sending.
					dialogHandler.postDelayed(starRunnable, 700);
				}
				// Only the final star's flag triggers the figure animation, so for iXing 2 it
				// plays after the second star, not the first.
				if (iXing == 1 && bshow1) {
					showRen();
				} else if (iXing == 2 && bshow2) {
					showRen();
				} else if (iXing == 3 && bshow3) {
					showRen();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Next star to reveal, counting up from 1; only the runnable advances it.
	 */
	int iNextStar = 1;
	Runnable starRunnable = new Runnable() {

		@Override
		public void run() {
			Message msg = dialogHandler.obtainMessage();
			msg.arg1 = iNextStar;
			msg.what = 1;
			if (iNextStar > iXing) {
				dialogHandler.removeCallbacks(starRunnable);
			} else {
				if (isShow) {
					msg.sendToTarget();
					iNextStar++;
				}
			}
		}
	};

	public DialogResult(Context context, int flags) {

		super(context, flags);
		// The context must be a GameActivityScene3, which also receives the button clicks as their
		// OnClickListener.
		gameActivity = (GameActivityScene3) context;
		mContext = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setOnDismissListener(this);
		bshow1 = false;
		bshow2 = false;
		bshow3 = false;
		if (gameActivity.iState == GameActivityScene3.STATE_SUCCESS) {
			getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			setContentView(R.layout.dialog_result_succes);
			((ImageButton) findViewById(R.id.btn_dialog_next))
					.setOnClickListener(gameActivity);
			ivXing1 = (ImageView) findViewById(R.id.ivXing1);
			ivXing2 = (ImageView) findViewById(R.id.ivXing2);
			ivXing3 = (ImageView) findViewById(R.id.ivXing3);
			ivScore1 = (ImageView) findViewById(R.id.iv_score1);
			ivScore2 = (ImageView) findViewById(R.id.iv_score2);
			ivScore3 = (ImageView) findViewById(R.id.iv_score3);
			ivScore4 = (ImageView) findViewById(R.id.iv_score4);
			iv_win_ren = (ImageView) findViewById(R.id.iv_win_ren);
			showRen1();
			int iScore = gameActivity.iScore;
			showScore(iScore);
			// For example, 2000 falls in 1750 to 3499 and earns two stars; 3500 or more earns
			// three.
			if (iScore > 0 && iScore < 1750) {
				iXing = 1;
			} else if (iScore >= 1750 && iScore < 3500) {
				iXing = 2;
			} else if (iScore >= 3500) {
				iXing = 3;
			}
			dialogHandler.postDelayed(starRunnable, 300);

		} else {
			setContentView(R.layout.dialog_result_over);
		}
		((ImageButton) findViewById(R.id.btn_dialog_home))
				.setOnClickListener(gameActivity);
		((ImageButton) findViewById(R.id.btn_dialog_again))
				.setOnClickListener(gameActivity);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isShow = false;

	}

	/**
	 * Splits the score into decimal digits, one image per slot named img_bizhi plus the digit, and
	 * hides unused slots. For example, 2047 shows 2, 0, 4, 7, and 305 shows 3, 0, 5 with the
	 * fourth slot gone. Only scores below 10000 give one digit per slot.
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
	 * Locale.US keeps the digits ASCII in the resource name; getIdentifier returns 0 when the app
	 * package has no drawable of that name.
	 */
	private int iResID(String sfix, int index) {
		Resources res = mContext.getResources();
		String sID = String.format(Locale.US, "%s%d", sfix, index);
		return res.getIdentifier(sID, "drawable", mContext
				.getPackageName());
	}

	private Context mContext;

	/**
	 * A zero-length animation sets the figure at once to 90% size and 80% opacity around its
	 * centre, the pose showRen starts from.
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
	 * Returns the figure to full size and opacity over 300 ms.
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
}
