package cn.solrelin.game.plumber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens MainActivity with the cartoon intro and closes itself.
 */
public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlumberApp app = (PlumberApp) getApplicationContext();
		startActivity(new Intent(this, MainActivity.class).putExtra(app.KEY_FROM, app.FROM_MAIN_ACT));
		finish();
	}
}
