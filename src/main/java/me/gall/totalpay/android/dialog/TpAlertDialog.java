/*
 * Builds and shows a two-button alert from a layout looked up by name, keeping one shared instance
 * per context. Callers set the title, message, button texts and listeners, then call show. Each
 * show creates a fresh AlertDialog, binds the views and applies the stored values, and a left
 * button given no listener gets one that dismisses the dialog. An optional service message, set by
 * setServiceMessage with a fallback read from PreferenceStore, is appended below the message only
 * when appendServiceMessage is on. refresh re-runs show on a dialog that is already showing, so
 * changed settings take effect.
 */
package me.gall.totalpay.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.log.PreferenceStore;

public class TpAlertDialog {
	Window window;
	String title;
	String leftButtonText;
	String rightButtonText;
	View.OnClickListener leftListener;
	View.OnClickListener rightListener;
	View.OnClickListener defaultListener;
	String message;
	String serviceMessage;
	Dialog dialog;
	boolean cancelable = true;
	boolean appendServiceMessage;
	
	ScrollView scrollView;
	TextView titleView;
	TextView contentView;
	Button leftButton;
	Button rightButton;
	/**
	 * Static so that getInstance can compare the caller's context with the one the current
	 * instance was built for.
	 */
	static Context mContext;
	private static TpAlertDialog instance;

	private TpAlertDialog(Context context) {
		mContext = context;
		message = "";
		appendServiceMessage = false;
	}

	/**
	 * The existing instance is returned only while the same context object is passed. A different
	 * context gets a new instance whose title, buttons, listeners and service settings start
	 * unset, so the setters must be called again after switching activity.
	 */
	public static TpAlertDialog getInstance(Context context) {
		if (null == instance || mContext != context) {
			instance = new TpAlertDialog(context);
		}
		return instance;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLeftButton(String text, View.OnClickListener listener) {
		this.leftListener = listener;
		this.leftButtonText = text;
	}
	
	public void setRightButton(String text, View.OnClickListener listener) {
		this.rightListener = listener;
		this.rightButtonText = text;
	}
	
	public void setMessage(String content) {
		this.message = content;
	}

	public void setCancelable(boolean value) {
		cancelable = value;
	}

	public void show() {
	    // mContext must be an Activity. When that activity is finishing, nothing is shown and the
	    // view fields keep their previous values.
	    if(!((Activity)mContext).isFinishing()){
    	    dialog = new AlertDialog.Builder(mContext).create();
    	    defaultListener = new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		};
    		// The dialog is shown before its window content is replaced, so setting the custom
    		// layout and looking up its views must come after show.
    		dialog.show();
    		dialog.setCancelable(cancelable);
    		window = dialog.getWindow();
    		try {
    			window.setContentView(Util.getLayoutIdentifier(mContext, "tp_alert_dialog"));
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		}
    		scrollView = (ScrollView) window.findViewById(Util.getViewIdentifier(mContext, "tp_main_scrollview"));
    		titleView	= (TextView) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_title"));
    		contentView	= (TextView) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_content"));
    		leftButton	= (Button) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_left_btn"));
    		rightButton	= (Button) window.findViewById(Util.getViewIdentifier(mContext, "tp_alert_right_btn"));
    		if(null != title)
    			titleView.setText(title);
    		// The service message is added to what is shown, not to the message kept for the next show.
    		String message = appendServiceMessage ? this.message + "\n\r\n" + serviceMessage : this.message;
    		if(null != message) {
    			contentView.setText(message);
    			try {
    				// Encoding as GB2312 bytes and reading them back as ISO-8859-1 makes the
    				// length equal the GB2312 byte count. A 120-character Chinese message counts
    				// 240 and gets the fixed-height scroll area, while 120 ASCII characters count
    				// 120 and do not.
    				String content = new String(message.getBytes("gb2312"),"iso-8859-1");
    				Log.d(Util.getLogName(getClass()), "content length:" + content.length());
    				if(content.length() > 200) {
    					// scroll area height in dp: taller in portrait than in landscape
    					int scrollHeightDp = mContext.getResources().getDisplayMetrics().heightPixels > mContext.getResources().getDisplayMetrics().widthPixels ? 200 : 150;
    					// The height is converted from dp to pixels by screen density, so 200 dp
    					// at density 2.0 gives 400 px. The scroll view is anchored below the title
    					// bar.
    					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(scrollHeightDp*mContext.getResources().getDisplayMetrics().density));
    					layoutParams.addRule(RelativeLayout.BELOW, Util.getViewIdentifier(mContext, "tp_alert_title_bar"));
    					scrollView.setLayoutParams(layoutParams);
    				}
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    				
    		}
    		if(null != leftButtonText) {
    			leftButton.setText(leftButtonText);
    			// Only set when leftButtonText is non-null, so a left button without text keeps
    			// the layout's label and gets no click handler here.
    			leftButton.setOnClickListener((null != leftListener) ? leftListener : defaultListener);
    		}
    		if(null != rightButton) {
    			rightButton.setText(rightButtonText);
    			rightButton.setOnClickListener((null != rightListener) ? rightListener : defaultListener);
    		}
	    }
	}
	
	/**
	 * Needs show to have created a dialog at least once.
	 */
	public void dismiss() {
		dialog.dismiss();
	}

	/**
	 * A null or blank argument falls back to the stored custom-service text, which PreferenceStore
	 * fills with a default when it is empty.
	 */
	public void setServiceMessage(String message) {
		if(null == message || message.trim().equals(""))
			serviceMessage = PreferenceStore.getInstance(mContext).getCommonMsgPrefs().getString(PreferenceStore.TP_MSG_CUSTOM_SERVICE, "");
		else
			serviceMessage = message;
	}
	
	public void setAppendServiceMessage(boolean append) {
		appendServiceMessage = append;
	}
	
	/**
	 * Does nothing unless the dialog is currently showing. In that case it dismisses the dialog
	 * and rebuilds it from the current settings.
	 */
	public void refresh() {
		if(null != dialog && dialog.isShowing()) {
			dialog.dismiss();
			show();
		}
	}
}
