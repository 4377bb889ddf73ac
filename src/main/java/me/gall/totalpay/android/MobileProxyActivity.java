/*
 * Runs a four-page payment wizard in a window sized to part of the screen. Page 1 shows the order
 * and fetches a random code from the server in the background, page 2 shows a QR code of an APK
 * download link, page 3 shows a QR code of the order details plus that random code, and page 4
 * reports a failed verification. Clicks move between pages through showStep, and verifyOrder asks
 * the server whether the order tied to the random code was paid. Background threads only post
 * messages to a main-looper Handler, whose handleMessage shows or hides the progress dialog, shows
 * toasts or switches pages. The listenerNotified flag lets onDestroy send a cancellation only when
 * no other listener callback has been sent.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.dialog.TpAlertDialog;
import me.gall.totalpay.android.dialog.TpProgressDialog;
import me.gall.totalpay.android.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays the wizard.
 */
public class MobileProxyActivity extends Activity implements Callback, OnClickListener {
	
	/**
	 * Message codes read by handleMessage; worker threads send these instead of touching dialogs
	 * or views, which must be changed on the main thread.
	 */
	private static final int HANDLE_SHOW_PROGRESS = 1;
	private static final int HANDLE_DISMISS_PROGRESS = 2;
	
	/**
	 * Each of these asks the main thread to call showStep with the matching page number;
	 * verifyOrder sends step 4 and the step 3 wait task sends step 3.
	 */
	private static final int HANDLE_PERFORM_STEP_1 = 3;
	private static final int HANDLE_PERFORM_STEP_2 = 4;
	private static final int HANDLE_PERFORM_STEP_3 = 5;
	private static final int HANDLE_PERFORM_STEP_4 = 6;
	
	/**
	 * The message's obj carries the toast text; handleMessage ignores the message when obj is
	 * null.
	 */
	private static final int HANDLE_SHOW_TOAST = 7;
		
	// Indicates if the listener has already been notified
	private boolean listenerNotified = false;
		
	/**
	 * View references filled once by initViews from the inflated layout; showStep only toggles
	 * their visibility and text.
	 */
	private ViewGroup btn1Layout;
	private ViewGroup btn2Layout;
	private ViewGroup proxyMsgLayout;
	private ViewGroup proxyPicLayout;
	private Button btn1;
	private Button btn2Left;
	private Button btn2Right;
	private Button closeButton;
	private ImageView proxyCodeImage;
	private TextView proxyCodeIntro;
	private ImageView proxyIntroImage;
	
	private TextView introMsgLabel;
	private TextView introMsg;
	private TextView introProductLabel;
	private TextView introProduct;
	private TextView introPriceLabel;
	private TextView introPrice;
	
	/**
	 * Current wizard page, 1 to 4; onClick reads it to decide what a button means and onResume
	 * redraws it after the network settings screen.
	 */
	private int step = 1;
	/**
	 * Read from the PRICE extra, 0 when absent; it is shown through Util.convertPriceIntoString
	 * and sent in the page 3 QR content.
	 */
	private int price;
	private String productName;
	private String text;

	/**
	 * Set when the user opens network settings from the error dialog, so onResume knows to recheck
	 * the connection once and redraw the page.
	 */
	private boolean needsNetworkCheck = false;
	/**
	 * Written by the fetch thread and polled by the page 3 wait thread and the main thread, so
	 * volatile makes each new value visible to the other threads.
	 */
	private volatile String randomCode;
	
	// Caching
	private TpProgressDialog progressDialog;
	/**
	 * Bound to the main looper with this activity as callback, so messages sent from any thread
	 * run handleMessage on the UI thread.
	 */
	private Handler mHandler;
	
