/*
 * Holds game-wide state for the whole process and stores it in one private SharedPreferences file.
 * onCreate loads the player name and the tip and submit flags, creates a device identifier on
 * first launch, and derives screen scale factors from a 480x320 landscape baseline. Most progress
 * getters and setters build their keys from iCurScene and iCurLevel, so callers must set those
 * fields before reading or saving progress, stars or unlock state. alertDialog shows a rename
 * dialog, and its shared click listener reads the context and flag that alertDialog stored.
 */
package cn.solrelin.game.plumber;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.solrelin.game.plumber.tool.SoundPlayer;

import java.util.UUID;

public class PlumberApp extends Application {

	public final static String INTENT_CHANGE_NAME = "changename";

	/**
	 * Every key below lives in this one preferences file, so renaming a key or the file leaves
	 * earlier stored values unread.
	 */
	private final String PREFER_FILE = "plumber.scr";
	private final String GAME_NAME = "name";
	private final String GAME_SHOW_TIP = "tip";
	private final String GAME_NEED_SUBMIT = "submit";
	private final String PHONE_ID = "phoneid";
	private final String PAGE_SCENE = "PAGE_SCENE";
	/**
	 * Format pattern filled with iCurScene; for example, scene 3 gives the key "isopen3".
	 */
	private final static String PREFER_TAG_OPEN = "isopen%d";

	// UI密度
	public float DENSITY_X_DEFAULT;
	// Y密度
	public float DENSITY_Y_DEFAULT;
	// 短边密度
	public float DENSITY_SMALL_DEFAULT;
	// 短边
	public int IPHEIGHT;
	// 长边
	public int IPWIDTH;

	/**
	 * Loaded in onCreate and written back only through the save methods, so assigning these fields
	 * alone does not persist them.
	 */
	public String gGameName;
	public boolean gShowTip;
	public boolean gNeedSubmit;
	public String gPhoneID;

	// 当前的场景以及当前场景下的关卡
	public int iCurScene;
	/**
	 * Scene and level are not stored in preferences; both start at 0 in each process and must be
	 * set before calling the scene- or level-keyed methods.
	 */
	public int iCurLevel;

	public final static int CK_FLAG_SHOWTIP = 0;
	public final static int CK_FLAG_NOTIP = 1;

	/**
	 * Set by alertDialog and read later by mClick, so it reflects the most recently opened dialog.
	 */
	private int iCkFlag;

	/**
	 * One editor is created in onCreate and reused by the setters, and each setter commits
	 * synchronously right after its put.
	 */
	SharedPreferences pref;
	SharedPreferences.Editor edit;

	private Dialog dialog;

	private Context context;

	private EditText etName;

	private final String GAME_PAUSE_TIMES = "gamepausetime";
	private final String GAME_HELP_TIMES = "gamehelptimes";
	private final String GAME_FRESH_TIMES = "gamefreshtimes";
	private final String GAME_DJ_FRUIT = "djfruit";
	private final String GAME_DJ_BOOM = "djboom";
	private final String GAME_DJ_CLEAR = "djclear";

	/**
	 * Parallel arrays: index i of iArrID pairs with index i of iArrPrice, and both hold six
	 * entries.
	 */
	public int[] iArrID = new int[] { 16001, 16002, 16003, 16004, 16005, 16006 };
	public int[] iArrPrice = new int[] { 200, 200, 200, 200, 200, 200 };

	/**
	 * RapidDialog compares its code against these values to pick its title and text.
	 */
	public final int TAG_ZANTING = 101;
	public final int TAG_HELP = 102;
	public final int TAG_SHUAXIN = 103;
	public final int TAG_SHUIGUO = 104;
	public final int TAG_ZHADAN = 105;
	public final int TAG_CLEAR = 106;
	public final int TAG_JIHUO = 107;
	public int tag = 0;

	public final String KEY_FROM = "from";
	public final int FROM_MAIN_ACT = 1008;
	public final int FROM_GUANKA_ACT = 1009;

