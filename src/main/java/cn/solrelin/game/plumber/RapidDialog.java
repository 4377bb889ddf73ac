/*
 * Shows a confirmation dialog whose title and text are chosen from code in onCreate, and forwards
 * each of its three button presses to the owner's handler as a message. The dialog never dismisses
 * itself, so the handler that receives those messages must close it.
 */
package cn.solrelin.game.plumber;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirmation dialog whose title and text depend on code; its three buttons report back through
 * mHandler.
 */
public class RapidDialog extends Dialog {

	private Handler mHandler;
	private int code;
	/**
	 * The owner's handler must match these three what values; only MSG_RAPID_OK carries extra
	 * data.
	 */
	private final static int MSG_RAPID_CLOSE = 0x2710;
	private final static int MSG_RAPID_OK = 0x2711;
	private final static int MSG_RAPID_CANCEL = 0x2712;
	private PlumberApp app;

	public RapidDialog(Context context, int theme, Handler mHandler, int code) {
		super(context, theme);
		this.mHandler = mHandler;
		this.code = code;
		// The application object must be a PlumberApp, or this cast throws ClassCastException; it
		// supplies the TAG_ values compared in onCreate.
		app = (PlumberApp) context.getApplicationContext();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views exist only after setContentView, so the lookups below must follow it.
		setContentView(R.layout.rapiddialog_layout);
		TextView tv_title = (TextView) findViewById(R.id.tv_repid_title);
		TextView tv_content = (TextView) findViewById(R.id.tv_repaid_content);
		// The five listed codes share one generic text. A code that matches neither these nor any
		// PlumberApp TAG_ value leaves the title and content as the layout defines them.
		if (code == 10003
				|| code == 10004
				|| code == 10005
				|| code == 10006
				|| code == 10007) {
			tv_title.setText("快速启动");
			tv_content.setText(R.string.repaid_dialog);
		} else if (code == app.TAG_JIHUO) {
			tv_title.setText("激活场景");
			tv_content.setText(R.string.payjihuochangjing);

		} else if (code == app.TAG_HELP) {
			tv_title.setText("帮助");
			tv_content.setText(R.string.payhelp);

		} else if (code == app.TAG_ZANTING) {
			tv_title.setText("暂停");
			tv_content.setText(R.string.payzanting);

		} else if (code == app.TAG_ZHADAN) {
			tv_title.setText("炸弹");
			tv_content.setText(R.string.payzhadan);

		} else if (code == app.TAG_CLEAR) {
			tv_title.setText("清除");
			tv_content.setText(R.string.payclear);

		} else if (code == app.TAG_SHUAXIN) {
			tv_title.setText("刷新");
			tv_content.setText(R.string.payshuaxin);

		} else if (code == app.TAG_SHUIGUO) {
			tv_title.setText("水果");
			tv_content.setText(R.string.payshuiguo);

		}
		Button btn_close = (Button) findViewById(R.id.btn_repid_close);
		btn_close.setOnClickListener(mClick);
		Button btn_ok = (Button) findViewById(R.id.btn_repaid_ok);
		btn_ok.setOnClickListener(mClick);
		Button btn_cancel = (Button) findViewById(R.id.btn_repaid_cancel);
		btn_cancel.setOnClickListener(mClick);
	}

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All three buttons share this listener and are told apart by view id.
			switch (v.getId()) {
			case R.id.btn_repid_close:
				mHandler.sendEmptyMessage(MSG_RAPID_CLOSE);
				break;
			case R.id.btn_repaid_ok:
				// Only confirm carries code in arg1, so the handler knows which item was
				// accepted. Close and cancel send bare codes.
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_RAPID_OK;
				msg.arg1 = code;
				mHandler.sendMessage(msg);
				break;
			case R.id.btn_repaid_cancel:
				mHandler.sendEmptyMessage(MSG_RAPID_CANCEL);
				break;
			}
		}
	};

}
