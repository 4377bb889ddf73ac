/*
 * Shows one pipe tile whose integer type decides its picture, and plays a short flow animation
 * through it. getBitmap turns the type into a drawable named "a" plus a base id, rotates or
 * mirrors it as needed, and caches the result in the host GameActivityScene5's arrData map under
 * the type. rotate steps the type through its turn group and redraws from getBitmap. Flow builds
 * four frames the same way, cached under a direction-specific prefix plus the frame number. The
 * other fields are plain state read and written through the getters and setters.
 */
package cn.solrelin.game.plumber.pipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.solrelin.game.plumber.GameActivityScene5;

public class ItemImgView extends ImageView {
	private Bitmap bitmap;
	private int id;
	private int iType;
	private boolean bCheck = false;
	private int iFlow;
	private boolean bFlow = false;
	private int iBeforeid;
	public boolean bRot=true;
	/**
	 * The shared bitmap cache lives on this activity; only the single-argument constructor sets
	 * it, so rotate, getBitmap and Flow need a view built that way.
	 */
	private GameActivityScene5 gameActivity;
	
	public ItemImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	public ItemImgView(Context context) {
		super(context);
		// The context must be a GameActivityScene5, or this cast throws ClassCastException.
		gameActivity=(GameActivityScene5) context;
		
	}
	
	public Bitmap getNormalBitmap() {
		return bitmap;
	}

	public void setNormalBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public int getid() {
		return id;
	}

	public void setid(int id) {
			this.id = id;
	}

	public int getType() {
		return iType;
	}

	public void setType(int type) {
		this.iType = type;
	}

	public boolean getbCheck() {
		return bCheck;
	}

	public void setbCheck(boolean bCheck) {
		this.bCheck = bCheck;
	}

	public int getiFlow() {
		return iFlow;
	}

	public void setiFlow(int iFlow) {
		this.iFlow = iFlow;
	}

	public boolean getbFlow() {
		return bFlow;
	}

	public void setbFlow(boolean bFlow) {
		this.bFlow = bFlow;
	}

	public int getiBeforeid() {
		return iBeforeid;
	}

	public void setiBeforeid(int iBeforeid) {
		this.iBeforeid = iBeforeid;
	}

	/**
	 * Advances the type by a quarter turn within its group: 501 and 502 swap, and 503 to 506, 507
	 * to 510 and 512 to 515 each cycle through four values. 511, the 15xx types and any other
	 * value stay as they are, though the image is still reloaded.
	 */
	public void rotate() {
		switch (getType()) {
		case 501:
			iType = 502;
			break;
		case 502:
			iType = 501;
			break;
		case 503:
			iType = 504;
			break;
		case 504:
			iType = 505;
			break;
		case 505:
			iType = 506;
			break;
		case 506:
			iType = 503;
			break;
		case 507:
			iType = 508;
			break;
		case 508:
			iType = 509;
			break;
		case 509:
			iType = 510;
			break;
		case 510:
			iType = 507;
			break;
		case 512:
			iType = 513;
			break;
		case 513:
			iType = 514;
			break;
		case 514:
			iType = 515;
			break;
		case 515:
			iType = 512;
			break;
		default:
			break;
		}
		setImageBitmap(getBitmap());
	}

