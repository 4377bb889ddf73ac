package cn.solrelin.game.plumber;

import android.app.Activity;

/**
 * The ranking screen that the rename dialog of PlumberApp opens (extra "changename").
 */
public class RankingActivity extends Activity {
}
