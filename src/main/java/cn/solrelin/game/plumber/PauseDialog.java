/*
 * Shows the in-game pause menu and reports the player's choice through a Handler. initView tags
 * each button with an int constant and attaches one shared listener that switches on that tag.
 * Continue and restart are sent as empty messages whose what value equals the tag. Music flips
 * SoundPlayer's global flag and swaps the button image, and help opens a separate dialog. The back
 * key sends the same message as continue.
 */
package cn.solrelin.game.plumber;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelin.game.plumber.tool.SoundPlayer;

public class PauseDialog extends Dialog {
    
    //媒体按钮
    private Button btnMusic; 
    
    // 音乐开关
    private final int TAG_BTN_MUSIC = 10004;
    // 继续游戏
    private final int TAG_BTN_CONTINUE = 200002;
    // 重新开始
    private final int TAG_BTN_RESTART = 200003;
    // 游戏帮助
    private final int TAG_BTN_HELP = 200004;

    // 一般状态，没有操作
	public static final int STATE_RUNNING = 5;
	// 鼠标拖动中
	public final static int STATE_MOUSE_RUNNING = 3;


    /**
     * Only the three-argument constructor sets this field, and the continue, restart and back
     * actions all send to it.
     */
    private Handler mHandler;
    
    private Context context;

    public PauseDialog(Context context) {
        super(context);
        this.context = context;

    }

    public PauseDialog(Context context, int theme, Handler mHandler) {
        super(context, theme);
        this.context = context;
        this.mHandler = mHandler;


    }

    /**
     * Dialog calls onCreate when it is first created or shown, so the layout and button wiring
     * happen only then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_pause);

        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and treated as continue. This code does not dismiss the dialog, so the
        // Handler's owner decides what happens next.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键等同于继续游戏
            mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void initView() {

        // 继续游戏
        Button btn_continue = (Button) this.findViewById(R.id.btn_continue);
        btn_continue.setOnClickListener(mClick);
        // The tag is mClick's dispatch key, and for continue and restart it is also the message's
        // what value.
        btn_continue.setTag(Integer.valueOf(TAG_BTN_CONTINUE));

        // 重新开始
        Button btn_restart = (Button) this.findViewById(R.id.btn_gamerestart);
        btn_restart.setOnClickListener(mClick);
        btn_restart.setTag(Integer.valueOf(TAG_BTN_RESTART));

        // 按钮初始化,恢复背景图
        btnMusic = (Button) this.findViewById(R.id.btn_gamemusic);
        btnMusic.setOnClickListener(mClick);
        btnMusic.setTag(Integer.valueOf(TAG_BTN_MUSIC));
        // 设置按钮背景图片
        if (SoundPlayer.isMusicSt()) {
            // The image reflects SoundPlayer's current flag each time the dialog is created.
            btnMusic.setBackgroundResource(R.drawable.btn_music_open_bg);
        } else {
            btnMusic.setBackgroundResource(R.drawable.btn_music_close_bg);
        }

        // 游戏帮助
        Button btn_gamehelp = (Button) this.findViewById(R.id.btn_gamehelp);
        btn_gamehelp.setOnClickListener(mClick);
        btn_gamehelp.setTag(Integer.valueOf(TAG_BTN_HELP));

    }

    // 暂停对话框
    private View.OnClickListener mClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // mClick relies on every view it is attached to carrying an Integer tag.
            int tag = (Integer) v.getTag();
            switch (tag) {

            // 背景音乐开关
                case TAG_BTN_MUSIC:
                    // The flag is toggled first and then read back, so the image always matches
                    // the new state.
                    SoundPlayer.setMusicSt(!SoundPlayer.isMusicSt());
                    // 根据开关状态切换按钮背景
                    if (SoundPlayer.isMusicSt()) {
                        btnMusic.setBackgroundResource(R.drawable.btn_music_open_bg);
                    } else {
                        btnMusic.setBackgroundResource(R.drawable.btn_music_close_bg);
                    }
                    break;

                case TAG_BTN_CONTINUE:

                	mHandler.sendEmptyMessage(TAG_BTN_CONTINUE);

                    break;

                case TAG_BTN_RESTART:

                	mHandler.sendEmptyMessage(TAG_BTN_RESTART);

                    break;

                case TAG_BTN_HELP:
                    // A new help dialog in the MyDialog style is built on each click, with its
                    // body taken from the helpContent string.
                    final Dialog dialog = new Dialog(context, R.style.MyDialog);
                    dialog.setContentView(R.layout.dialog_about);
                    TextView tv_dialog_title = (TextView) dialog.findViewById(R.id.tv_dialog_title);
                    tv_dialog_title.setText("帮助");

                    TextView tv_dialog_title_1 = (TextView) dialog.findViewById(R.id.tv_dialog_title_1);
                    tv_dialog_title_1.setText("帮助");

                    // Setting the first title's paint to stroke style with width 5 draws that text
                    // as an outline, while the second title shows the same word with its default
                    // paint.
                    Paint paint_tv_dialog_title1 = tv_dialog_title.getPaint();
                    paint_tv_dialog_title1.setStyle(Paint.Style.STROKE);
                    paint_tv_dialog_title1.setStrokeWidth(5);

                    TextView tv_dialog_content = (TextView) dialog.findViewById(R.id.tv_dialog_content);
                    tv_dialog_content.setText(context.getString(R.string.helpContent));

                    Button btn_close = (Button) dialog.findViewById(R.id.btn_dialog_close);
                    // The close button cancels only the help dialog, so the pause dialog stays
                    // open.
                    btn_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if ((dialog != null) && dialog.isShowing()) {
                                dialog.cancel();
                            }
                        }
                    });

                    if ((dialog != null) && !dialog.isShowing()) {
                        dialog.show();
                    }
                    break;

                default:
                    break;
            }
        }
    };
    
    
    
}