	/**
	 * Reads the order extras and builds the page-1 view, then resizes the window to a share of the
	 * display.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Title removal has to be requested before any content view is set, and initViews sets the
		// content below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Load attributes
		Intent intent = getIntent();
		price = intent.getIntExtra("PRICE", 0);
		text = intent.getStringExtra("TEXT");
		productName = intent.getStringExtra("PRODUCT");
		
		// Created before showStep(1), because page 1 starts the fetch thread, which reports back
		// through this handler.
		mHandler = new Handler(Looper.getMainLooper(), this);
		
		// Reset attributes
		randomCode = null;
		listenerNotified = false;
				
		initViews();
		showStep(1);
		
		// Window flags and attributes are applied after the content exists.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		Display d = getWindowManager().getDefaultDisplay();
		LayoutParams p = getWindow().getAttributes();
		// On a 720 by 1280 portrait display this gives height 1280 × 0.75 = 960 and width 720 ×
		// 0.9 = 648.
		p.height = (int) (d.getHeight() * 0.75);
		p.width = (int) (d.getWidth() * 0.9);
		p.alpha = 1.0f;
		// A dimAmount of 0 leaves whatever lies behind the window undimmed.
		p.dimAmount = 0f;
		getWindow().setAttributes(p);
		getWindow().setBackgroundDrawable(null);
	}

	/**
	 * Inflates the layout by resource name and looks up each view by name; a FileNotFoundException
	 * from those lookups is only printed, leaving the fields not yet assigned as null.
	 */
	private void initViews(){
		try {
			ViewGroup layout_main = (ViewGroup) Util.inflateView(this, "tp_layout_mobileproxy_intro");
			setContentView(layout_main);
			
			this.introMsgLabel = (TextView) Util.findViewByName(this, layout_main, "tp_intro_msg_label");
			this.introMsg = (TextView) Util.findViewByName(this, layout_main, "tp_intro_msg");
			this.introProductLabel = (TextView) Util.findViewByName(this, layout_main, "tp_intro_product_label");
			this.introProduct = (TextView) Util.findViewByName(this, layout_main, "tp_intro_product");
			this.introPriceLabel = (TextView) Util.findViewByName(this, layout_main, "tp_intro_price_label");
			this.introPrice = (TextView) Util.findViewByName(this, layout_main, "tp_intro_price");
			
			this.btn1Layout = (ViewGroup) Util.findViewByName(this, layout_main, "tp_mobilepay_btn1_layout");
			this.btn2Layout = (ViewGroup) Util.findViewByName(this, layout_main, "tp_mobilepay_btn2_layout");
			this.proxyMsgLayout = (ViewGroup) Util.findViewByName(this, layout_main, "tp_proxypay_msg_layout");
			this.proxyPicLayout = (ViewGroup) Util.findViewByName(this, layout_main, "tp_proxypay_pic_layout");
			
			this.btn1 = (Button) Util.findViewByName(this, layout_main, "tp_mobilepay_btn_1");
			this.btn2Left = (Button) Util.findViewByName(this, layout_main, "tp_mobilepay_btn_2_1");
			this.btn2Right = (Button) Util.findViewByName(this, layout_main, "tp_mobilepay_btn_2_2");
			this.closeButton = (Button) Util.findViewByName(this, layout_main, "tp_mobileproxy_close_btn");
			// Set up event handlers
			this.btn1.setOnClickListener(this);
			this.btn2Left.setOnClickListener(this);
			this.btn2Right.setOnClickListener(this);
			this.closeButton.setOnClickListener(this);
			
			this.proxyCodeImage = (ImageView) Util.findViewByName(this, layout_main, "tp_proxypay_code_img");
			this.proxyCodeIntro = (TextView) Util.findViewByName(this, layout_main, "tp_proxypay_code_intro");
			this.proxyIntroImage = (ImageView) Util.findViewByName(this, layout_main, "tp_proxypay_intro_img");
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}	
	}
	
