package cn.solrelin.game.plumber.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap loading for the pipe views.
 */
public class BitmapTool {

	/**
	 * Decodes a drawable resource into a bitmap of its own that keeps its alpha, so the caller may
	 * rotate, cache and recycle it.
	 */
	public static Bitmap createImageThumbnail(Resources res, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
