/*
 * Builds the level-select screen for the scene held in PlumberApp.iCurScene and starts the
 * matching game activity. onCreate counts the scene's levels from string resources and sets the
 * star thresholds and padding. It then calls initViews, which reads saved scores from the "score"
 * preferences to decide which levels are open and how many stars each shows, and fills
 * MenuScrollLayout with one 16-item GridView page plus one dot per page. Page changes come back
 * through mItemSelected, which stores the page in PlumberApp so the menu reopens on it. A tap
 * forwarded to clickItem either launches the game or, for level 6 when PlumberApp.isOpen() is
 * false, goes through a purchase dialog and mHandler.
 */
package cn.solrelin.game.plumber;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrelin.game.plumber.adapter.AppAdapter;
import cn.solrelin.game.plumber.pay.PayDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * 过关菜单
 */
public class MenuActivity extends Activity {

    private static final String TAG = "MenuScrollLayout";
    private LinearLayout llMenuDian;// 菜单点LinearLayout
    /**
     * Index of the page whose dot is highlighted; it starts from PlumberApp.getPageLevel() and is
     * updated by mItemSelected.
     */
    private int iCurPosition;
    private MenuScrollLayout mScrollLayout;

    private DisplayMetrics dm;
    /**
     * Items per page, kept as a float so the division in initViews is not truncated before
     * Math.ceil.
     */
    private static final float APP_PAGE_SIZE = 16.0F;
    /**
     * One map per level, built by initViews and given whole to each page's AppAdapter; the keys
     * are ivStar, ivIndex, ivMenuItem and tvMenuItem.
     */
    private ArrayList<HashMap<String, Object>> arrlMenu;
    private PlumberApp app;
    // 当前场景最后一关
    private int iMaxLevel = 0;
    // 当前场景通过的最后一关
    private int iOkLevel = 0;

    private SharedPreferences spQueryData;
    private int iPaddingLeft;//Padding左边距
    private int iPaddingTop;//Padding上边距
    private int iPaddingRight;//Padding右边距

    // 大于这个分数，两颗星
    private int iXing2;
    // 大于这个分数，三颗星
    private int iXing3;

    private ImageView iv_title;

    // 判断买没买过的对话框
    private Dialog dialog_jihuo;