	/**
	 * Records the page first so later clicks are read against it, then sets which layouts are
	 * visible and fills their text for that page.
	 */
	private void showStep(int step){
		this.step = step;
		
		try {
			switch(step){
			case 1:
				// 1
				fetchRandomCode();
				// Layout
				this.proxyMsgLayout.setVisibility(View.VISIBLE);
				this.btn1Layout.setVisibility(View.VISIBLE);
				this.proxyPicLayout.setVisibility(View.GONE);
				this.btn2Layout.setVisibility(View.GONE);
				// Image
				this.proxyIntroImage.setImageResource(Util.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_1"));
				// Product
				if(text != null){
					this.introMsgLabel.setText(getString(Util.getStringIdentifier(this, "tp_label_description")));
					this.introMsg.setText(text);
				}
				if(productName != null){
					this.introProductLabel.setText(getString(Util.getStringIdentifier(this, "tp_label_product")));
					this.introProduct.setText(productName);
				}
				this.introPriceLabel.setText(getString(Util.getStringIdentifier(this, "tp_label_price")));
				this.introPrice.setText(Util.convertPriceIntoString(price) + getString(Util.getStringIdentifier(this, "tp_label_price_unit")));
				this.btn1.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_useit")));
				break;
			case 2:
				// 2
				this.proxyMsgLayout.setVisibility(View.GONE);
				this.btn1Layout.setVisibility(View.VISIBLE);
				this.proxyPicLayout.setVisibility(View.VISIBLE);
				this.btn2Layout.setVisibility(View.GONE);
				this.proxyIntroImage.setImageResource(Util.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_2"));
				String downloadUrl = "http://portal.vendor.example/minisite/pay/totalpay-android-mobile-proxy";
				// Test mode selects the download link ending in "-test.apk", otherwise the link
				// ending in ".apk".
				if(TotalPayManager.isTestMode(this))
					downloadUrl += "-test.apk";
				else
					downloadUrl += ".apk";
				try {
					// The QR code carries only the download link; a WriterException is printed and
					// leaves the old image in place.
					this.proxyCodeImage.setImageBitmap(createQrBitmap(downloadUrl));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				this.proxyCodeIntro.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_msg_download_app")));
				this.btn1.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_already_installed")));
				break;
			case 3:
				// 3
				this.proxyMsgLayout.setVisibility(View.GONE);
				this.btn1Layout.setVisibility(View.GONE);
				this.proxyPicLayout.setVisibility(View.VISIBLE);
				this.btn2Layout.setVisibility(View.VISIBLE);
				this.proxyIntroImage.setImageResource(Util.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_3"));
				this.proxyCodeImage.setVisibility(View.VISIBLE);
				this.proxyCodeIntro.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_msg_get_shortcode")));
				this.btn2Left.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_back")));
				this.btn2Right.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_validate")));
				// Wait for 10 seconds, off the main thread; this step shows again once the code is here
				if(this.randomCode == null){
					if(!Util.isConnectedOrConnecting(this)){
						showToast("not connected");
						showNetworkError();
					}else{
						showProgress("正在连接服务器，请稍候。。。");
						Util.executeTask(new Runnable(){
							@Override
							public void run() {
								// Polls once a second for at most ten rounds; if the code arrives
								// during the third sleep, the loop ends after three seconds, and
								// if it never arrives the loop ends after ten.
								int waitTime = 10000;
								while(randomCode == null && waitTime > 0){
									waitTime -= 1000;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								// The progress dialog is dismissed through the handler before
								// either outcome, so it never stays on screen after the wait.
								dismissProgress();
								if(randomCode != null){
									mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_3);
								}else{
									mHandler.post(new Runnable(){
										public void run() {
											showNetworkError();
										}
									});
								}
							}
						});
						// Leaves page 3 without drawing; the QR code is drawn only when the
						// worker's message calls showStep(3) again.
						break;
					}
				}
				if(this.randomCode == null){
					showNetworkError();
					break;
				}
				// The QR payload is a JSON object with price, productName, text, randomCode and
				// cid; a JSONException is printed, and whatever keys were already added are still
				// encoded.
				JSONObject jo = new JSONObject();
				try {
					jo.put("price", price);
					jo.put("productName", productName);
					jo.put("text", text);
					jo.put("randomCode", randomCode);
					jo.put("cid", TotalPayManager.getChannelId(this));
					Logger2.logDebug(Util.getLogName(MobileProxyActivity.class), "bar code content:" + jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					this.proxyCodeImage.setImageBitmap(createQrBitmap(jo.toString()));
				} catch (WriterException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				// 4
				this.proxyMsgLayout.setVisibility(View.GONE);
				this.btn1Layout.setVisibility(View.GONE);
				this.proxyPicLayout.setVisibility(View.VISIBLE);
				this.btn2Layout.setVisibility(View.VISIBLE);
				// Page 4 hides the QR image and shows the failure text parsed as HTML; its buttons
				// go back to page 3 or retry verification.
				this.proxyCodeImage.setVisibility(View.GONE);
				this.proxyIntroImage.setImageResource(Util.getDrawableIdentifier(this, "tp_mobileproxy_jindutiao_4"));
				this.proxyCodeIntro.setText(Html.fromHtml(getString(Util.getStringIdentifier(this, "tp_proxypay_msg_buy_failed"))));
				this.btn2Left.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_pay_again")));
				this.btn2Right.setText(getString(Util.getStringIdentifier(this, "tp_proxypay_btn_invalidate_again")));
				break;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key-up and consumed, so the activity closes only through the
		// confirmation dialog's left button.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// By pressing return button, confirm is asked to user again.
			final TpAlertDialog alertDialog = TpAlertDialog.getInstance(this);
			alertDialog.setMessage("确定退出吗？");
			alertDialog.setTitle("提示");
			alertDialog.setLeftButton("确定", new OnClickListener(){

				@Override
				public void onClick(View v) {
					// Cancels the payment through the listener and sets the flag so onDestroy does
					// not send a second cancellation.
					alertDialog.dismiss();
					
					// Notify cancellation
					if(TotalPayManager.getListener() != null){
						TotalPayManager.getListener().onCancel();
						listenerNotified = true;
					}
					finish();
				}
				
			});
			alertDialog.setRightButton("取消", new OnClickListener(){

				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
				
			});
			alertDialog.setCancelable(false);
			alertDialog.show();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Important to notify if not yet notified.
	 */
	@Override
	protected void onDestroy() {
		// Catches every way of closing that did not already send a result, such as the system
		// destroying the activity, so the listener still hears a cancellation.
		if(!listenerNotified) {
			// Notify cancellation if not yet notified so
			if(TotalPayManager.getListener() != null) {
				listenerNotified = true;
				TotalPayManager.getListener().onCancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// After finish() the switch below still runs, but the close button matches none of its
		// cases, so nothing else happens.
		if(v == this.closeButton){
			Toast.makeText(this, "计费取消", Toast.LENGTH_LONG).show();
			// Notify cancellation
			if(TotalPayManager.getListener() != null){
				TotalPayManager.getListener().onCancel();
				listenerNotified = true;
			}
			this.finish();
		}
		
		// Page transitions: on 1 and 2 btn1 moves forward; on 3 the left button goes back to 2 and
		// the right verifies; on 4 the left returns to 3 and the right verifies again.
		switch(step){
		case 1:
			if(v == this.btn1){
				// Next step
				showStep(2);
				break;
			}
			break;
		case 2:
			if(v == this.btn1){
				// Next step
				showStep(3);
				break;
			}
			break;
		case 3:
			if(v == this.btn2Left){
				// Prev step
				showStep(2);
				break;
			}else if(v == this.btn2Right){
				// Verify order
				verifyOrder();
				break;
			}
			break;
		case 4:
			if(v == this.btn2Left){
				// Prev step
				showStep(3);
				break;
			}else if(v == this.btn2Right){
				// Again
				verifyOrder();
				break;
			}
			break;
		}
	}
	
	/**
	 * Checks connectivity first, then on a worker asks the server for the order state of the
	 * current random code; only a 200 reply with cliState 1 counts as paid.
	 */
	private void verifyOrder(){
		if(!Util.isConnectedOrConnecting(this)){
			showNetworkError();
			return;
		}
		
		showProgress("正在验证请稍候。。。");
		
		Util.executeTask(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try{
					// The path embeds randomCode, so the order queried is the one whose code was
					// shown in the page 3 QR image.
					URL url = new URL(BillingService.getBaseUrl(MobileProxyActivity.this) + "mobileProxy/" + randomCode + "/order");
					Logger2.logDebug(Util.getLogName(TotalPayManager.class), "URL:" + url.toString());
					connection = (HttpURLConnection) url.openConnection();
				    connection.setRequestMethod("GET");
				    connection.setConnectTimeout(10000);
				    connection.connect();
			    	
			    	// Response.
			    	int responseCode = connection.getResponseCode();
			    	Logger2.logDebug(Util.getLogName(this.getClass()), "RESPONSE:" + responseCode);
			    	// Dismissing here and again in the branches below only sends more dismiss
			    	// messages, which do nothing once the dialog is hidden.
			    	dismissProgress();
			    	if(responseCode == 200){
			            // Read server response.
			    		String responseData = Util.consumeStream(connection.getInputStream());
			    		JSONObject responseJson = new JSONObject(responseData);
			    		// getInt throws when the key is missing or not a number, and the catch
			    		// block below then treats the reply as a failure.
			    		int cliState = responseJson.getInt("cliState"); 
			    		if(cliState == 1){
			    			dismissProgress();
				    		showToast("购买成功");
				    		if(TotalPayManager.getListener() != null){
				    			// The amount passed to onComplete is the server's paymentActAmt,
				    			// not the price extra.
				    			int paidAmount = responseJson.getInt("paymentActAmt");
				    			Logger2.logDebug(Util.getLogName(this.getClass()), "paymentActAmt:" + paidAmount);
				    			TotalPayManager.getListener().onComplete(paidAmount);
				    			listenerNotified = true;
				    		}
				    		// Finishing after the flag is set means onDestroy sends no
				    		// cancellation for a completed purchase.
				    		finish();
			    		}else{
			    			dismissProgress();
				    		// Any other cliState, a non-200 code, or any exception sends the user
				    		// to page 4 through the handler.
				    		mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
			    		}
			    	}else{
			    		dismissProgress();
						mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
			    	}
			    }catch(Exception e){
		    		dismissProgress();
					mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
		    		Logger2.logDebug(Util.getLogName(this.getClass()), "Network problem:" + e);
			    }finally{
			    	// Disconnect
			    	if(connection != null)
			    		connection.disconnect();
			    }
			}
			
		});
	}
	
	/**
	 * Safe to call from any thread because it only posts HANDLE_SHOW_PROGRESS with the message
	 * text; the dialog itself is created and shown in handleMessage.
	 */
	private void showProgress(String msg){
		if(mHandler != null){
			Message m = new Message();
			m.obj = msg;
			m.what = HANDLE_SHOW_PROGRESS;
			mHandler.sendMessage(m);
		}
	}
	
	private void dismissProgress(){
		if(mHandler != null){
			mHandler.sendEmptyMessage(HANDLE_DISMISS_PROGRESS);
		}
	}
	
	private void showToast(String msg){
		if(mHandler != null){
			Message m = new Message();
			m.obj = msg;
			m.what = HANDLE_SHOW_TOAST;
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Builds a JSON object from the channel id, device id and price and logs it; productname and
	 * producttype both receive the device id.
	 */
	private JSONObject buildShortCodeJson()
	{
		JSONObject json = new JSONObject();
		try {
			json.put("cid", TotalPayManager.getChannelId(this));
			json.put("uid", Util.getDeviceUniqueID(this));
			json.put("paymentamt", price);
			json.put("productname", Util.getDeviceUniqueID(this));
			json.put("producttype", Util.getDeviceUniqueID(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger2.logDebug(Util.getLogName(this.getClass()), "generateShortCodeRequestJson:" + json.toString());
		return json;
	}
	
	/**
	 * Shows a non-cancelable dialog offering either the network settings screen or a cancellation
	 * that closes the activity.
	 */
	private void showNetworkError(){
		final TpAlertDialog alertDialog = TpAlertDialog.getInstance(this);
		alertDialog.setMessage("无法连接网络，请检查您的网络设置");
		alertDialog.setTitle("无网络");
		alertDialog.setLeftButton("设置网络", new OnClickListener() {
			@Override
			public void onClick(View v) {			
				alertDialog.dismiss();
				// Marks that onResume should recheck the connection once the user comes back from
				// settings.
				needsNetworkCheck = true;
				Intent intent = new Intent();
				// API 11 and above open the wireless settings action; older releases launch the
				// settings component by class name.
				if (Build.VERSION.SDK_INT > 10) {
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				} else {
					intent.setComponent(new ComponentName("com.android.settings","com.android.settings.WirelessSettings"));
					intent.setAction(Intent.ACTION_VIEW);
				}
				startActivity(intent);
			}
		});
		alertDialog.setRightButton("取消", new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(TotalPayManager.getListener() != null){
					TotalPayManager.getListener().onCancel();
					listenerNotified = true;
				}
				finish();
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.show();
		Logger2.logDebug(Util.getLogName(this.getClass()), "SHOW_CONNECT_DIALOG");
	}
	
	/*
	 * Fetches the random code for this order from the server (GET mobileProxy/randomCode).
	 */
	private void fetchRandomCode(){
		if(!Util.isConnectedOrConnecting(this)){
			showNetworkError();
		} else{
			// The Thread object is passed as a plain task to Util.executeTask, so only its run
			// body matters here.
			Util.executeTask(new Thread() {
				@Override
			    public void run() {
			    	HttpURLConnection connection = null;
			        try {
			        	URL url = new URL(BillingService.getBaseUrl(MobileProxyActivity.this) + "mobileProxy/randomCode");
			        	Logger2.logDebug(Util.getLogName(TotalPayManager.class), "URL:" + url.toString());
			            connection = (HttpURLConnection) url.openConnection();
				        connection.setRequestMethod("GET");
				        connection.setConnectTimeout(10000);
				        connection.setReadTimeout(10000);
				        connection.connect();
			        	// Response.
				        int responseCode = connection.getResponseCode();
				    	Logger2.logDebug(Util.getLogName(this.getClass()), "RESPONSE:" + responseCode);
			        	if(responseCode == 200){
			        		// The whole response body is stored as the code, and that write ends
			        		// the page 3 polling loop.
			        		randomCode = Util.consumeStream(connection.getInputStream());
				    	}else{
				    		// A non-200 reply shows a toast, reports onFail with an empty
				    		// PaymentDetail when a listener exists, and closes the activity.
				    		Message message = new Message();
				    		message.obj = "购买失败，服务器出现异常";
				    		message.what = HANDLE_SHOW_TOAST;
				    		mHandler.sendMessage(message);
				    		
				    		// Notify failure
							if(TotalPayManager.getListener() != null){				
								// For some reason it failed.
								PaymentDetail pd = new PaymentDetail(new JSONObject(), PaymentDetail.MODE_CHARGES);
								TotalPayManager.getListener().onFail("购买失败，服务器出现异常", pd);
								listenerNotified = true;
							}
							finish();
				    	}
			        }catch(Exception e){
		        		// A network exception only shows a toast; randomCode stays null, so page 3
		        		// later waits and then shows the network error dialog.
		        		Message message = new Message();
			    		message.obj = "购买失败，网络异常";
			    		message.what = HANDLE_SHOW_TOAST;
			    		mHandler.sendMessage(message);
			    		
		            	Logger2.logDebug(Util.getLogName(this.getClass()), "Network problem:" + e);
			        }finally{
			        	// Disconnect
			        	if(connection != null)
			        		connection.disconnect();
			        }
			    }
			});
		}
	}
	
	/**
	 * Draws the content as a 600 by 600 QR bitmap with blue set modules on a transparent
	 * background; an UnsupportedEncodingException is printed and null is returned.
	 */
	private Bitmap createQrBitmap(String content) throws WriterException{
		Bitmap bitmap = null;
		try {
			// Each UTF-8 byte becomes one ISO-8859-1 character, which ZXing's default byte
			// encoding writes back as the same byte, so the UTF-8 bytes of non-Latin text reach
			// the QR data unchanged.
			content = new String(content.getBytes("UTF-8"), "iso-8859-1");
			BitMatrix bitMatrix = new MultiFormatWriter().encode(content,
					BarcodeFormat.QR_CODE, 600, 600);
			
			int BLUE = 0xff0000ff;
			
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			// Unset pixels stay transparent
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (bitMatrix.get(x, y))
						pixels[y * w + x] = BLUE;
				}
			}
			
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Rechecks the network only after the user went to settings from the error dialog, clearing
	 * the flag so a later resume does not recheck again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (needsNetworkCheck) {
		    needsNetworkCheck = false;

		    if (Util.isConnectedOrConnecting(this)) {
				// Connection is now okay, perform request.
				dismissProgress();
				// Redrawing the current page repeats its network work, for example a fresh code
				// fetch on page 1 or the code wait on page 3.
				showStep(step);
			} else {
				// Still no network...show dialog again
				showNetworkError();
		    }
		}else{
			Logger2.logDebug(Util.getLogName(this.getClass()), "No need to check network.");
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case HANDLE_SHOW_PROGRESS:
			// One progress dialog is created lazily and reused; a message without text falls back
			// to a default wait message.
			if(progressDialog == null){
				progressDialog = new TpProgressDialog(this);
				progressDialog.setCancelable(false);
			}
			String proMsg = "请稍候";
			if (msg.obj != null){
				proMsg = (String) msg.obj;
			}
			progressDialog.setMessage(proMsg);
			progressDialog.show();
			break;
		case HANDLE_DISMISS_PROGRESS:
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			break;
		case HANDLE_SHOW_TOAST:
			if(msg.obj != null){
				Toast.makeText(this, (String)msg.obj, Toast.LENGTH_LONG).show();
			}
			break;
		case HANDLE_PERFORM_STEP_1:
			showStep(1);
			break;
		case HANDLE_PERFORM_STEP_2:
			showStep(2);
			break;
		case HANDLE_PERFORM_STEP_3:
			showStep(3);
			break;
		case HANDLE_PERFORM_STEP_4:
			showStep(4);
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

}
