/*
 * Two handlers pass work back and forth: this one on the main looper, and a decode handler on its
 * own HandlerThread. The constructor starts the preview and asks the camera for one frame
 * addressed to the decode handler. Each decode answers this handler with success or failure, and a
 * failure asks for exactly one more frame, so at most one frame is in flight. The running flag
 * ends the loop after the first result or after quitSynchronously. CameraManager.init must have
 * run before construction, or CameraManager.get() returns null.
 */
package me.gall.totalpay.android.plugin.zxing.decoding;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

import me.gall.totalpay.android.plugin.CaptureActivity;
import me.gall.totalpay.android.plugin.zxing.camera.CameraManager;

/**
 * Runs the scan for CaptureActivity: starts the preview, decodes preview frames on a thread of its
 * own (the framing rectangle only) and hands the first code found to
 * CaptureActivity.handleDecode; a frame with no code asks for the next one.
 */
public final class CaptureActivityHandler extends Handler {

	static final int DECODE = 1;
	static final int DECODE_SUCCEEDED = 2;
	static final int DECODE_FAILED = 3;

	private final CaptureActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	private boolean running = true;

	public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		// Bound to the main looper so that handleMessage, and with it handleDecode, runs on the UI
		// thread whichever thread builds this handler.
		super(Looper.getMainLooper());
		this.activity = activity;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty format list leaves POSSIBLE_FORMATS unset, so the reader keeps its
		// default set of formats.
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Decoding runs here, off the UI thread; the message is the one built by
		// CameraManager.requestPreviewFrame, with arg1 width, arg2 height and obj the frame bytes.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
		// The preview has to be running first, because requestPreviewFrame does nothing while it
		// is stopped.
		CameraManager.get().startPreview();
		requestFrame();
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive after a success or after quitSynchronously are dropped, so
		// handleDecode is called at most once.
		if (!running) {
			return;
		}
		if (msg.what == DECODE_SUCCEEDED) {
			running = false;
			activity.handleDecode((Result) msg.obj, null);
		} else if (msg.what == DECODE_FAILED) {
			requestFrame();
		}
	}

	/**
	 * Each frame request also redraws the viewfinder overlay.
	 */
	private void requestFrame() {
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	private void decode(byte[] data, int width, int height) {
		// The crop is the framing rectangle scaled into frame coordinates: on an 800x480 screen
		// the square has side 288 at (256,96), and for a 640x480 preview it becomes left 204, top
		// 96, right 435, bottom 384.
		Rect rect = CameraManager.get().getFramingRectInPreview(width, height);
		try {
			// If the crop does not fit inside the frame, this constructor throws
			// IllegalArgumentException, which is then treated as a failed frame.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, rect.left,
					rect.top, rect.width(), rect.height(), false);
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
		} catch (ReaderException e) {
			sendEmptyMessage(DECODE_FAILED);
		} catch (IllegalArgumentException e) {
			sendEmptyMessage(DECODE_FAILED);
		} finally {
			// Runs after both success and failure, so no reader state carries over into the next
			// frame.
			reader.reset();
		}
	}

	/** Stops the preview and the decoding thread and drops what it still had to say. */
	public void quitSynchronously() {
		// Cleared first, so that a result already queued is ignored even before the removals
		// below.
		running = false;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most half a second for a frame in progress. A decode still running after
			// that may post one more message, and the running flag drops it.
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
