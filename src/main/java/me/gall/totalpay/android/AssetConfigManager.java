package me.gall.totalpay.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.log.Logger2;
import me.gall.totalpay.android.log.PreferenceStore;

import org.json.JSONArray;

/**
 * The SDK's config files: those shipped in assets and the copies downloaded from the server into
 * the app's files (a downloaded copy wins over the asset of the same name).
 */
public class AssetConfigManager {

	private static final String CONFIG_DIR = "totalpay";
	private static final String CONFIG_CHANNEL = "CONFIG_CHANNEL";

	private static AssetConfigManager instance;
	private Context context;


	public static synchronized AssetConfigManager getInstance(Context context) {
		if (instance == null) {
			instance = new AssetConfigManager();
		}
		instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		return instance;
	}

	private File dir() {
		File dir = new File(context.getFilesDir(), CONFIG_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Readies the download folder.
	 */
	public void load() {
		dir();
	}

	/**
	 * The downloaded copy of the file if there is one, else the asset; null when neither exists.
	 */
	public InputStream open(String name) {
		File f = new File(dir(), name);
		try {
			if (f.isFile()) {
				return new FileInputStream(f);
			}
			return context.getAssets().open(name);
		} catch (IOException e) {
			Logger2.logDebug(Util.getLogName(AssetConfigManager.class), name + " not found:" + e);
			return null;
		}
	}

	public InputStream readAsset(String name) {
		return open(name);
	}

	/**
	 * Binds the downloaded config to the channel: copies fetched for another channel are dropped.
	 * With fetch, the channel's escrow list is downloaded.
	 */
	public void applyChannelInfo(String cid, boolean fetch) {
		String old = PreferenceStore.getSettingPrefs(context).getString(CONFIG_CHANNEL, null);
		if (old != null && !old.equals(cid)) {
			new File(dir(), "totalpay.conf").delete();
			new File(dir(), "escrow.conf").delete();
		}
		PreferenceStore.getSettingPrefs(context).edit().putString(CONFIG_CHANNEL, cid).commit();
		if (fetch && cid != null) {
			fetchConfig(BillingService.getBaseUrl(context) + "channel/" + cid + "/escrows", "escrow.conf");
		}
	}

	/**
	 * Downloads the channel's charges (totalpay.conf).
	 */
	public void updateChargesPayments(String cid) {
		fetchConfig(BillingService.getBaseUrl(context) + "channel/" + cid + "/charges", "totalpay.conf");
	}

	/**
	 * Fetches the jar of each billing plugin listed in billing-plugins.conf that is not yet in
	 * Util.getBillingPluginsDir.
	 */
	public void download() {
		try {
			JSONArray plugins = new JSONArray(Util.consumeStream(open("billing-plugins.conf")));
			for (int i = 0; i < plugins.length(); i++) {
				String type = plugins.getJSONObject(i).getString("billingType").trim();
				File jar = new File(Util.getBillingPluginsDir(context), type + ".jar");
				byte[] data = jar.exists() ? null : fetch(BillingService.getBaseUrl(context) + "plugins/" + type + ".jar");
				if (data != null) {
					save(data, jar);
				}
			}
		} catch (Exception e) {
			Logger2.logWarning(Util.getLogName(AssetConfigManager.class), "Plugin download failed:" + e);
		}
	}

	/** Keeps the answer only when it is a JSON list. */
	private void fetchConfig(String url, String name) {
		try {
			byte[] data = fetch(url);
			if (data != null) {
				new JSONArray(new String(data, "UTF-8"));
				save(data, new File(dir(), name));
			}
		} catch (Exception e) {
			Logger2.logWarning(Util.getLogName(AssetConfigManager.class), "Config " + name + " not updated:" + e);
		}
	}

	private static void save(byte[] data, File to) throws IOException {
		FileOutputStream out = new FileOutputStream(to);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** The body of a 200 answer, else null. */
	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger2.logDebug(Util.getLogName(AssetConfigManager.class), url + ":" + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Util.copy(conn.getInputStream(), out);
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
