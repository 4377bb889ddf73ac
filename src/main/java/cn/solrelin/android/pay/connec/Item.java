package cn.solrelin.android.pay.connec;

/**
 * One pay report kept in PreferUtil: its key, its URL and whether sending it was answered
 * (Constant.CONNEC_SUCCESS) or not (Constant.CONNEC_FAILED).
 */
public class Item {
	private String key;
	private String url;
	private int state;

	public Item(String key, String url, int state) {
		this.key = key;
		this.url = url;
		this.state = state;
	}

	public String getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public int getState() {
		return state;
	}
}
