package cn.solrelin.android.pay.connec;

/**
 * One pay report kept in PreferUtil: its key and whether sending it was answered
 * (Constant.CONNEC_SUCCESS) or not (Constant.CONNEC_FAILED).
 */
public class Item {
	private String key;
	private int state;

	public Item(String key, int state) {
		this.key = key;
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public int getState() {
		return state;
	}
}
