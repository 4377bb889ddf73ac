/*
 * Shows an update prompt configured entirely by Intent extras: either a titled panel with HTML
 * content and confirm/cancel buttons (drawn as the activity window or inside an AlertDialog), or a
 * bare full-screen WebView that loads a URL. Confirm either opens the URL in a viewer or downloads
 * an APK on an AsyncTask into the app's files directory, then hands that file to the package
 * installer. The background task reports progress by posting messages to the Handler, whose
 * callback rewrites the confirm button label on the main thread. Intro, confirm, cancel and
 * download success are each sent to the logger with the version code and package name. When the
 * force flag is set, the back key is ignored and LoggerManager.forceFinish() runs on destroy.
 */
package me.gall.tinybee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class TinybeeUpdateActivity extends Activity implements Handler.Callback {
	public static final String LOG = "TinybeeUpdate";
	
	/**
	 * Same name for writing and reading: openFileOutput in the download and getFilePath for the
	 * installer both resolve it under getFilesDir().
	 */
	private static final String fileName = "tb_update.apk";
	
	private Logger logger;
	/**
	 * Layout mode taken from the "View" extra; VIEW_NORMAL and VIEW_DIALOG build the panel, and
	 * any other value gives the bare WebView.
	 */
	private int viewType;
	
	private String url;
	private int urlType;
	
	/**
	 * Read from the "Force" extra, which defaults to true when the extra is absent.
	 */
	private boolean force;
	
	/**
	 * Sent with every logger event; filled in onCreate with VERSIONSCODE (left out if the package
	 * lookup fails) and PACKAGENAME.
	 */
	private Map<String, String> params;
	
	public static final int MSG_ID_REFRESH_BUTTON_TEXT = 1;
	/**
	 * Created in onCreate on the main thread, so messages posted to it by the download thread are
	 * handled by handleMessage on that thread.
	 */
	public       Handler 	   handler;
	/**
	 * Last orientation seen, so onConfigurationChanged only resizes when it really changes.
	 */
	private int orientation ; 
	
	private Button confirm;
	
	WebView content;
	

	@Override
	public void onBackPressed() 
	{
		// With force set, back does nothing and the user must pick a button.
		if(!force)
		{
			finish();
		}
	}	
	/**
	 * Scales by the screen density and truncates; at density 1.5, 33 dip gives 49.5 and so 49 px.
	 */
	public static int dip2px(Context context, int dipValue) 
	{
	        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
	/**
	 * Only set in the bare web-view mode; onResume reloads it when the network is up.
	 */
	private WebView wv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		logger = LoggerManager.getLogger(this, 
										 intent.getStringExtra("AppId"), 
										 intent.getStringExtra("ChannelId"),
										 intent.getStringExtra("ChannelName"), 
										 intent.getBooleanExtra("SandboxMode", false));
		viewType = intent.getIntExtra("View",TinybeeLogger.VIEW_NORMAL);
		force   = intent.getBooleanExtra("Force",true);
		Log.d(LOG, "Force:" + force);
		handler   = new Handler(this);
		// Must come before any content view is set, since a window feature can't be requested
		// after that.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
		url = intent.getStringExtra("URL");
		params = new HashMap<String, String>();
				
		try {
			params.put("VERSIONSCODE",String.valueOf(getPackageManager().getPackageInfo(getPackageName(),0).versionCode));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		params.put("PACKAGENAME", getPackageName());
		// Created for both panel modes but only shown in VIEW_DIALOG; cancel dismisses it in
		// either case.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		if(viewType == TinybeeLogger.VIEW_NORMAL || viewType == TinybeeLogger.VIEW_DIALOG)
		{
			// URL_Type is only read in the panel modes; the bare WebView always loads the URL
			// directly.
			urlType = intent.getIntExtra("URL_Type", TinybeeLogger.URL_TYPE_WEB_PAGE);
			try 
			{				
				View upMain = inflateView(this, "tb_update_main_normal");
				TextView title = (TextView) findViewByName(this, upMain, "title");
                title.setText(intent.getStringExtra("Title"));
				
				content = (WebView)findViewByName(this, upMain, "webcontainer");
				
				if(viewType == TinybeeLogger.VIEW_DIALOG)
				{
					// The dialog is shown before setContentView because its window content is
					// installed on show and would otherwise replace the custom view.
					dialog.show();
					dialog.setCancelable(false);
					dialog.getWindow().setContentView(upMain);
		            int minHeight = 200;
					
	    	        boolean isPortrait = true;
		            if(getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels)
		            {
		            	isPortrait = true;
		            }
		            else
		            {
		            	isPortrait = false;
		            }
		            
		            // The WebView height is 200 dp when the screen is taller than wide and 100 dp
		            // otherwise; at density 2.0 landscape gives 200 px.
		            minHeight = (isPortrait ? 200 : 100);
 
					ViewGroup.LayoutParams lp = 
							new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(minHeight * getResources().getDisplayMetrics().density));
					
					content.setLayoutParams(lp);

				}
				else
				{
					getWindow().setContentView(upMain);
					getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				}
	
				content.getSettings().setDefaultTextEncodingName("UTF-8");
				content.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				
				// A null base URL loads the Content extra as inline HTML rather than fetching a
				// page.
				content.loadDataWithBaseURL(null, intent.getStringExtra("Content"),
						"text/html", "UTF-8", null);
				
				confirm = (Button) findViewByName(this, upMain, "confirm");
				
				confirm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) 
					{
						logger.send("_TB_UPDATE_CONFIRM",params);
						if(urlType == TinybeeLogger.URL_TYPE_WEB_PAGE)
						{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						else if(urlType == TinybeeLogger.URL_TYPE_APK_DOWNLOAD)
						{							
							// The label doubles as state: handleMessage sets it to the install
							// text once the download finishes, so a second tap installs instead of
							// downloading again.
							if(((Button)v).getText().equals("安装"))
							{
								installApk();
							}
							else
							{
								((Button)v).setText("开始下载");
								v.postInvalidate();
								try {
									new DownloadAndInstallTask().execute(new URL(url));
								} catch (MalformedURLException e) {
									e.printStackTrace();
								}
								// Stays disabled during the download; handleMessage re-enables it
								// only when the install label arrives.
								v.setEnabled(false);
							}
						}
					}
				});
				
				Button cancel = (Button) findViewByName(this, upMain, "cancel");
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						logger.send("_TB_UPDATE_CANCEL",params);					
						dialog.dismiss();
						finish();
					}
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		else
		{
			wv = new WebView(this);
			wv.setVerticalScrollBarEnabled(false);
			wv.loadUrl(url);
			setContentView(wv);
		}
		
		orientation = getResources().getConfiguration().orientation;
		logger.send("_TB_UPDATE_INTRO", params);
	}
	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
		if(force)
		{
			LoggerManager.forceFinish();
		}
	}
	
    @Override
    public void onResume()
    {
            super.onResume();
            // With no connection, a non-cancelable dialog offers Wi-Fi settings or leaving the
            // activity; it is shown again on each resume until connected.
            if(!TinybeeLogger.Config.isConnect(this))   
            {   
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("哎哟，您的网络不给力啊，赶快检查检查");  			
                    builder.setPositiveButton("设置网络",  new DialogInterface.OnClickListener()
                    {
                            public void onClick(DialogInterface dialog, int which) 
                            {
                                    dialog.dismiss();
                                   startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                            }
                    });
                    builder.setNegativeButton("退出",  new DialogInterface.OnClickListener()
                    {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							TinybeeUpdateActivity.this.finish();
						}
                    });
                    builder.setCancelable(false);
                    builder.show();  
            }
            if(TinybeeLogger.Config.isConnect(this))
            {
            	if(wv != null)
            		wv.reload();
            }
    }
    
	private String getFilePath()
	{
		// Matches the location openFileOutput writes to, so installApk opens exactly the
		// downloaded file.
		return this.getFilesDir().getAbsolutePath() + File.separator + fileName;
	}	
	
	/**
	 * The activity finishes right after starting the installer, so the prompt does not stay behind
	 * it.
	 */
	private void installApk()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(getFilePath())),
				"application/vnd.android.package-archive");
		startActivity(intent);
		this.finish();
	}
	
    /**
     * Resources.getIdentifier returns 0 when the name is unknown, which is turned into a checked
     * exception naming the missing res folder.
     */
    private static final int getIdentifier(Context context, String name, String type) throws FileNotFoundException
    {
        int id = context.getResources().getIdentifier(name, type,
    			context.getPackageName());
        if (id == 0)
        {
        	throw new FileNotFoundException(name + " is not found in res/" + type + "/.");
        }
        return id;
    }
    
    private static final int getLayoutIdentifier(Context context, String name) throws FileNotFoundException
    {
    	return getIdentifier(context, name, "layout");
    }
    
    private static final int getDrawableIdentifier(Context context, String name) throws FileNotFoundException
    {
    	return getIdentifier(context, name, "drawable");
    }
    
    /**
     * Rethrows as an unchecked exception so findViewByName callers need no throws clause.
     */
    private static final int getViewIdentifier(Context context, String name) throws NullPointerException
    {
    	int id = 0;
    	
    	try
    	{
        	id = getIdentifier(context, name, "id");
    	}
        catch (FileNotFoundException  e)
        {
        	throw new NullPointerException (name + " is not found.");
        }
        return id;
    }    
    
	public static final View findViewByName(Context context, View parent,
			String name) 
	{
		return parent.findViewById(getViewIdentifier(context, name));
	}
    
    
    private static final View inflateView(Context context, String name) throws FileNotFoundException {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root inflates the layout without attaching it; callers place it with
		// setContentView.
		return inflater.inflate(getLayoutIdentifier(context, name), null);
	}    
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == MSG_ID_REFRESH_BUTTON_TEXT)
		{
			String txt = (String)msg.obj;
			confirm.setText(txt);
			// Only the install label re-enables the button; progress labels leave it disabled.
			if(txt.equals("安装"))
			{
				confirm.setEnabled(true);
			}
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// In dialog mode the WebView height is recomputed with the same 200/100 dp rule as
		// onCreate.
		if(newConfig.orientation != orientation)
		{
			orientation = newConfig.orientation;
			
            int minHeight = 200;
			if(viewType == TinybeeLogger.VIEW_DIALOG)
			{
				
                
                boolean isPortrait = true;
	            if(getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels)
	            {
	            	isPortrait = true;
	            }
	            else
	            {
	            	isPortrait = false;
	            }
	            
	            minHeight = (isPortrait ? 200 : 100);

				ViewGroup.LayoutParams lp = 
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(minHeight * getResources().getDisplayMetrics().density));
				content.setLayoutParams(lp);
			}
			
			
		}
		super.onConfigurationChanged(newConfig);
	}
	
    final class DownloadAndInstallTask extends AsyncTask<URL, Integer, Long>
    {
		@Override
		protected Long doInBackground(URL... urls) 
		{
			HttpURLConnection c = null;
			try {
				File tmpFile = new File(getFilePath());
				if(tmpFile.exists())
				{
					tmpFile.delete();
				}
	            // Any earlier file is deleted first so a failed previous download is never
	            // installed.
	            c = (HttpURLConnection)urls[0].openConnection();
	            c.setRequestMethod("GET");
	            c.setDoInput(true);
	            c.connect();            
	            InputStream in = c.getInputStream();
	            // Falls back to 10 MiB (10,485,760 bytes) when Content-Length is missing or not a
	            // number, so the percentage has a nonzero divisor.
	            int totalSize = 1024*10*1024;
	            try
	            {
	            	totalSize = Integer.parseInt(c.getHeaderField("Content-Length"));
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }
	           
	            downloadFile(totalSize, in);
	            
	            logger.send("_TB_UPDATE_SUCCESS",params);				            
	            in.close();
	           
				// The install label is posted before onPostExecute runs installApk, so the button
				// is usable again if the user returns.
				Message msg = handler.obtainMessage(MSG_ID_REFRESH_BUTTON_TEXT);
				msg.obj = "安装";
				handler.sendMessage(msg);				
			}
			catch(IOException e)
			{
				Log.e(LOG, "Fail to download the file." + e);
				// The -1 result tells onPostExecute to offer a retry; 100 means the file is
				// complete.
				return -1L;
			}
			finally
			{
				if(c != null)
				{
					c.disconnect();
				}
			}
			return 100L;
		}
		
		private void downloadFile(int totalSize, InputStream in) throws IOException
		{
			int bufferSz = 10240;
			Log.d(LOG,"Download file totalSize:" + totalSize);
            // Truncates any existing file with this name in the app's files directory.
            FileOutputStream fout = openFileOutput(fileName, MODE_WORLD_READABLE);
            try
            {
	            byte[] buffer = new byte[bufferSz];
	            int len = -1;
	            int hasRead = 0;
	            while((len=in.read(buffer)) != -1)
	            {
	            	fout.write(buffer, 0, len);
	            	hasRead += len;
           
	           		if(confirm != null)
	           		{
					   	NumberFormat nf = NumberFormat.getPercentInstance();                             
					   	nf.setMaximumIntegerDigits(3);
					   	nf.setMinimumIntegerDigits(1);              
					   	// Clamping keeps the label at most 100% when the server sends more bytes
					   	// than announced or the fallback size is too small.
					   	if(hasRead > totalSize)
					   		hasRead = totalSize;
					   	// For example 5,242,880 bytes read of a 10,485,760-byte total gives 0.5,
					   	// formatted as "50%".
					   	String percent = nf.format((float)hasRead / totalSize);   
					   	// One message per buffer read, so the label updates roughly every 10 KB.
					   	Message msg = handler.obtainMessage(MSG_ID_REFRESH_BUTTON_TEXT);
					   	msg.obj = "下载中(" + percent + ")";
					   	handler.sendMessage(msg);
	            	}
	            }
	            fout.flush();
            }
            finally
            {
            	fout.close();
            }
		}
		
		@Override
		protected void onPostExecute(Long result)
		{
			// The Long result is unboxed before comparing, so the value, not the object identity,
			// decides the branch.
			if(result == 100L)
			{
				installApk();
			}
			else if(result == -1L && !isFinishing())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(TinybeeUpdateActivity.this);
				builder.setMessage("呃，下载出了点小问题，您可以立刻重试或者退出");  			
				builder.setPositiveButton("重试",  new DialogInterface.OnClickListener()
				{
						public void onClick(DialogInterface dialog, int which) 
						{
								dialog.dismiss();
								try 
								{
									// A fresh task is needed for a retry because an AsyncTask
									// instance can be executed only once.
									new DownloadAndInstallTask().execute(new URL(url));
								}
								catch (MalformedURLException e) 
								{
									e.printStackTrace();
								}								
						}
				});
				builder.setNegativeButton("退出",  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						TinybeeUpdateActivity.this.finish();
					}
				});
				builder.setCancelable(false);
				builder.show(); 
			}
			else
			{
				Log.d(LOG, "On Post Execute result..." + result);
			}
        }
	}	      
}
