/*
 * Callback that reports a newly selected position as an int.
 */
package cn.solrelin.game.plumber;

public interface OnItemSelectedListener {
	void onItemSelected(int position);
}
