/*
 * Backs a grid with one cell per entry of levelImages, and each cell is a MyImageView built from
 * that entry. A cell is sized to its content and its image is stretched to fill it. getItem
 * returns the position itself, not the image value.
 */
package cn.solrelin.game.plumber.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.solrelin.game.plumber.pipe.MyImageView;

public class MyGridViewAdapter extends BaseAdapter {
    private Context context;
    private int[] levelImages;

    public MyGridViewAdapter(Context context, int[] levelImages) {
        this.context = context;
        this.levelImages = levelImages;
    }

    @Override
    public int getCount() {
        return levelImages.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a new view rather than reusing a
        // scrolled-off cell.
        MyImageView iv = new MyImageView(context, levelImages[position]);
        iv.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        return iv;
    }
}
