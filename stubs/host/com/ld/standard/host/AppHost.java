/*
 * Stand-in for the Android device that hosts the app: Robolectric plays the host. It starts the
 * stub server, launches the activity that the manifest names as MAIN/LAUNCHER on the manifest's
 * Application, the way a user's tap on the icon would, waits for the home screen, and writes a
 * screenshot to target/screens/home.png. It then keeps serving for ld.host.seconds (default 0).
 *
 * Start: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.ld.standard.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ld.standard.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	@Test
	public void run() throws Exception {
		StubServer server = new StubServer(new File("stubs/server/content.json")).start(Integer.getInteger("ld.port", 0));
		System.setProperty("ld.server", server.url());
		System.out.println("stub server on " + server.url());

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("launched " + launcher.getName() + " on " + home.getApplication().getClass().getName());
		long seconds = Long.getLong("ld.host.seconds", 0L);
		for (long waited = 0; waited < 2000 + seconds * 1000; waited += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}

		View root = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File screens = new File("target/screens");
		screens.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(screens, "home.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("home screen written to " + new File(screens, "home.png").getAbsolutePath());
		server.stop();
	}
}
