/*
 * Feeds one page of menu entries, at most APP_PAGE_SIZE, to an adapter view. The constructor
 * copies that page's slice of the full list. getView inflates a layout picked by the app's current
 * scene, reuses views through an AppItem holder and sends each icon click to
 * MenuActivity.clickItem.
 */
package cn.solrelin.game.plumber;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppAdapter extends BaseAdapter{
	private List<HashMap<String,Object>> mList;
	private Context mContext;
	private PlumberApp app;
	//每页显示图标个数
	public final static int APP_PAGE_SIZE=16;
	
	public AppAdapter(Context context,List<HashMap<String,Object>> list,int page)
	{
		mContext=context;
		app=(PlumberApp)mContext.getApplicationContext();
		mList=new ArrayList<HashMap<String, Object>>();
		// Copies indices from page*16 up to but not including page*16+16, stopping early at the
		// list's end. For example, page 2 of a 40-entry list gives indices 32 to 39, which is 8
		// entries, and a page past the end gives none.
		int i=page*APP_PAGE_SIZE;
        int iEnd=i+APP_PAGE_SIZE;
        while((i<list.size())&&(i<iEnd))
        {
        	 mList.add(list.get(i));
        	 i++;
        } 
	}
	
	public int getCount() 
	{
		 return mList.size();
    }

    
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    
    
    public long getItemId(int position) 
    {
        // Position within this page, not in the full list.
        return position;
    }
    
   
    public View getView(int position, View convertView, ViewGroup parent) 
    {
       final HashMap<String,Object> appInfo=mList.get(position);
       AppItem appItem=null;
       if (convertView == null)
       {
    	   // Scene 3 uses menuitem_3, scene 5 replaces the first inflation with menuitem_5, and
    	   // any other scene uses menuitem.
    	   View view= (LayoutInflater.from(mContext).inflate(app.iCurScene == 3 ? R.layout.menuitem_3
					: R.layout.menuitem, null));
    	   
    	   if(app.iCurScene==5){
    		   view= (LayoutInflater.from(mContext).inflate(R.layout.menuitem_5, null));
    	   }
    	   
            appItem=new AppItem();
            appItem.mAppIcon=(ImageButton)view.findViewById(R.id.ivMenuItem);
            appItem.mAppName=(TextView)view.findViewById(R.id.tvMenuItem);
            
            view.setTag(appItem);
            convertView=view;
       }
       else
       {
    	   appItem = (AppItem)convertView.getTag(); 
       }
        
       // The ivMenuItem value must read as an integer resource id; non-numeric text throws
       // NumberFormatException.
       appItem.mAppIcon.setBackgroundResource(Integer.parseInt(appInfo.get("ivMenuItem").toString()));
       appItem.mAppIcon.setOnClickListener(new View.OnClickListener() {
           // Hands over the icon's parent view; the cast requires mContext to be a MenuActivity.
           public void onClick(View v) {
               ((MenuActivity)mContext).clickItem((View)v.getParent());
           }
  
       });
       
       appItem.mAppName.setText(String.valueOf(appInfo.get("tvMenuItem")));
       if(app.getiCurScene()==2)
       {
      	appItem.mAppName.setTextColor(Color.argb(150, 0, 0 ,0));}
       return convertView;
    }
    
   
    class AppItem
    {		
    	ImageButton mAppIcon;
    	TextView mAppName;
    }
    
}
