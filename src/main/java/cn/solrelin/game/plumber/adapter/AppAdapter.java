/*
 * Takes one page of up to 16 level entries from a shared list and binds each entry to a grid cell.
 * Each cell shows a level icon, a star image, a lock overlay, three digit images and an index
 * label. A row is inflated once, its child views are cached in an AppItem tag, and recycled rows
 * are rebound from that tag. Drawable ids are looked up by name at bind time, and taps on the icon
 * go to the hosting MenuActivity, so the context must be one.
 */
package cn.solrelin.game.plumber.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrelin.game.plumber.MenuActivity;
import cn.solrelin.game.plumber.PlumberApp;
import cn.solrelin.game.plumber.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 应用列表数据适配器
 */

public class AppAdapter extends BaseAdapter {

    /**
     * 应用数据集合
     */
    private List<HashMap<String, Object>> mList;
    private Context mContext;
    private PlumberApp app;

    /**
     * Copies entries from iPage*16 up to (iPage+1)*16, clamped to data.size(); for example, page 2
     * of 40 entries keeps indexes 32 to 39, and a page past the end leaves the adapter empty.
     */
    public AppAdapter(Context context, List<HashMap<String, Object>> data, int iPage){
        this.mContext=context;
        // The application object must be a PlumberApp; its iCurScene is read when the digit images
        // are shown.
        app = (PlumberApp)mContext.getApplicationContext();
        mList = new ArrayList<HashMap<String, Object>>();
        for (int i = iPage* APP_PAGE_SIZE ; i < data.size() && i < (iPage+1)* APP_PAGE_SIZE ; i++) {
            mList.add(data.get(i));
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HashMap<String, Object> appInfo = mList.get(position);
        AppItem si;

        // On first use the row is inflated and its child views are stored in the tag, so on reuse
        // findViewById is skipped and the cached views are simply rebound.
        if(convertView==null){
            View rowView = LayoutInflater.from(mContext).inflate(R.layout.menu_item, null);
            si = new AppItem();
            si.mAppIcon = rowView.findViewById(R.id.ibMenuItem);
            si.iv_menu_suo = rowView.findViewById(R.id.ivMenuSuo);
            si.iv_menu_star = rowView.findViewById(R.id.iv_menu_star);
            si.iv_menu_star1 = rowView.findViewById(R.id.iv_menu_star1);
            si.iv_menu_star2 = rowView.findViewById(R.id.iv_menu_star2);
            si.iv_menu_star3 = rowView.findViewById(R.id.iv_menu_star3);
            si.mAppName = rowView.findViewById(R.id.tvMenuItem);
            rowView.setTag(si);
            convertView = rowView;
        }else {
            si = (AppItem) convertView.getTag();
        }


        // Values are read through toString and parsed, so each entry must hold numeric ivMenuItem,
        // ivStar and tvMenuItem values; a missing key throws NullPointerException.
        si.mAppIcon.setBackgroundResource(Integer.parseInt(appInfo.get("ivMenuItem").toString()));
        // Each bind sets a fresh listener, replacing the one left on a recycled row; it passes the
        // icon's parent view to the activity.
        si.mAppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MenuActivity) mContext).clickItem(v.getParent());
            }
        });
        // The star count selects drawable menu_item<N>. A count of 4 shows the lock and any other
        // count hides it, which resets visibility left over on recycled rows.
        si.iv_menu_star.setBackgroundResource(iResID("menu_item",Integer.parseInt(appInfo.get("ivStar").toString())));
        if(Integer.parseInt(appInfo.get("ivStar").toString())==4){
            si.iv_menu_suo.setVisibility(View.VISIBLE);
        }else {
            si.iv_menu_suo.setVisibility(View.GONE);
        }
        int value = Integer.parseInt(appInfo.get("tvMenuItem").toString());//匹配图片资源
        showLevelDigits(si,value);

        si.mAppName.setText(String.valueOf(appInfo.get("ivIndex")));
        return convertView;
    }

    /**
     * Shows value as three img_bizhi<d> digit images, left-padded with 0: 7 gives 0,0,7; 42 gives
     * 0,4,2; 135 gives 1,3,5.
     */
    private void showLevelDigits(AppItem si,int value){
        if (value < 10) {
            si.iv_menu_star1.setBackgroundResource(iResID("img_bizhi", 0));
            si.iv_menu_star2.setBackgroundResource(iResID("img_bizhi", 0));
            si.iv_menu_star3.setBackgroundResource(iResID("img_bizhi", value));

        } else if (value < 100) {
            int x1 = value / 10;//十位
            int x2 = value % 10;//个位
            si.iv_menu_star1.setBackgroundResource(iResID("img_bizhi", 0));
            si.iv_menu_star2.setBackgroundResource(iResID("img_bizhi", x1));
            si.iv_menu_star3.setBackgroundResource(iResID("img_bizhi", x2));
        } else {
            int x1 = value / 100;//百位
            int x2 = (value / 10) % 10;//十位
            int x3 = ((value % 100) % 10);//个位
            si.iv_menu_star1.setBackgroundResource(iResID("img_bizhi", x1));
            si.iv_menu_star2.setBackgroundResource(iResID("img_bizhi", x2));
            si.iv_menu_star3.setBackgroundResource(iResID("img_bizhi", x3));
        }
        // Scenes 3 and 4 hide the leftmost digit and leave two digits; the else branch shows it
        // again because the row may be recycled.
        if (app.iCurScene == 3 || app.iCurScene == 4) {
            si.iv_menu_star1.setVisibility(View.GONE);
        } else {
            si.iv_menu_star1.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds a name such as "img_bizhi7" with Locale.US so the digits stay ASCII, then resolves it
     * as a drawable in this package; getIdentifier returns 0 when no drawable has that name.
     */
    private int iResID(String sPrefix,int index) {
        Resources  res=mContext.getResources();
        String sID=String.format(Locale.US,"%s%d",sPrefix,index);
        return res.getIdentifier(sID, "drawable", mContext.getPackageName());
    }
    /**
     * Page length used by the constructor when slicing.
     */
    public static final int APP_PAGE_SIZE = 16;

    /**
     * 内部类，每一个Item条目中的图标和文字定义
     */
    class AppItem{
        /**
         * Views cached in a row's tag so a recycled row can be rebound without new lookups.
         */
        ImageButton mAppIcon;
        TextView mAppName;
        ImageView iv_menu_suo;
        ImageView iv_menu_star;
        ImageView iv_menu_star1;
        ImageView iv_menu_star2;
        ImageView iv_menu_star3;
    }
}
