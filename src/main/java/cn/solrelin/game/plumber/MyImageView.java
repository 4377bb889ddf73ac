/*
 * Shows one tile of the board, choosing its picture from a tile code and the current scene. The
 * resting picture is a single drawable turned by a quarter-turn multiple. flow swaps it for a
 * four-frame one-shot animation whose bitmaps are cached in the hosting GameActivity's map,
 * decoded and transformed only on a miss. One helper rotates and mirrors bitmaps for both paths.
 */
package cn.solrelin.game.plumber;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public class MyImageView extends ImageView {


	/**
	 * Tile code: the tens digit picks the base drawable and the units digit 1 to 4 a turn of 0,
	 * 90, 180 or 270 degrees, e.g. 23 is shape "21" turned 180 in getBitmap.
	 */
	private int iStat;
	/**
	 * Set only by the two-argument constructor; flow casts it to GameActivity to reach the cache,
	 * so flow needs that constructor.
	 */
	private Context mContext;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, int status) {
		this(context);
		mContext = context; 
		iStat = status;
		// Minimum size is 50 scaled by the density factor, e.g. 100 pixels at a factor of 2.
		setMinimumWidth((int) (50 * SceneActivity.fDensity));
		setMinimumHeight((int) (50 * SceneActivity.fDensity));
		this.setImageBitmap(getBitmap());
	}

	/**
	 * orientation is matched against 1, -1, 8 and -8 and, with iStat, picks frame set, turn and
	 * mirror; e.g. iStat 22 with orientation 1 turns "21" by 90, any other value turns 180 and
	 * mirrors horizontally.
	 */
	public void flow(int orientation) {
		this.clearAnimation();
		AnimationDrawable anim = new AnimationDrawable();
		anim.setOneShot(true);
		
		int iDegrees=0;
		int iFlipX=1, iFlipY=1;
		
		String sID = "";
		switch (this.iStat)
		{
		case 11:
			sID = "11";
			if (orientation==8)
				iDegrees=180;
			break;
		case 12:
			sID = "11";
			if (orientation==-1)
				iDegrees=270;
			else
				iDegrees=90;
				
			break;
		case 21:
			sID = "21";
			if (orientation==1)
			{
				iDegrees=270;
				iFlipX=-1;
			}
			break;
		case 22:
			sID = "21";
			if (orientation==1)
			{
				iDegrees=90;
			}
			else
			{
				iDegrees=180;
				iFlipX=-1;
			}
			break;
		
		case 23:
			sID = "21";
			if (orientation==8)
				iDegrees=180;
			else
			{
				iDegrees=270;
				iFlipY=-1;
			}
			break;
			
		case 24:
			sID = "21";
			if (orientation==-1)
			{
				iDegrees=270;
			}
			else
			{
				iDegrees=180;
				iFlipY=-1;
			}
			break;		
		// Shape 3 animates from two frame sets, "311" or "312", while its resting picture uses
		// "31".
		case 31:
			if (orientation==-1)
			{
				sID = "311";
			}
			else if (orientation==-8)
			{
				sID = "312";
			}
			else
			{
				sID = "312";
				iFlipY=-1;
			}
			break;
			
		case 32:
			iDegrees=90;
			if (orientation==-8)
			{
				sID = "311";
			}
			else if (orientation==-1)
			{
				sID = "312";
				iFlipX=-1;
			}
			else
			{
				sID = "312";
			}
			break;
			
		case 33:
			iDegrees=180;
			if (orientation==-8)
			{
				sID = "312";
				iFlipY=-1;
			}
			else if (orientation==1)
			{
				sID = "311";
			}
			else
			{
				sID = "312";
			}

			break;
			
		case 34:
			iDegrees=270;
			if (orientation==8)
			{
				sID = "311";
			}
			else if (orientation==-1)
			{
				sID = "312";
			}
			else
			{
				sID = "312";
				iFlipX=-1;
			}
			break;
			
		case 41:
			sID = "41";
			if (orientation==1)
				iDegrees=180;
			else if (orientation==8)
				iDegrees=270;
			else if (orientation==-8)
				iDegrees=90;
			break;
		// Shape 5 ignores orientation; only the turn from iStat applies.
		case 51:
			sID = "51";
			break;
			
		case 52:
			sID = "51";
			iDegrees=90;
			break;
		case 53:
			sID = "51";
			iDegrees=180;
			break;
		case 54:
			sID = "51";
			iDegrees=270;
			break;
		}
		
		
	Bitmap bitmap;
		// frames are cached per scene, pipe state, direction and frame index
		for (int i = 1; i < 5; i++) {
						
			// For scene 2, iStat 21, orientation 1 and frame 3 the key is "a12113". The key holds
			// iStat and orientation rather than sID because the cached bitmap is already rotated or
			// flipped for that pair.
			String sKey = "a" + (((PlumberApp) (this.getContext()
					.getApplicationContext())).getiCurScene() - 1) + this.iStat + orientation + i;
			// A hit reuses the already transformed bitmap, so each key is decoded and rotated once
			// while the map keeps it.
			if (((GameActivity)mContext).arrData.containsKey(sKey))
			{
				bitmap = ((GameActivity)mContext).arrData.get(sKey);
			}
			else
			{	
				// Frame names append frame number 1 to 4, e.g. scene 2, sID "21", frame 3 gives
				// "a1213".
				int id = getResources().getIdentifier(
					"a"
							+ (((PlumberApp) (this.getContext()
									.getApplicationContext())).getiCurScene() - 1)
							+ sID + i, "drawable",
					this.getContext().getApplicationContext()
							.getPackageName());
				bitmap=BitmapFactory
						.decodeResource(getResources(), id);
				if (iFlipX!=1 || iFlipY!=1 || iDegrees!=0)
					bitmap=newBitmap(bitmap,iDegrees,iFlipX,iFlipY);
				((GameActivity)mContext).arrData.put(sKey, bitmap);
			}

			// Each frame shows for 30 ms, so a run lasts about 120 ms before stopping on the last
			// frame.
			anim.addFrame(new BitmapDrawable(getResources(), bitmap), 30);
			
			
		}
		this.setImageDrawable(anim);
		anim.start();

	}
	
	/**
	 * Rotates about the centre, then mirrors by scaling -1 on the chosen axis; the order matters
	 * when both are set. createBitmap sizes the result to the transformed bounds, so 60x40 turned
	 * 90 degrees returns 40x60.
	 */
	private Bitmap newBitmap(Bitmap bitmap, int degree, int iFlipX,int iFlipY)
	{
		Bitmap returnBm = bitmap;
		
		// With no rotation and no flip the input is returned as is.
		if ((degree == 0 && iFlipX == 1 && iFlipY == 1) || bitmap==null)
			return returnBm;
		
		// create new matrix object
		Matrix matrix = new Matrix();
		matrix.postRotate(degree, (float)bitmap.getWidth()/2, (float)bitmap.getHeight()/2);
		matrix.postScale(iFlipX, iFlipY,(float)bitmap.getWidth()/2, (float)bitmap.getHeight()/2);

		returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		
		return returnBm;		
	}

	
	private Bitmap getBitmap()
	{
		String sID = "";
		int iDegrees=0;
		int iFlipX=1, iFlipY=1;
		switch (this.iStat) {
		case 41:
			sID = "41";
			break;
		case 11:
			sID = "11";
			break;
		case 12:
			sID = "11";
			iDegrees=90;
			break;
		case 21:
			sID = "21";
			break;
		case 22:
			sID = "21";
			iDegrees=90;
			break;
		case 23:
			sID = "21";
			iDegrees=180;
			break;
		case 24:
			sID = "21";
			iDegrees=270;
			break;
		case 31:
			sID = "31";
			break;	
		case 32:
			sID = "31";
			iDegrees=90;
			break;	
		case 33:
			sID = "31";
			iDegrees=180;
			break;
		case 34:
			sID = "31";
			iDegrees=270;
			break;
		case 51:
			sID = "51";
			break;			
		case 52:
			sID = "51";
			iDegrees=90;
			break;
		case 53:
			sID = "51";
			iDegrees=180;
			break;
		case 54:
			sID = "51";
			iDegrees=270;
			break;				
		}

		int id = getResources().getIdentifier(
				"a"
						+ (((PlumberApp) (this.getContext()
								.getApplicationContext())).getiCurScene() - 1)
						+ sID, "drawable",
				this.getContext().getApplicationContext()
						.getPackageName());
		// The flip values never change in this method, so only iDegrees decides whether newBitmap
		// runs.
		if (iFlipX==1 && iFlipY==1 && iDegrees==0)
			return (BitmapFactory.decodeResource(getResources(), id));
		else
		{
			return (newBitmap(BitmapFactory.decodeResource(getResources(), id),iDegrees,iFlipX,iFlipY));
		}
	}
	
	/**
	 * Redraws the resting picture at once, replacing any flow animation.
	 */
	public void setiStat(int iStat)
	{
		this.iStat=iStat;
		this.setImageBitmap(getBitmap());
	}
	
	public int getiStat()
	{
		return (this.iStat);
	}

}