	// 流动动画
	public void Flow(int type, int i, int beforeid) {
		clearAnimation();
		AnimationDrawable animationDrawable = new AnimationDrawable();
		// Each call starts a fresh one-shot animation of four frames at 30 ms each, 120 ms in all,
		// which stops on its last frame.
		animationDrawable.setOneShot(true);

		int iFlipX = 1, iFlipY = 1;
		int iDegrees = 0;
		String skey = "";
		String sID = "";
		Bitmap b = null;
		// sID names the drawable frames and skey the cache prefix; the branch is chosen by where
		// beforeid sits relative to i (i plus or minus 1 or 8) and sets the rotation and mirror
		// applied to the frames.
		switch (type) {
		case 501:
			sID = "501_1";
			if (i + 8 == beforeid) {
				skey = "501_2";
				iDegrees = 180;
			}
			break;
		case 502:
			sID = "501_1";
			if (i + 1 == beforeid) {
				skey = "502_1";
				iDegrees = 90;
			} else if (i == 32 || i == 33) {
				skey = "502_2";
				iDegrees = 270;
			} else {
				skey = "502_2";
				iDegrees = 270;
			}
			break;
		case 503:
			sID = "503_1";
			skey = "503_1";
			if (i + 8 == beforeid) {
				skey = "503_2";
				iDegrees = 270;
				iFlipX = -1;
			}
			break;
		// For example, type 504 with beforeid equal to i - 8 loads a503_11 to a503_14, rotates
		// each by 90 degrees and caches them as 504_11 to 504_14; any other beforeid gives the
		// 504_2 frames turned 180 degrees and mirrored horizontally.
		case 504:
			sID = "503_1";
			if (i - 8 == beforeid) {
				skey = "504_1";
				iDegrees = 90;
			} else {
				skey = "504_2";
				iDegrees = 180;
				iFlipX = -1;
			}
			break;
		case 505:
			sID = "503_1";
			if (i + 1 == beforeid) {
				skey = "505_1";
				iDegrees = 180;
			} else {
				skey = "505_2";
				iDegrees = 270;
				iFlipY = -1;
			}
			break;
		case 506:
			sID = "503_1";
			if ((i + 8 == beforeid) && i != 7) {
				skey = "506_1";
				iDegrees = 270;
			} else if (i == 7) {
				skey = "506_1";
				iDegrees = 270;
			} else {
				skey = "506_2";
				iDegrees = 180;
				iFlipY = -1;
			}
			break;
		case 507:
			if (i - 8 == beforeid) {
				skey = "507_1";
				sID = "507_2";
			} else if (i - 1 == beforeid) {
				skey = "507_2";
				sID = "507_1";
			} else {
				skey = "507_3";
				sID = "507_2";
				iFlipY = -1;
			}
			break;
		case 508:
			if (i - 8 == beforeid) {
				skey = "508_1";
				sID = "507_1";
				iDegrees = 90;
			} else if (i - 1 == beforeid) {
				skey = "508_2";
				sID = "507_2";
				iDegrees = 90;
				iFlipX = -1;
			} else {
				skey = "508_3";
				sID = "507_2";
				iDegrees = 90;
			}
			break;
		case 509:
			if (i - 8 == beforeid) {
				skey = "509_1";
				sID = "507_2";
				iDegrees = 180;
				iFlipY = -1;
			} else if (i + 1 == beforeid) {
				skey = "509_2";
				sID = "507_1";
				iDegrees = 180;
			} else {
				skey = "509_3";
				sID = "507_2";
				iDegrees = 180;
			}
			break;
		case 510:
			if ((i + 8 == beforeid) && i != 7) {
				skey = "510_1";
				sID = "507_1";
				iDegrees = 270;
			} else if ((i - 1 == beforeid) && i != 7) {
				skey = "510_2";
				sID = "507_2";
				iDegrees = 270;
			} else if (i == 7) {
				if (i + 8 == beforeid) {
					skey = "510_4";
					sID = "507_1";
					iDegrees = 270;
				} else if (i - 1 == beforeid) {
					skey = "510_2";
					sID = "507_2";
					iDegrees = 270;
				}
			} else {
				skey = "510_3";
				sID = "507_2";
				iDegrees = 270;
				iFlipX = -1;
			}

			break;
		case 511:
			sID = "511_1";
			skey = "511_1";
			if (i + 8 == beforeid) {
				skey = "511_2";
				iDegrees = 180;
			} else if (i - 1 == beforeid) {
				skey = "511_3";
				iDegrees = 270;
			} else if (i + 1 == beforeid) {
				skey = "511_4";
				iDegrees = 90;
			}
			break;
		case 512:
			skey = "512_1";
			sID = "512_1";
			break;
		case 513:
			skey = "513_1";
			sID = "512_1";
			iDegrees = 90;
			break;
		case 514:
			skey = "514_1";
			sID = "512_1";
			iDegrees = 180;
			break;
		case 515:
			skey = "515_1";
			sID = "512_1";
			iDegrees = 270;
			break;

		default:
			break;
		}

		// A cached frame is reused as already transformed, and only a cache miss loads and
		// transforms it, so the key must encode the transform as well as the image.
		for (int j = 1; j < 5; j++) {
			String key = skey + j;
			if (gameActivity.arrData.containsKey(key)) {
				b = gameActivity.arrData.get(key);
			} else {
				int id = getResources().getIdentifier(
						"a" + sID + j,
						"drawable",
						getContext().getApplicationContext()
								.getPackageName());
				b = BitmapFactory.decodeResource(getResources(), id);

				if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
					b = newBitmap(b, iDegrees, iFlipX, iFlipY);
				}
				gameActivity.arrData.put(key, b);
			}
			animationDrawable.addFrame(
					new BitmapDrawable(getResources(), b), 30);
		}
		setImageDrawable(animationDrawable);
		animationDrawable.start();
	}

	// 普通图片
	public Bitmap getBitmap() {

		// Builds the resting image for the current type from a base drawable plus a rotation in
		// quarter turns; for example, type 505 is a503 turned 180 degrees and is cached under
		// "505". Types 1501 to 1515 use the g-suffixed drawables with the same rotations as their
		// 5xx counterparts.
		String sID = "";
		int iFlipX = 1, iFlipY = 1;
		int iDegrees = 0;
		switch (getType()) {

		case 501:
			sID = "501";
			break;
		case 502:
			sID = "501";
			iDegrees = 90;
			break;
		case 503:
			sID = "503";
			break;
		case 504:
			sID = "503";
			iDegrees = 90;
			break;
		case 505:
			sID = "503";
			iDegrees = 180;
			break;
		case 506:
			sID = "503";
			iDegrees = 270;
			break;
		case 507:
			sID = "507";
			break;
		case 508:
			sID = "507";
			iDegrees = 90;
			break;
		case 509:
			sID = "507";
			iDegrees = 180;
			break;
		case 510:
			sID = "507";
			iDegrees = 270;
			break;
		case 511:
			sID = "511";
			break;
		case 512:
			sID = "512";
			break;
		case 513:
			sID = "512";
			iDegrees = 90;
			break;
		case 514:
			sID = "512";
			iDegrees = 180;
			break;
		case 515:
			sID = "512";
			iDegrees = 270;
			break;
		case 1501:
			sID = "501g";
			break;
		case 1502:
			sID = "501g";
			iDegrees = 90;
			break;
		case 1503:
			sID = "503g";
			break;
		case 1504:
			sID = "503g";
			iDegrees = 90;
			break;
		case 1505:
			sID = "503g";
			iDegrees = 180;
			break;
		case 1506:
			sID = "503g";
			iDegrees = 270;
			break;
		case 1507:
			sID = "507g";
			break;
		case 1508:
			sID = "507g";
			iDegrees = 90;
			break;
		case 1509:
			sID = "507g";
			iDegrees = 180;
			break;
		case 1510:
			sID = "507g";
			iDegrees = 270;
			break;
		case 1511:
			sID = "511g";
			break;
		case 1512:
			sID = "512g";
			break;
		case 1513:
			sID = "512g";
			iDegrees = 90;
			break;
		case 1514:
			sID = "512g";
			iDegrees = 180;
			break;
		case 1515:
			sID = "512g";
			iDegrees = 270;
			break;

		default:
			break;
		}
		Bitmap bitmap;
		// A cached bitmap for this type is returned as stored, so the mapping above only takes
		// effect on the first request for each type.
		if (gameActivity.arrData.containsKey(iType + ""))
			bitmap = gameActivity.arrData.get(iType + "");
		else {
			sID = "a" + sID;
			int id = getResources().getIdentifier(
					sID,
					"drawable",
					getContext().getApplicationContext()
							.getPackageName());
			bitmap = BitmapFactory.decodeResource(getResources(), id);
			if (iFlipX != 1 || iFlipY != 1 || iDegrees != 0) {
				bitmap = newBitmap(bitmap, iDegrees, iFlipX, iFlipY);

			}
			// Flow's frame keys contain an underscore, so they never collide with these plain
			// type-number keys in the shared map.
			gameActivity.arrData.put(iType + "", bitmap);
		}
		return bitmap;
	}

	// 图像处理
	private Bitmap newBitmap(Bitmap b, int iDegrees, int iFlipX, int iFlipY) {
		// A null bitmap is returned unchanged.
		if (b != null) {

			// The rotation about the centre comes first and the flip scaling second, so any mirror
			// is applied to the already rotated image.
			Matrix m = new Matrix();
			m.postRotate(iDegrees, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
			m.postScale(iFlipX, iFlipY, b.getWidth() / 2.0f, b.getHeight() / 2.0f);
			// createBitmap sizes the result to the transformed bounds, so 90 and 270 degree turns
			// swap width and height; the true flag filters the scaled pixels.
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m,
					true);
		}
		return b;
	}
}
