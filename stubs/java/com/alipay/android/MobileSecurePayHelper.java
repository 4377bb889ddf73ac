package com.alipay.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import me.gall.totalpay.android.channel.AlipayPayment;

/**
 * Stand-in for Alipay's plugin check (outside code): looks for the Alipay secure-pay app and,
 * when it is missing, offers to install the plugin apk bundled in the assets.
 */
public class MobileSecurePayHelper {

	static final String SECURE_PAY_PACKAGE = "com.alipay.android.app";
	static final String PLUGIN_ASSET = "20121018133442msp.apk";

	private final Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	public boolean isMobile_spExist() {
		try {
			context.getPackageManager().getPackageInfo(SECURE_PAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Installed: onInstalled. Missing: asks to install the bundled plugin; yes starts the
	 * installer and calls onNotInstalled (the caller checks again when it resumes), no calls
	 * cancel.
	 */
	public void detectMobile_sp(final AlipayPayment.PluginCallback callback) {
		if (isMobile_spExist()) {
			callback.onInstalled();
			return;
		}
		int message = context.getResources().getIdentifier("confirm_install", "string", context.getPackageName());
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						install();
						callback.onNotInstalled();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.cancel();
					}
				}).show();
	}

	private void install() {
		try {
			File apk = new File(context.getCacheDir(), PLUGIN_ASSET);
			InputStream in = context.getAssets().open(PLUGIN_ASSET);
			OutputStream out = new FileOutputStream(apk);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			apk.setReadable(true, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
