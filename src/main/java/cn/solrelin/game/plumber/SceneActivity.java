/*
 * Builds a scene picker of seven pages, each inflated from one item layout and added to a
 * SceneScrollLayout, with a row of seven dot images tracking the current page. Pages 0 to 5 show a
 * count read from the PlumberApp through showLevel, plus fixed images on some pages. Page changes
 * flow through mItemSelected, which fades that page's overlay, stores the page in the app and
 * moves the dot highlight. fadeMengZhao must run before showMengZhao because it resets every
 * overlay to VISIBLE. Releasing a touch on the front button of pages 0 to 5 records a scene number
 * in the app and opens MenuActivity.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.Locale;

public class SceneActivity extends Activity implements android.view.View.OnTouchListener
{
	/**
	 * Holds the seven pages in index order; fadeMengZhao reaches them by child index, while
	 * onTouch and showMengZhao use the rlScene fields directly.
	 */
	private SceneScrollLayout mScrollLayout;

	private RelativeLayout rlScene0;
	private RelativeLayout rlScene1;
	private RelativeLayout rlScene2;
	private RelativeLayout rlScene3;
	private RelativeLayout rlScene4;
	private RelativeLayout rlScene5;
	private RelativeLayout rlScene6;

	/**
	 * Container for the page dots; each dot's view id equals its page index, which is how onCreate
	 * and mItemSelected find them with findViewById.
	 */
	private LinearLayout llDian;

	private int[] iLevel;
	private RelativeLayout rl_bottom_guanka;

	/**
	 * Screen density captured in onCreate; static so it can be read without an instance of this
	 * activity.
	 */
	public static float fDensity;

	/**
	 * Index of the page whose dot is highlighted; mItemSelected compares against it so the dot
	 * images are swapped only when the page actually changes.
	 */
	private int iCurPosition;

	/**
	 * Shared application object that keeps the last shown page, the per-scene counts and the scene
	 * chosen for MenuActivity.
	 */
	private PlumberApp app;

	/**
	 * Window features are requested before the first setContentView, as Android requires. Any
	 * exception during setup abandons this screen: it starts MainActivity and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (PlumberApp) getApplication();
		iLevel = new int[] { 160, 112,
				32, 112,
				64, 112 };

		try
		{
			// 没有标题
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// 全屏显示
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.scene);

			SceneActivity.fDensity = getApplicationContext()
					.getResources().getDisplayMetrics().density;

			setContentView(R.layout.scene);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 stores two bytes per pixel instead of four, halving memory for the
			// full-screen background at the cost of an alpha channel.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			InputStream is = getResources().openRawResource(R.drawable.bg_scene);

			Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
			// The stream can be closed once decoding returns, because the Bitmap already holds the
			// pixels.
			is.close();

			Drawable bd = new BitmapDrawable(bm);

			findViewById(R.id.bg_scene).setBackgroundDrawable(bd);

			llDian = (LinearLayout) findViewById(R.id.sceneDianLayout);
			mScrollLayout = (SceneScrollLayout) findViewById(R.id.sceneScrollLayout);
			// Registers mItemSelected so every page change updates the overlays, the saved page
			// and the dots.
			mScrollLayout.setOnItemSelectedListener(mItemSelected);

			// Pages are added in order 0..6, so child index i of mScrollLayout is page i;
			// fadeMengZhao reads them back with getChildAt(i).
			rlScene0 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene0.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_0);
			rlScene0.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title0);

			// Fills in the counts before the page is added; each following page repeats this block
			// with its own artwork and index.
			showWanChengDu(rlScene0, 0);

			mScrollLayout.addView(rlScene0);
			// Color.alpha(0) is 0, a fully transparent colour, so the front button covers the page
			// without hiding it while still receiving touches through this activity's listener.
			rlScene0.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene0.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene1 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene1.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_1);
			rlScene1.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title1);

			showWanChengDu(rlScene1, 1);

			mScrollLayout.addView(rlScene1);
			rlScene1.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene1.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene2 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene2.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_2);
			rlScene2.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title2);

			showWanChengDu(rlScene2, 2);

			mScrollLayout.addView(rlScene2);
			rlScene2.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene2.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene3 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene3.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_3);
			rlScene3.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title3);

			showWanChengDu(rlScene3, 3);

			mScrollLayout.addView(rlScene3);
			rlScene3.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene3.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene4 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene4.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_4);
			rlScene4.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title4);

			showWanChengDu(rlScene4, 4);

			mScrollLayout.addView(rlScene4);
			rlScene4.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene4.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene5 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			rlScene5.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_5);
			rlScene5.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title5);

			showWanChengDu(rlScene5, 5);

			mScrollLayout.addView(rlScene5);
			rlScene5.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene5.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			rlScene6 = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.scene_item, null);
			// The last page uses its own button art, and showWanChengDu hides its bottom panel;
			// onTouch has no branch for it.
			rlScene6.findViewById(R.id.btnSceneItem).setBackgroundResource(
					R.drawable.bg_btn_scene_coming);
			rlScene6.findViewById(R.id.iv_scene_title).setBackgroundResource(
					R.drawable.img_scene_title6);

			showWanChengDu(rlScene6, 6);

			mScrollLayout.addView(rlScene6);
			rlScene6.findViewById(R.id.btnSceneFront).setBackgroundColor(
					Color.alpha(0));
			rlScene6.findViewById(R.id.btnSceneFront).setOnTouchListener(this);

			// Dot ids 0 to 6 match page indices; the padding values are raw pixels, not scaled by
			// density.
			for (int i = 0; i < 7; i++)
			{
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.scene_dian_1);
				iv.setId(i);
				iv.setPadding(12, 3, 3, 0);

				llDian.addView(iv);
			}
			// Restores the page saved by the last selection, so returning to this screen reopens
			// it; the value serves both as a dot id and as a child index.
			iCurPosition = app.getPageScene();

			mScrollLayout.setCurScreen(iCurPosition);

			((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_2);

			// Order matters: fadeMengZhao makes every overlay VISIBLE, then showMengZhao marks the
			// current one INVISIBLE so it stays hidden after its fade ends.
			fadeMengZhao(iCurPosition);
			showMengZhao(iCurPosition);

		}
		catch (Exception e)
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();

		}

	}

	private View selectView = null;

	/**
	 * Shows a page's overlay as a press highlight on ACTION_DOWN and hides it again on release,
	 * cancel or outside; returning false leaves each event to the view's own handling as well.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		final View v1;

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The front button sits directly in its page layout, so the parent is that page and
			// the overlay lookup stays within it.
			v1 = (View) v.getParent();
			View view = v1.findViewById(R.id.imgSceneZhao);
			if (view != null)
			{
				// Remembered so the later events can hide the overlay without looking it up again.
				selectView = view;
				view.setVisibility(View.VISIBLE);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			if (selectView != null)
			{
				// GONE rather than INVISIBLE: a pressed non-current page keeps its overlay hidden
				// until the next fadeMengZhao and showMengZhao pass resets it.
				selectView.setVisibility(View.GONE);
				selectView = null;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (selectView != null)
			{
				selectView.setVisibility(View.GONE);
				selectView = null;
			}
			// Page index maps to scene number as 0→1, 1→2, 2→3, 3→5, 4→4, 5→6; page 6 has no
			// branch, so releasing on it only clears the highlight. showWanChengDu passes the same
			// numbers to showLevel, so both tables must change together.
			if (v == rlScene0.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(1);

				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				this.finish();
			}
			else if (v == rlScene1.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(2);
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				finish();
			}
			else if (v == rlScene2.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(3);
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				finish();
			}
			else if (v == rlScene3.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(5);
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				finish();
			}
			else if (v == rlScene4.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(4);
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				finish();
			}
			else if (v == rlScene5.findViewById(R.id.btnSceneFront))
			{
				app.setiCurScene(6);
				Intent intent = new Intent(this, MenuActivity.class);
				startActivity(intent);
				finish();
			}
		}
		return false;
	}

	/**
	 * 显示关卡完成度
	 * 
	 * @param rlScene
	 * 
	 * @param iScene
	 */
	private void showWanChengDu(RelativeLayout rlScene, int iScene)
	{
		// Looks up two rows of three image slots in the given page. For pages 0 to 5 the first row
		// shows the app's count for that page's scene via showLevel; pages 0, 2 and 4 also set
		// fixed images in the second row, and on 2 and 4 its third slot is removed. Page 6 instead
		// hides the bottom panel that holds the rows.
		ImageView iv_guanka_bizhi1_1 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi1_1);
		ImageView iv_guanka_bizhi1_2 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi1_2);
		ImageView iv_guanka_bizhi1_3 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi1_3);

		ImageView iv_guanka_bizhi2_1 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi2_1);
		ImageView iv_guanka_bizhi2_2 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi2_2);
		ImageView iv_guanka_bizhi2_3 = (ImageView) rlScene
				.findViewById(R.id.iv_guanka_bizhi2_3);

		switch (iScene)
		{
		case 0:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 1);

			iv_guanka_bizhi2_1.setBackgroundResource(R.drawable.img_bizhi1);
			iv_guanka_bizhi2_2.setBackgroundResource(R.drawable.img_bizhi6);
			iv_guanka_bizhi2_3.setBackgroundResource(R.drawable.img_bizhi0);
			break;
		case 1:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 2);
			break;
		case 2:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 3);
			System.out.println("-------level-----" +app.getPerSceneToLevel(3));
					
			iv_guanka_bizhi2_1.setBackgroundResource(R.drawable.img_bizhi3);
			iv_guanka_bizhi2_2.setBackgroundResource(R.drawable.img_bizhi2);
			iv_guanka_bizhi2_3.setVisibility(View.GONE);
			break;
		case 3:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 5);
			break;
		case 4:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 4);
			iv_guanka_bizhi2_1.setBackgroundResource(R.drawable.img_bizhi6);
			iv_guanka_bizhi2_2.setBackgroundResource(R.drawable.img_bizhi4);
			iv_guanka_bizhi2_3.setVisibility(View.GONE);
			break;
		case 5:
			showLevel(iv_guanka_bizhi1_1, iv_guanka_bizhi1_2,
					iv_guanka_bizhi1_3, 6);
			break;
		case 6:
			rl_bottom_guanka = (RelativeLayout) rlScene
					.findViewById(R.id.rl_bottom_guanka);
			rl_bottom_guanka.setVisibility(View.GONE);
		default:

			break;
		}

	}

	/**
	 * Splits the app's count for scene iscene into decimal digits and shows one image per digit,
	 * named img_bizhi plus the digit, hiding the unused slots. Example: 7 shows img_bizhi7 alone;
	 * 45 shows img_bizhi4 and img_bizhi5; 123 shows img_bizhi1, img_bizhi2 and img_bizhi3.
	 */
	private void showLevel(ImageView iv_bizhi1, ImageView iv_bizhi2,
			ImageView iv_bizhi3, int iscene)
	{
		int count = app.getPerSceneToLevel(iscene);

		if (count < 10)
		{
			iv_bizhi1.setBackgroundResource(iResID("img_bizhi",count));

			iv_bizhi1.setVisibility(View.VISIBLE);
			iv_bizhi2.setVisibility(View.GONE);
			iv_bizhi3.setVisibility(View.GONE);
		}
		else if (count < 100)
		{
			int x1 = count / 10;
			int x2 = count % 10;
			iv_bizhi1.setBackgroundResource(iResID("img_bizhi",x1));
			iv_bizhi2.setBackgroundResource(iResID("img_bizhi",x2));

			iv_bizhi1.setVisibility(View.VISIBLE);
			iv_bizhi2.setVisibility(View.VISIBLE);
			iv_bizhi3.setVisibility(View.GONE);
		}
		else
		{
			int x1 = count / 100;
			int x2 = count / 10 % 10;
			// (count % 100) % 10 equals count % 10, the ones digit.
			int x3 = (count % 100) % 10;
			iv_bizhi1.setBackgroundResource(iResID("img_bizhi",x1));
			iv_bizhi2.setBackgroundResource(iResID("img_bizhi",x2));
			iv_bizhi3.setBackgroundResource(iResID("img_bizhi",x3));

			iv_bizhi1.setVisibility(View.VISIBLE);
			iv_bizhi2.setVisibility(View.VISIBLE);
			iv_bizhi3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restarts every page's overlay animation: page iNo fades from opaque to transparent over one
	 * second, while each other page gets a zero-length animation ending opaque, which replaces any
	 * fade still running on it so its overlay shows fully at once.
	 */
	private void fadeMengZhao(int iNo)
	{
		for (int i = 0; i < 7; i++)
		{
			if (i == iNo)
			{
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setDuration(1000);

				mScrollLayout.getChildAt(i).findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
				mScrollLayout.getChildAt(i).findViewById(R.id.imgSceneZhao).startAnimation(alpha);
			}
			else
			{
				AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
				alpha.setDuration(0);
				mScrollLayout.getChildAt(i).findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
				mScrollLayout.getChildAt(i).findViewById(R.id.imgSceneZhao).startAnimation(alpha);
			}
		}
	}

	/**
	 * Resolves a drawable id by name, e.g. ("img_bizhi", 4) gives img_bizhi4; Locale.US keeps the
	 * digits ASCII whatever the device locale. getIdentifier returns 0 when no drawable has that
	 * name.
	 */
	private int iResID(String sPrefix, int index)
	{
		final Resources res = this.getResources();
		
		String sID = String.format(Locale.US, "%s%d", sPrefix, index);
		
		return res.getIdentifier(sID, "drawable", this.getPackageName());
	}
	
	/**
	 * Called with the new page index after a page is selected; it fades that page's overlay, saves
	 * the index in the app so onCreate can restore it, swaps the highlighted dot and finally hides
	 * the current overlay.
	 */
	private OnItemSelectedListener mItemSelected = new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(int position)
		{
			Log.v("onItemSelected", String.valueOf(position));

			fadeMengZhao(position);

			app.setPageScene(position);

			if (iCurPosition != position)
			{
				((ImageView) findViewById(iCurPosition))
						.setImageResource(R.drawable.scene_dian_1);

				iCurPosition = position;

				((ImageView) findViewById(iCurPosition))
						.setImageResource(R.drawable.scene_dian_2);
			}
			// Must follow fadeMengZhao, which has just set every overlay VISIBLE.
			showMengZhao(position);
		}
	};

	/**
	 * Leaves only the given page's overlay INVISIBLE and all others VISIBLE; any index outside 0
	 * to 6 changes nothing. INVISIBLE keeps the overlay's space in the layout.
	 */
	private void showMengZhao(int iCurPosition)
	{
		switch (iCurPosition)
		{
		case 0:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 1:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 2:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 3:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 4:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 5:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			break;
		case 6:
			rlScene0.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene1.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene2.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene3.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene4.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene5.findViewById(R.id.imgSceneZhao).setVisibility(View.VISIBLE);
			rlScene6.findViewById(R.id.imgSceneZhao).setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}
}
