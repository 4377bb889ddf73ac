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
 * button and a no button. The caller shows it and wires btnNo.
 */
public class PayDialog extends Dialog {
	public Button btnNo;

	public PayDialog(Context context, int picResId, String msg, View.OnClickListener onPay) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		root.setPadding(10, 10, 10, 10);
		ImageView pic = new ImageView(context);
		pic.setImageResource(picResId);
		root.addView(pic);
		if (msg != null && msg.length() > 0) {
			TextView text = new TextView(context);
			text.setText(msg);
			root.addView(text);
		}
		LinearLayout buttons = new LinearLayout(context);
		Button btnYes = new Button(context);
		btnYes.setText("确定");
		btnYes.setOnClickListener(onPay);
		buttons.addView(btnYes);
		btnNo = new Button(context);
		btnNo.setText("取消");
		buttons.addView(btnNo);
		root.addView(buttons);
		setContentView(root);
	}
}
