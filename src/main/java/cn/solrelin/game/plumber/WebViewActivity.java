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

/**
 * Loads the page given by the "url" intent extra and titles the window with the "title" extra.
 */
public class WebViewActivity extends Activity
{
	WebView myView;
	ProgressBar pb;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		// Must come before setContentView, or the platform rejects the feature request.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		myView = new WebView(this);

		WebSettings settings = myView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Together with the wide viewport, a scale of 1 percent starts the page zoomed out as far
		// as the WebView allows.
		myView.setInitialScale(1);

		setContentView(myView);

		setTitle(getIntent().getStringExtra("title"));

		myView.getSettings().setJavaScriptEnabled(true);

		// Activities and WebViews measure progress with different scales.
		myView.setWebChromeClient(new WebChromeClient()
		{
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView reports 0..100 while the window progress bar runs 0..10000, so 50
				// becomes 5000.
				activity.setProgress(progress * 100);
			}
		});

		myView.setWebViewClient(new WebViewClient()
		{
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{

				Toast.makeText(activity, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
		});
		myView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	// Detect when the back button is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back steps through the page history first; with no history left, the default handling
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && myView.canGoBack()) 
		{
			myView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
