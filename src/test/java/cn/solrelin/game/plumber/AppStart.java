package cn.solrelin.game.plumber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The app's start under Robolectric (README): starts the stand-in server, grants the manifest's
 * permissions as the user would, starts the launcher, follows into the Activity it opens, lets
 * the intro run, presses its Next button, prints which Activity shows and writes target/start.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Frames come only as the clock moves, so the endless star and intro animations end.
		ShadowChoreographer.setPaused(true);
		StandInServer server = StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity shown = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null;) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			shown = Robolectric.buildActivity(cls, next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View next = shown.findViewById(R.id.btn_cartoonnext);
		if (next != null && next.isShown()) {
			System.out.println("The intro ends: Next pressed");
			next.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		System.out.println("Showing: " + shown.getClass().getName());
		System.out.println("Requests to the stand-in server: " + server.seen);

		View root = shown.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screenshot: target/start.png");
		server.stop();
	}
}
