package com.ld.standard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ld.standard.server.StubServer;
import com.ld.standard.util.MD5;
import com.ld.standard.util.PreferencesUtil;
import com.ld.standard.util.WSApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub server for each test and points the app at it; helpers to wait for answers on
 * the main looper and to follow the screens that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = new StubServer(new File("stubs/server/content.json")).start(0);
		System.setProperty("ld.server", server.url());
		WSApplication.rootActivityCotext = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper in small steps until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			idle(25);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!condition.getAsBoolean()) {
			fail("condition not met in time");
		}
	}

	/** The next activity that this one started, launched as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
	}

	/** A touch that ends on the view: CustomAlertDialog's buttons answer the touch, not the click. */
	protected static void touch(View view) {
		assertNotNull(view);
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The alert dialog shown last, checked to be showing. */
	protected static android.app.Dialog dialog() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		org.junit.Assert.assertTrue("dialog not showing", dialog.isShowing());
		return dialog;
	}

	protected static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	/** Posts form fields to the stub server as the app would and returns its answer. */
	protected JSONObject post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers an account on the server and keeps it as the logged-in user, as login does. */
	protected JSONObject loggedIn(String phone) throws Exception {
		JSONObject user = post("user/register", "telephone", phone, "password", MD5.getHexMD5("secret1"), "loginType", "4")
				.getJSONObject("datas").getJSONObject("user");
		PreferencesUtil.saveUserPreferences("userId", user.getInt("userId") + "");
		PreferencesUtil.saveUserPreferences("nickName", user.getString("nickName"));
		PreferencesUtil.saveUserPreferences("headerImg", user.getString("headerImg"));
		PreferencesUtil.saveUserPreferences("telephone", phone);
		PreferencesUtil.saveUserPreferences("login", "1");
		return user;
	}
}
