/*
 * Checks for a newer app build on each Check call. A background thread fetches a small JSON reply
 * and compares its version with the installed versionCode. When the server's version is higher, it
 * moves to the UI thread to show an update dialog whose confirm button opens the download address
 * with ACTION_VIEW.
 */
package cn.solrelin.checkversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the game's version server for the newest version; when its code is higher than the
 * installed versionCode, offers the download. The server answers JSON
 * {"version": code, "url": download address}. Any failure shows nothing.
 */
public class CheckVersion {
	private static final String VERSION_URL = "http://update.plumber.example/checkversion/plumber";
	private Activity mActivity;

	public CheckVersion(Activity activity) {
		mActivity = activity;
	}

	public void Check() {
		new Thread() {
			@Override
			public void run() {
				try {
					int current = mActivity.getPackageManager().getPackageInfo(
							mActivity.getPackageName(), 0).versionCode;
					HttpURLConnection conn = (HttpURLConnection) new URL(VERSION_URL).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Any answer other than 200 ends the check with nothing shown.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					// read blocks until at least one byte is available, so it returns a positive
					// count until -1 marks the end of the stream.
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					JSONObject json = new JSONObject(out.toString("UTF-8"));
					// The url is read before the version test, so a reply without it throws here
					// even when no update is due; the exception is only printed.
					final String url = json.getString("url");
					if (json.getInt("version") > current) {
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								showDialog(url);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void showDialog(final String url) {
		// The dialog is posted from a background thread, so the activity may have started
		// finishing in the meantime; in that case nothing is shown.
		if (mActivity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mActivity).setTitle("版本更新").setMessage("发现新版本，是否更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}).setNegativeButton("取消", null).show();
	}
}
