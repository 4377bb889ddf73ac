package cn.solrelin.game.plumber;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The level menu's paging layout: pages of level grids, with the scene picker's paging.
 */
public class MenuScrollLayout extends SceneScrollLayout {

	public MenuScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
