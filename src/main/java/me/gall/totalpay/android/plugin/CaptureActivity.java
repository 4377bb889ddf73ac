/*
 * Barcode scanning screen that shows the camera preview and writes each decoded result into a text
 * view. onResume opens the camera through CameraManager once the preview surface exists, and
 * initCamera then starts a CaptureActivityHandler. Results reach handleDecode, which shows them as
 * "FORMAT:text". The hasSurface flag links the surface callbacks with onResume: if the surface
 * already exists the camera opens at once, otherwise surfaceCreated opens it. onPause stops the
 * handler and closes the camera driver. onDestroy shuts down the inactivity timer and releases the
 * beep player.
 */
package me.gall.totalpay.android.plugin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import me.gall.totalpay.android.Util;
import me.gall.totalpay.android.plugin.zxing.camera.CameraManager;
import me.gall.totalpay.android.plugin.zxing.decoding.CaptureActivityHandler;
import me.gall.totalpay.android.plugin.zxing.decoding.InactivityTimer;
import me.gall.totalpay.android.plugin.zxing.view.ViewfinderView;

/**
 * This activity opens the camera for barcode scanning. It draws a viewfinder
 * to help the user place the barcode correctly and shows the decoded result
 * as text.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Created in initCamera only while null and set back to null in onPause, so each resume builds
	 * a fresh handler.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reads it to choose between
	 * opening the camera now or waiting for the callback.
	 */
	private boolean hasSurface;
	/**
	 * decodeFormats and characterSet are only ever null here, so the handler always receives null
	 * for both.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer beepPlayer;
	private boolean playBeep;
	private TextView statusView;
	private boolean vibrate;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Without this layout the activity has no views: it closes before it resumes.
			setContentView(Util.inflateView(this,"tp_mobileproxy_zxing_capture"));
		}catch(Exception e){
			e.printStackTrace();
			// finish does not leave onCreate, so the lookups below still run after a failed layout
			// inflation.
			finish();
		}
		// CameraManager.init must run before the CameraManager.get calls in initCamera and
		// onPause.
		CameraManager.init(this);
		viewfinderView = (ViewfinderView) findViewById(Util.getViewIdentifier(this,"viewfinder_view"));
		statusView = (TextView) findViewById(Util.getViewIdentifier(this,"txtResult"));
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(Util.getViewIdentifier(CaptureActivity.this,"preview_view"))).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;

		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Any ringer mode other than normal, such as silent or vibrate, turns the beep off for
		// this resume.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		// The player is built only while beepPlayer is null, so repeated resumes reuse it until
		// onDestroy releases it.
		initBeepSound();
		vibrate = true;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped and dropped before the camera driver closes, so the next
		// initCamera builds a new one.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (beepPlayer != null) {
			beepPlayer.release();
		}
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// If opening fails with an IOException or RuntimeException, the method returns without
			// a handler and no decoding starts.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			return;
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera a second time.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera is not closed here; onPause closes the driver.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	public void handleDecode(Result result, Bitmap barcode) {
		inactivityTimer.onActivity();
		// A QR_CODE result with text "abc" is shown as "QR_CODE:abc".
		String resultString = result.getBarcodeFormat().toString() + ":" + result.getText();
		statusView.setText(resultString);
	}

	private void initBeepSound() {
		if (playBeep && beepPlayer == null) {
			// Play the beep on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			beepPlayer = new MediaPlayer();
			beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			beepPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file;
			try {
				file = this.getResources().openRawResourceFd(Util.getIdentifier(this,"tp_beep","raw"));
				try {
					beepPlayer.setDataSource(file.getFileDescriptor(),
							file.getStartOffset(), file.getLength());
					// The descriptor is closed once the player holds its data source; on an
					// IOException the catch closes it instead.
					file.close();
					beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
					beepPlayer.prepare();
				} catch (IOException e) {
					// On failure the player is released and nulled, so the beep is skipped and a
					// later initBeepSound can build a new player.
					beepPlayer.release();
					beepPlayer = null;
					try {
						file.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The vibration length is 200 milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;

	private void playBeepSoundAndVibrate() {
		if (playBeep && beepPlayer != null) {
			beepPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Seeking back to 0 lets the next start replay the beep from the beginning.
			mediaPlayer.seekTo(0);
		}
	};

	/**
	 * Volume is on a 0.0 to 1.0 scale and is applied to both the left and right channels.
	 */
	private static final float BEEP_VOLUME = 0.10f;
}
