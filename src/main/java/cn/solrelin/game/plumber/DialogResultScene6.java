/*
 * Shows the end-of-level dialog for GameActivityScene6: on success it displays the score as digit
 * images and reveals stars one at a time, otherwise it shows the game-over layout. onCreate reads
 * the outcome and score from the activity, builds the views and starts the reveal by posting
 * starRunnable. The runnable and dialogHandler take turns: the runnable sends a message naming the
 * next star, and the handler shows it, plays a sound and reposts the runnable 700 ms later.
 * Dismissing the dialog clears isShow, which halts the chain.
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

public class DialogResultScene6 extends Dialog implements DialogInterface.OnDismissListener {  
  
	/**
	 * Supplies both the outcome and score and the click listener for every button; the
	 * constructor's cast means the context must be a GameActivityScene6.
	 */
	private GameActivityScene6 gameActivity;
    private ImageView ivXing1, ivXing2, ivXing3;
	private boolean bshow1, bshow2, bshow3;
    private ImageView iv_win_ren;
    private ImageView ivScore1, ivScore2, ivScore3, ivScore4;
    private boolean isShow = true;
    /**
     * Number of stars to reveal, 1 to 3; a score of 0 or below matches no branch in onCreate and
     * leaves it at 1.
     */
    private int iXing = 1;
	private Context mContext;
	
	public DialogResultScene6(Context context, int theme) {  
        // Dialog Style
        super(context, theme);  
        gameActivity = (GameActivityScene6) context;
        mContext = context;
    }  
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // Registers this dialog as its own dismiss listener so that closing it flips isShow and
        // ends the star chain.
        this.setOnDismissListener(this);
        bshow1 = false;
        bshow2 = false;
        bshow3 = false;
        
        if (gameActivity.bIsSuccess) {
        	getWindow().setWindowAnimations(R.style.dialogWindowAnim);
        	setContentView(R.layout.dialog_result_succes);
        	// 点击后继续游戏
        	ImageButton btn_dialog_next = (ImageButton) this.findViewById(R.id.btn_dialog_next);
        	btn_dialog_next.setOnClickListener(gameActivity);
        	
        	ivXing1 = (ImageView) this.findViewById(R.id.ivXing1);
    		ivXing2 = (ImageView) this.findViewById(R.id.ivXing2);
    		ivXing3 = (ImageView) this.findViewById(R.id.ivXing3);
    		
    		ivScore1 = (ImageView) this.findViewById(R.id.iv_score1);
    		ivScore2 = (ImageView) this.findViewById(R.id.iv_score2);
    		ivScore3 = (ImageView) this.findViewById(R.id.iv_score3);
    		ivScore4 = (ImageView) this.findViewById(R.id.iv_score4);
    		
    		iv_win_ren = (ImageView) this.findViewById(R.id.iv_win_ren);
    		// Sets the figure to 90% size and 0.8 alpha instantly, held by fillAfter, so showRen
    		// can animate it back after the last star.
    		showRen1();

    		int iScore = gameActivity.iScore;
    		
    		System.out.println("---iscore==="+iScore);
    		
    		showScore(iScore);
    		
    		// Example: a score of 2048 falls in the second range, so two stars are revealed; 3500
    		// and above earn three.
    		if (iScore > 0 && iScore < 1750) {
    			iXing = 1;
    		} else if (iScore >= 1750 && iScore < 3500) {
    			iXing = 2;
    		} else if (iScore >= 3500) {
    			iXing = 3;
    		}
    		// With two stars, star 1 appears at about 300 ms and star 2 at about 1000 ms, and the
    		// run at about 1700 ms finds iNextStar past iXing and stops.
    		dialogHandler.postDelayed(starRunnable, 300);
        } else {
        	setContentView(R.layout.dialog_result_over);
        }
        // 点击后回到地图
 		ImageButton btn_dialog_home = (ImageButton) this.findViewById(R.id.btn_dialog_home);
 		btn_dialog_home.setOnClickListener(gameActivity);
 		
 		// 点击后重新进入游戏
 		ImageButton btn_dialog_again = (ImageButton) this.findViewById(R.id.btn_dialog_again);
 		btn_dialog_again.setOnClickListener(gameActivity);
 		
    }  
    
    Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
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
					// Each star shown while the dialog is up schedules the next run of
					// starRunnable, and that run decides whether another star remains.
					if (isShow) {
						SoundPlayer.playSound(R.raw.xing);
						dialogHandler.postDelayed(starRunnable, 700);
					}
					
					// Only the star equal to iXing triggers the figure animation; with two stars
					// it runs after star 2, not after star 1.
					if (iXing == 1 && bshow1) {
						showRen();
					} else if (iXing == 2 && bshow2) {
						showRen();
					} else if (iXing == 3 && bshow3) {
						showRen();
					}
				}
					break;
			}
		};
	};
	int iNextStar = 1;
	Runnable starRunnable = new Runnable() {
		@Override
		public void run() {
			Message msg = dialogHandler.obtainMessage();
			msg.arg1 = iNextStar;
			
			msg.what = 1;
			// Once every earned star has been sent, the obtained message is left unsent and
			// nothing is reposted, which ends the sequence.
			if (iNextStar > iXing) {
				dialogHandler.removeCallbacks(starRunnable);
			} else if (isShow) {
				msg.sendToTarget();
				iNextStar++;
			}
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
		isShow = false;
	}
	
	/**
	 * Splits the score into decimal digits, one image per slot, and hides unused trailing slots;
	 * 2048 gives 2, 0, 4, 8, while 57 fills slots 1 and 2 and hides slots 3 and 4.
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
	 * Builds a drawable name from the prefix and number, such as img_bizhi7, and looks it up in
	 * this app's package; getIdentifier returns 0 when no such resource exists.
	 */
	private int iResID(String sfix, int index) {
		Resources res = mContext.getResources();
		String sID = String.format(Locale.US, "%s%d", sfix, index);
		return res.getIdentifier(sID, "drawable",
				mContext.getPackageName());
	}
    private void showRen1() {
    	AlphaAnimation alpha1 = new AlphaAnimation(1, 0.8f);
		ScaleAnimation scale1 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		AnimationSet animset = new AnimationSet(true);
		animset.addAnimation(scale1);
		animset.addAnimation(alpha1);
		animset.setDuration(0);
		animset.setFillAfter(true);
		iv_win_ren.startAnimation(animset);
    }
    
    /**
     * Animates the figure from 90% size and 0.8 alpha back to full over 300 ms, reversing what
     * showRen1 set.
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
		animset2.setFillAfter(true);
		iv_win_ren.startAnimation(animset2);
    }
}