    private static final int MSG_START_ACT = 1000;
    /**
     * Answers MSG_START_ACT, the code clickItem passes to PayDialog: it opens level 6 of the
     * current scene, choosing the game activity with the same scene mapping as clickItem, and
     * closes the menu.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 购买支付码成功信息
            if (msg.what == MSG_START_ACT) {
                // 设置当前关卡为第6关
                app.setiCurLevel(6);
                Intent intent = new Intent(MenuActivity.this, app.iCurScene == 3 ? GameActivityScene3.class
                        : (app.iCurScene == 4 ? GameActivityXmas.class : (app.iCurScene == 5 ? GameActivityScene5.class
                                : (app.iCurScene == 6 ? GameActivityScene6.class : GameActivity.class))));
                MenuActivity.this.startActivity(intent);
                MenuActivity.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception thrown while building the screen is caught at the end and sends the user
        // to MainActivity instead.
        try {
            // Both window calls have to come before setContentView, because requesting a window
            // feature after content is set throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            app = (PlumberApp) getApplication();
            setContentView(R.layout.menu);
            llMenuDian = (LinearLayout) findViewById(R.id.menuDianLayout);
            iv_title = (ImageView) findViewById(R.id.iv_menu_title);
            // iResID joins a prefix and a number into a drawable name and returns its id, or 0 if
            // there is none. Scene 4 uses img_scene_title4, scene 5 reuses img_scene_title3, and
            // any other scene uses the number one below it, so scene 3 gets img_scene_title2.
            if (app.iCurScene == 4) {
                iv_title.setBackgroundResource(iResID("img_scene_title", 4));
            } else if (app.iCurScene == 5) {
                iv_title.setBackgroundResource(iResID("img_scene_title", 3));
            } else {
                iv_title.setBackgroundResource(iResID("img_scene_title", app.iCurScene - 1));
            }
            spQueryData = getSharedPreferences("score", Context.MODE_PRIVATE);
            // Counts levels by probing the string resources scene<N>_level1, scene<N>_level2 and
            // so on until the first missing one. If scene2_level1 to scene2_level32 exist,
            // iMaxLevel ends at 32. initViews later replaces this count for scene 3.
            while (true) {
                // 从strings文件中读取信息
                if (getResources().getIdentifier(
                        "scene" + app.iCurScene + "_level" + (iMaxLevel + 1), "string", getPackageName()) != 0)
                    iMaxLevel++;
                else
                    break;
            }
            // The padding centres a 350dp by 200dp grid area, with the right side 40dp smaller.
            // For example, 800px wide at density 1.5 gives a left padding of (800 − 525) / 2 =
            // 137px and a right padding of 137.5 − 60 = 77px after truncation.
            dm = this.getApplicationContext().getResources().getDisplayMetrics();
            // padding， 左上右
            iPaddingLeft = (int) ((dm.widthPixels - 350 * dm.density) / 2);
            iPaddingTop = (int) ((dm.heightPixels - 200 * dm.density) / 2);
            iPaddingRight = (int) ((dm.widthPixels - 350 * dm.density) / 2 - 40 * dm.density);

            mScrollLayout = (MenuScrollLayout) findViewById(R.id.menuScrollLayout);
            // mItemSelected is set where it is declared, so it is already non-null here.
            mScrollLayout.setOnItemSelectedListener(mItemSelected);
            int idBg = R.drawable.bg_scene;
            // These are the score thresholds for two and three stars, and scene 4 uses higher ones
            // than the other scenes.
            if (app.iCurScene == 4) {
                iXing2 = 2700;
                iXing3 = 5400;
            } else {
                iXing2 = 1750;
                iXing3 = 3500;
            }

            // 背景图，要是简单点用RGB565，节约一半内存
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 halves the memory of the decoded background compared with ARGB_8888. The
            // purgeable and input-sharable flags let platforms that honour them reclaim the
            // pixels.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // 获取资源图片
            InputStream is = getResources().openRawResource(idBg);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();
            BitmapDrawable bmpDraw = new BitmapDrawable(bitmap);
            findViewById(R.id.rlMenu).setBackgroundDrawable(bmpDraw);

            // Restores the page last saved by mItemSelected.
            iCurPosition = app.getPageLevel();// 当前的菜单索引

            // initViews creates the pages and the dots, and each dot's id is its page index. It
            // must therefore run before the dot lookup and setCurScreen below. If the saved page
            // has no matching dot, that lookup yields null and the exception falls to the catch.
            initViews();


            // 显示当前场景获得的星星数
            showXingXing((ImageView) this.findViewById(R.id.iv_menu_star1),
                    (ImageView) this.findViewById(R.id.iv_menu_star2),
                    (ImageView) this.findViewById(R.id.iv_menu_star3), app.iCurScene);

            // For scenes 1, 3 and 4 the second digit group shows fixed images from the img_bizhi
            // set. Scene 3 hides its first slot, and other scenes keep the layout's images.
            if (app.iCurScene == 1) {
                this.findViewById(R.id.iv_menu_star2_1).setBackgroundResource(R.drawable.img_bizhi4);
                this.findViewById(R.id.iv_menu_star2_2).setBackgroundResource(R.drawable.img_bizhi8);
                this.findViewById(R.id.iv_menu_star2_3).setBackgroundResource(R.drawable.img_bizhi0);
            } else if (app.iCurScene == 3) {
                this.findViewById(R.id.iv_menu_star2_1).setVisibility(View.GONE);
                this.findViewById(R.id.iv_menu_star2_2).setBackgroundResource(R.drawable.img_bizhi9);
                this.findViewById(R.id.iv_menu_star2_3).setBackgroundResource(R.drawable.img_bizhi6);

            } else if (app.iCurScene == 4) {
                this.findViewById(R.id.iv_menu_star2_1).setBackgroundResource(R.drawable.img_bizhi1);
                this.findViewById(R.id.iv_menu_star2_2).setBackgroundResource(R.drawable.img_bizhi9);
                this.findViewById(R.id.iv_menu_star2_3).setBackgroundResource(R.drawable.img_bizhi2);
            }

            ((ImageView) llMenuDian.findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_2);// 设置当前点和默认点
            // Scrolls straight to the restored page.
            mScrollLayout.setCurScreen(iCurPosition);

        } catch (Exception e) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // 初始化View
    public void initViews() {
        // Finds the highest passed level of the current scene from the score keys. Scene 1 stores
        // plain level numbers such as "12". Other scenes store "<scene>-<level>" keys such as
        // "3-17": the first character is the scene and the text from index 2 is the level, which
        // here gives 17.
        Set<String> s = spQueryData.getAll().keySet();
        for (String k : s) {
            if (null != k && ((app.iCurScene >= 2 && k.indexOf("-") != -1 && app.iCurScene == Integer.parseInt(k
                    .substring(0, 1))) || (app.iCurScene == 1 && k.indexOf("-") == -1))) {
                if (app.iCurScene >= 2) {
                    if (Integer.parseInt(k.substring(2)) > iOkLevel) {
                        iOkLevel = Integer.parseInt(k.substring(2));
                    }
                } else {
                    if (Integer.parseInt(k) > iOkLevel) {
                        iOkLevel = Integer.parseInt(k);
                    }
                }
            }
        }
        // 场景3：关卡显示到已通过关卡所在页的下一页为止
        if (app.iCurScene == 3) {
            // Scene 3 shows levels through the page after the one holding the highest passed
            // level. An iOkLevel of 17 gives (17 / 16 + 2) × 16 = 48 levels on three pages, and
            // with nothing passed it gives 32.
            iMaxLevel = (iOkLevel / (int) APP_PAGE_SIZE + 2) * (int) APP_PAGE_SIZE;
        }
        // 场景5的进度由app单独记录
        else if (app.iCurScene == 5) {
            // Scene 5 takes its progress from PlumberApp. The decrement makes the i <= iOkLevel +
            // 1 test below open exactly levels 1 to getScene5Level().
            iOkLevel = app.getScene5Level();
            iOkLevel--;
        }

        arrlMenu = new ArrayList<HashMap<String, Object>>();
        for (int i = 1; i < iMaxLevel + 1; i++) {// 遍历,这里使用关卡的最大值来判断
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Every level up to one past the highest passed is open. With nothing passed, only
            // level 1 is open.
            if (i <= iOkLevel + 1) {
                // 已开放的关卡，根据分数确定星星数
                int iScore = spQueryData.getInt(app.iCurScene == 1 ? String.valueOf(i) : app.iCurScene + "-" + i, 0);
                // A score of 0 gives no star, below iXing2 gives one, below iXing3 gives two, and
                // anything higher gives three. For example, 2000 in scene 1 (thresholds 1750 and
                // 3500) gives two stars.
                if (iScore > 0 && iScore < iXing2) {
                    map.put("ivStar", 1);
                } else if (iScore >= iXing2 && iScore < iXing3) {
                    map.put("ivStar", 2);
                } else if (iScore >= iXing3) {
                    map.put("ivStar", 3);
                } else {
                    map.put("ivStar", 0);
                }
                map.put("ivIndex", String.valueOf(i));
                map.put("ivMenuItem", R.drawable.btn_level_open_bg);
            } else {
                // 未开放的关卡
                map.put("ivIndex", "");
                map.put("ivMenuItem", R.drawable.btn_level_open_bg);
                // Star value 4 together with an empty ivIndex marks a locked level.
                map.put("ivStar", 4);
            }
            // tvMenuItem always holds the level number, even for locked levels.
            map.put("tvMenuItem", String.valueOf(i));
            arrlMenu.add(map);
        }
        // For example, 48 levels give 3 pages, while 50 give ceil(3.125) = 4 with the last page
        // only partly filled.
        int PageCount = (int) Math.ceil(arrlMenu.size() / APP_PAGE_SIZE);//每页16关，计算总页数
        for (int i = 0; i < PageCount; i++) {
            GridView appPage = new GridView(this);
            appPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
            appPage.setNumColumns(4);
            appPage.setGravity(Gravity.CENTER);
            appPage.setColumnWidth((int) (64 * dm.density));
            appPage.setPadding(iPaddingLeft, iPaddingTop, iPaddingRight, 0);
            // Each page's adapter receives the full level list and that page's index i.
            appPage.setAdapter(new AppAdapter(this, arrlMenu, i));//使用AppAdapter来填充每页GridView
            appPage.setVerticalSpacing((int) (3 * dm.density));
            mScrollLayout.addView(appPage);//包裹GridView一页菜单的ScrollLayout添加一页菜单信息
            // Each page gets one dot, created unhighlighted. Its id is set to the page index,
            // which is how onCreate and mItemSelected find it.
            ImageView ivDian = new ImageView(this);
            ivDian.setImageResource(R.drawable.scene_dian_1);
            //使用id记录下每页菜单的索引
            ivDian.setId(i);
            ivDian.setPadding(3, 3, 6, 0);
            llMenuDian.addView(ivDian);//在底部菜单点中添加1个ImageView
        }
    }

    //GridView的Item被点击时调用的方法
    public void clickItem(ViewParent viewParent) {
        // Expects the tapped item's parent to be a RelativeLayout whose second child is the level
        // TextView. Empty text marks a locked level, and the tap is ignored.
        RelativeLayout rl = (RelativeLayout) viewParent;
        TextView rText = (TextView) rl.getChildAt(1);//获取菜单项
        if ("".equals(rText.getText())) {
            return;
        } else {
            int level = Integer.parseInt(String.valueOf(rText.getText()));
            // Level 6 requires PlumberApp.isOpen(). Without it, a full-screen dialog offers a
            // purchase instead of starting the game.
            if (level == 6 && !((PlumberApp) getApplicationContext()).isOpen()) {
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.dialog_pop);
                Button btn_jihuo = (Button) dialog.findViewById(R.id.btn_jihuo);
                btn_jihuo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ((dialog != null) && dialog.isShowing() && !isFinishing()) {
                            dialog.cancel();
                            // PayDialog receives mHandler and MSG_START_ACT, the code mHandler
                            // answers by starting level 6.
                            new PayDialog(MenuActivity.this, mHandler, MSG_START_ACT, R.drawable.pay_title_full, 9, 400);
                        }
                    }
                });
                if ((dialog != null) && !dialog.isShowing() && !isFinishing()) {
                    dialog.show();
                }
            } else {
                // 设置当前关卡
                app.setiCurLevel(level);
                // Scene 3 maps to GameActivityScene3, 4 to GameActivityXmas, 5 to
                // GameActivityScene5, 6 to GameActivityScene6, and any other scene to
                // GameActivity.
                Intent intent = new Intent(this,
                        app.iCurScene == 3 ? GameActivityScene3.class
                                : (app.iCurScene == 4 ? GameActivityXmas.class
                                        : (app.iCurScene == 5 ? GameActivityScene5.class
                                                : (app.iCurScene == 6 ? GameActivityScene6.class
                                                        : GameActivity.class))));
                startActivity(intent);
                finish();
            }
        }
    }


    // 返回键回到场景选择
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here: it opens SceneActivity and finishes this menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, SceneActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A failed onCreate may leave any of these unset.
        if (mScrollLayout != null)
            mScrollLayout.removeAllViews();
        // Drops the page, dot and level-map references as the activity goes away.
        mScrollLayout = null;
        if (llMenuDian != null)
            llMenuDian.removeAllViews();
        llMenuDian = null;
        if (arrlMenu != null)
            arrlMenu.clear();
        arrlMenu = null;
        System.gc();
        super.onDestroy();
    }

    /**
     * Receives page changes from MenuScrollLayout and saves the page in PlumberApp for the next
     * onCreate. It then moves the highlight from the old dot to the new one, leaving the dots
     * alone when the page is unchanged.
     */
    private OnItemSelectedListener mItemSelected = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(int position) {
            Log.v("onItemSelected", position + "");

            app.setPageLevel(position);

            if (iCurPosition != position) {// 如果页面已经改变，就把原来的焦点小图标换掉
                ((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_1);
                iCurPosition = position;
                ((ImageView) findViewById(iCurPosition)).setImageResource(R.drawable.scene_dian_2);
            }
        }
    };

