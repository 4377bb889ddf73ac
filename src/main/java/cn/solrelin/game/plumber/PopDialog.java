package cn.solrelin.game.plumber;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;

import cn.solrelin.game.plumber.pay.PayDialog;

/**
 * Full-screen dialog with one button that opens a PayDialog and then asks mHandler's owner to
 * close this popup.
 */
public class PopDialog extends Dialog {

	private Context context = null;
	private Handler mHandler;
	private int what;
	private Button btn_jihuo;
	private static int DIALOG_DISS = 3333;

	/**
	 * With no owner's handler, the popup's own handler takes the pay results and closes it on
	 * DIALOG_DISS.
	 */
	public PopDialog(Context context) {
		super(context);
		this.context = context;
		this.mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DIALOG_DISS) {
					dismiss();
				}
			}
		};
	}

	/**
	 * The click sends to mHandler, whose owner closes the popup on DIALOG_DISS.
	 */
	public PopDialog(Context context, int theme, Handler mHandler, int what) {
		super(context, theme);
		this.context = context;
		this.mHandler = mHandler;
		this.what = what;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_pop);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		btn_jihuo = (Button) findViewById(R.id.btn_pop);
		btn_jihuo.setOnClickListener(mClick);

	}

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			new PayDialog(context, mHandler, what, R.drawable.pay_title_full, 9,
					400);
			// The dialog does not dismiss itself; whoever owns mHandler must handle DIALOG_DISS
			// (3333): the owner given to the constructor, or the popup's own handler.
			mHandler.sendEmptyMessage(DIALOG_DISS);
		}
	};

}
