/*
 * Shows a web page in a full-window WebView, taking the address and window title from the intent
 * extras "url" and "title". Load progress is reported to the window's progress bar, load errors
 * pop a short toast, and the back key walks the page history before leaving the activity.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class WebViewActivity extends Activity
{
	WebView webView;
	ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		webView = new WebView(this);

		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setInitialScale(1);

		setContentView(webView);

		setTitle(getIntent().getStringExtra("title"));

		webView.getSettings().setJavaScriptEnabled(true);

		// Activities and WebViews measure progress with different scales.
		webView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView reports 0 to 100 while the activity's progress bar expects 0 to 10000,
				// so 45 becomes 4500.
				activity.setProgress(progress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{

				Toast.makeText(activity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	// Detect when the back button is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// With no earlier page, the key falls through to the default handling, which finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) 
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