    // 根据场景获得的星星数来显示数字
    private void showXingXing(ImageView iv_bizhi1, ImageView iv_bizhi2, ImageView iv_bizhi3, int scene) {
        // Shows the scene's star total as up to three digit images from the img_bizhi set and
        // hides the unused slots.
        int count = app.getPerSceneXingXing(scene);
        // 一位数的
        if (count < 10) {
            iv_bizhi1.setBackgroundResource(iResID("img_bizhi", count));
            iv_bizhi1.setVisibility(View.VISIBLE);
            iv_bizhi2.setVisibility(View.GONE);
            iv_bizhi3.setVisibility(View.GONE);
        }
        // 两位数
        else if (count < 100) {
            // For example, 47 shows 4 and 7, and the third slot is hidden.
            int x1 = count / 10;
            int x2 = count % 10;
            iv_bizhi1.setBackgroundResource(iResID("img_bizhi", x1));
            iv_bizhi2.setBackgroundResource(iResID("img_bizhi", x2));
            iv_bizhi1.setVisibility(View.VISIBLE);
            iv_bizhi2.setVisibility(View.VISIBLE);
            iv_bizhi3.setVisibility(View.GONE);
        }
        // 三位数
        else {
            // For example, 123 shows 1, then (123 / 10) % 10 = 2, then 3.
            int x1 = count / 100;
            int x2 = (count / 10) % 10;
            int x3 = count % 10;
            iv_bizhi1.setBackgroundResource(iResID("img_bizhi", x1));
            iv_bizhi2.setBackgroundResource(iResID("img_bizhi", x2));
            iv_bizhi3.setBackgroundResource(iResID("img_bizhi", x3));
            iv_bizhi1.setVisibility(View.VISIBLE);
            iv_bizhi2.setVisibility(View.VISIBLE);
            iv_bizhi3.setVisibility(View.VISIBLE);
        }
    }

    // 根据传来的数字，获得资源ID
    private int iResID(String name, int index) {
        // 获得当前view的应用Resources，以便获得资源id
        Resources res = getResources();
        // 根据资源文件的名字进行格式化
        String sID = String.format(Locale.US, "%s%d", name, index);
        // 得到对应位图的资源id
        return res.getIdentifier(sID, "drawable", getPackageName());
    }

}
