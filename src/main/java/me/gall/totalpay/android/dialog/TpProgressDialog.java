/*
 * Wraps a non-cancelable, styled Dialog whose content is a layout inflated once in the
 * constructor, with a text view for the progress message. The other methods pass their calls to
 * that dialog or text view, so the same instance can be shown, updated and hidden again and again.
 * show skips the call when the owning Activity is finishing.
 */
package me.gall.totalpay.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.Util;

public class TpProgressDialog {
	Dialog dialog;
	boolean cancelable;
	Context mContext;
	TextView messageView;

	public TpProgressDialog(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v;
		try {
			// If any resource lookup throws FileNotFoundException, the trace is printed and the
			// later assignments in this block are skipped.
			v = inflater.inflate(Util.getLayoutIdentifier(mContext,"tp_progress_dialog"), null);
			LinearLayout layout = (LinearLayout) v.findViewById(Util.getViewIdentifier(mContext,"dialog_view"));
			messageView = (TextView) v.findViewById(Util.getViewIdentifier(mContext,"tipTextView"));
			dialog = new Dialog(context, Util.getStyleIdentifer(mContext, "tp_loading_dialog"));
			dialog.setCancelable(false);
			// Only the inner dialog_view layout is set as the content, sized to wrap its own
			// contents.
			dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void show() {
	    // The context must be an Activity for this cast.
	    if(!((Activity)mContext).isFinishing())
		dialog.show();
	}

	public void setCancelable(boolean value) {
		dialog.setCancelable(value);
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * hide keeps the dialog attached for a later show, unlike dismiss.
	 */
	public void hide() {
		dialog.hide();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

}
