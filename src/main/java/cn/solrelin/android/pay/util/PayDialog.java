package cn.solrelin.android.pay.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The purchase confirm dialog: the product's picture, the message (when there is one), a pay
 * button (which closes it, then pays) and a no button. The caller shows it and wires btnNo;
 * when cancelable, the back key answers as btnNo does, and no other way closes it.
 */
public class PayDialog extends Dialog {
	public Button btnNo;
	private boolean cancelable;

	public PayDialog(Context context, int picResId, String msg, boolean cancelable,
			final View.OnClickListener onPay) {
		super(context);
		this.cancelable = cancelable;
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(10, 10, 10, 10);
		ImageView pic = new ImageView(context);
		pic.setImageResource(picResId);
		pic.setAdjustViewBounds(true); // at most a third of the screen high, so the text and buttons fit below
		pic.setMaxHeight(context.getResources().getDisplayMetrics().heightPixels / 3);
		root.addView(pic);
		if (msg != null && msg.length() > 0) {
			TextView text = new TextView(context);
			text.setText(msg);
			root.addView(text);
		}
		LinearLayout buttons = new LinearLayout(context);
		Button btnYes = new Button(context);
		btnYes.setText("确定");
		btnYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				onPay.onClick(v);
			}
		});
		buttons.addView(btnYes);
		btnNo = new Button(context);
		btnNo.setText("取消");
		buttons.addView(btnNo);
		root.addView(buttons);
		setContentView(root);
	}

	@Override
	public void onBackPressed() {
		if (cancelable) {
			btnNo.performClick();
		}
	}
}