	@Override
	public void onCreate() {

		super.onCreate();
		SoundPlayer.init(this);
		// Preferences must be opened before any field is read from them and before any getter or
		// setter below is called.
		pref = getApplicationContext().getSharedPreferences(PREFER_FILE,
				Context.MODE_PRIVATE);
		edit = pref.edit();

		// 角色名称
		gGameName = pref.getString(GAME_NAME, getString(R.string.gamename));
		// 设备ID
		gPhoneID = pref.getString(PHONE_ID, PHONE_ID);
		// 新手提示
		gShowTip = pref.getBoolean(GAME_SHOW_TIP, true);
		// 允许提交数据
		gNeedSubmit = pref.getBoolean(GAME_NEED_SUBMIT, true);

		// The default passed to getString is the key name itself, so reading back PHONE_ID means
		// no identifier has been generated yet.
		if (gPhoneID.equals(PHONE_ID)) { // 第一次生产code
			TelephonyManager tm = (TelephonyManager) getBaseContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null return into the text "null", so hashCode below
			// never runs on null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = ""
					+ android.provider.Settings.Secure.getString(
							getContentResolver(),
							android.provider.Settings.Secure.ANDROID_ID);
			// The UUID's high 64 bits are androidId.hashCode() widened to long; in the low 64 bits
			// the device hash fills the upper half and the serial hash the lower half. Masking
			// with 0xffffffffL stops a negative serial hash, once sign-extended, from overwriting
			// the upper half.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			gPhoneID = deviceUuid.toString();
			// On first launch the default name gets the device value appended and is saved with
			// the identifier; later launches keep whatever name was stored.
			gGameName = getString(R.string.gamename) + tmDevice;
			// This local editor shadows the field edit, and its single commit writes both values
			// together.
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(PHONE_ID, gPhoneID);
			edit.putString(GAME_NAME, gGameName);
			edit.commit();
		}

		float fw = 480, fh = 320;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		IPHEIGHT = dm.heightPixels;
		IPWIDTH = dm.widthPixels;
		// Swaps the values so IPWIDTH is the long side and IPHEIGHT the short side in either
		// orientation; for example, 480x800 portrait becomes IPWIDTH 800 and IPHEIGHT 480.
		if (IPHEIGHT > IPWIDTH) {
			int temp = IPHEIGHT;
			IPHEIGHT = IPWIDTH;
			IPWIDTH = temp;
		}

		DENSITY_X_DEFAULT = (float) IPWIDTH / fw;
		DENSITY_Y_DEFAULT = (float) IPHEIGHT / fh;
		// Content scaled by the smaller factor fits both axes. For 800x480, X is 800/480 ≈ 1.667
		// and Y is 480/320 = 1.5, so DENSITY_SMALL_DEFAULT is 1.5.
		if (DENSITY_X_DEFAULT <= DENSITY_Y_DEFAULT) {
			DENSITY_SMALL_DEFAULT = DENSITY_X_DEFAULT;
		} else {
			DENSITY_SMALL_DEFAULT = DENSITY_Y_DEFAULT;
		}
	}

	public boolean isOpen() {
		// Unlock state for the current scene; it reads false when the key was never set.
		return pref.getBoolean(String.format(PREFER_TAG_OPEN, iCurScene), false);
	}

	public void setOpen() {
		edit.putBoolean(String.format(PREFER_TAG_OPEN, iCurScene), true);
		edit.commit();
	}

	public void saveName() {
		edit.putString(GAME_NAME, gGameName);
		edit.commit();
	}

	public void saveShowTip() {
		edit.putBoolean(GAME_SHOW_TIP, gShowTip);
		edit.commit();
	}

	public void saveNeedSubmit() {
		edit.putBoolean(GAME_NEED_SUBMIT, gNeedSubmit);
		edit.commit();
	}

	/**
	 * Each call replaces the stored context, flag, dialog and text field that mClick uses, so the
	 * listener acts on the most recently shown dialog.
	 */
	public void alertDialog(Context context, int iCkFlag, Handler handler) {

		this.context = context;
		this.iCkFlag = iCkFlag;
		// 建立对话框
		dialog = new Dialog(context, R.style.dialogRename);
		dialog.setContentView(R.layout.dialog);
		// 设定参数，包括关联布局文件
		etName = (EditText) dialog.findViewById(R.id.dlg_et_name);
		etName.setText(gGameName);

		// 去掉新手提示
		if (gShowTip) {
			// The tip flag is turned off and saved as soon as the dialog opens, whichever button
			// is pressed afterwards.
			gShowTip = false;
			saveShowTip();
		}

		// 确认按钮
		Button btn = (Button) dialog.findViewById(R.id.btnPositive);
		// Both buttons share one listener, and mClick tells them apart by these tags, 0 and 1.
		btn.setTag(0);
		btn.setOnClickListener(mClick);
		Button btn1 = (Button) dialog.findViewById(R.id.btnNegative);
		btn1.setTag(1);
		btn1.setOnClickListener(mClick);
		// 自定义对话框
		dialog.show();
	}

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int iTag = (Integer) v.getTag();
			if (iTag == 0) {
				String sNewName = etName.getText().toString();
				boolean bChangeName = false;
				// The name is saved only when the text differs, and an empty entry is stored like
				// any other; bChangeName tells RankingActivity whether the name changed.
				if (!sNewName.equals(gGameName)) {
					bChangeName = true;
					gGameName = sNewName;
					saveName();
				}
				// With CK_FLAG_NOTIP, confirming also opens RankingActivity; with CK_FLAG_SHOWTIP
				// it only closes the dialog.
				if (iCkFlag == CK_FLAG_NOTIP) {
					Intent intent = new Intent(context, RankingActivity.class);
					intent.putExtra(INTENT_CHANGE_NAME, bChangeName);
					context.startActivity(intent);
				}
				// The null and isShowing checks skip dismiss when the dialog is already gone.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			} else if (iTag == 1) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		}
	};

	public int getiCurLevel() {
		return iCurLevel;
	}

	public void setiCurLevel(int iCurLevel) {
		this.iCurLevel = iCurLevel;
	}

	public int getiCurScene() {
		return iCurScene;
	}

	public void setiCurScene(int iCurScene) {
		this.iCurScene = iCurScene;
	}

	public int getPageScene() {

		// Returns 0 when never stored and, unlike getPageLevel, is not keyed by scene.
		return pref.getInt(PAGE_SCENE, 0);
	}

	public int getPageLevel() {

		// The key is "scene_" plus iCurScene, such as "scene_2", and the value defaults to 0.
		return pref.getInt("scene_" + iCurScene, 0);
	}

	public void setPageScene(int i) {
		edit.putInt(PAGE_SCENE, i);
		edit.commit();
	}

	public void setPageLevel(int i) {
		edit.putInt("scene_" + iCurScene, i);
		edit.commit();
	}

	public int getScene5Level() {
		// Defaults to 1, not to 0 like the other level getters.
		return pref.getInt("scene5_level", 1);
	}

	public void setScene5Level(int iLevel) {
		edit.putInt("scene5_level", iLevel);
		edit.commit();
	}

	public int getPerSceneToLevel(int iscene) {
		// For scene 2 the key is "scene_2tolevel"; the value is 0 when nothing has been saved.
		return pref.getInt("scene_" + iscene + "tolevel", 0);
	}

	public void savePerSceneTolevel() {
		System.out.println("--场景--" + iCurScene + "---关卡--" + iCurLevel);
		// Stores iCurLevel under the current scene; the println only writes the pair to standard
		// output.
		edit.putInt("scene_" + iCurScene + "tolevel", iCurLevel).commit();
	}

	public void savePerLevelXingXing(int num) {
		// For scene 2 and level 5 the key is "scene_2_5xingxingCount".
		edit.putInt("scene_" + iCurScene + "_" + String.valueOf(iCurLevel)
				+ "xingxingCount", num).commit();
	}

	public int getPerLevelXingXing(int iScene, int iLevel) {
		return pref.getInt(
				"scene_" + iScene + "_" + String.valueOf(iLevel) + "xingxingCount",
				0);
	}

	public void savePerSceneXingXing(int num) {
		// For scene 2 the scene total key is "scene_2_xingxingCount"; a per-level key always has a
		// level number after the second underscore, so the two kinds of key differ.
		edit.putInt(
				"scene_" + iCurScene + "_"
						+ "xingxingCount", num).commit();
	}

	public int getPerSceneXingXing(int iScene) {
		return pref.getInt("scene_" + iScene + "_"
				+ "xingxingCount",	0);
	}

	/**
	 * The six counters below share one pattern: each setter stores the value as given with no
	 * range check, and each getter returns 5 when its key was never written.
	 */
	public void setPauseTimes(int iValue) {
		edit.putInt(GAME_PAUSE_TIMES, iValue);
		edit.commit();
	}

	public int getPauseTimes() {
		return pref.getInt(GAME_PAUSE_TIMES, 5);
	}

	public void setHelpTimes(int iValue) {
		edit.putInt(GAME_HELP_TIMES, iValue);
		edit.commit();
	}

	public int getHelpTimes() {
		return pref.getInt(GAME_HELP_TIMES, 5);
	}

	public void setFreshTimes(int iValue) {
		edit.putInt(GAME_FRESH_TIMES, iValue);
		edit.commit();
	}

	public int getFreshTimes() {
		return pref.getInt(GAME_FRESH_TIMES, 5);
	}

	public void setFruitTimes(int iValue) {
		edit.putInt(GAME_DJ_FRUIT, iValue);
		edit.commit();
	}

	public int getFruitTimes() {
		return pref.getInt(GAME_DJ_FRUIT, 5);
	}

	public void setBoomTimes(int iValue) {
		edit.putInt(GAME_DJ_BOOM, iValue);
		edit.commit();
	}

	public int getBoomTimes() {
		return pref.getInt(GAME_DJ_BOOM, 5);
	}

	public void setClearTimes(int iValue) {
		edit.putInt(GAME_DJ_CLEAR, iValue);
		edit.commit();
	}

	public int getClearTimes() {
		return pref.getInt(GAME_DJ_CLEAR, 5);
	}

	public void setFirstRun() {
		// Only ever set to true here, so getFirstRun reads false until this is called.
		edit.putBoolean("game_is_first_run", true).commit();
	}

	public boolean getFirstRun() {
		// Reads false until setFirstRun has stored true.
		return pref.getBoolean("game_is_first_run", false);
	}

}
