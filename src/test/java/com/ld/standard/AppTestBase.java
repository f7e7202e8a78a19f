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
		WSApplication.rootActivityContext = null;
	}

	/** Lets requests still under way land before the server goes, so none reaches the next test. */
	@After
	public void stopServer() throws InterruptedException {
		for (org.robolectric.android.controller.ActivityController<?> controller : launched) {
			if (!controller.get().isFinishing()) {
				controller.pause().stop().destroy();
			}
		}
		settle();
		server.stop();
	}

	/** The host's media store: what the camera, crop and gallery apps and MediaStore reach. */
	public static class HostMediaStore extends android.content.ContentProvider {
		private final File dir = new File(System.getProperty("java.io.tmpdir"), "host-media-" + System.nanoTime());
		public final java.util.List<File> saved = new java.util.ArrayList<>();

		@Override
		public boolean onCreate() {
			return dir.mkdirs();
		}

		@Override
		public android.os.Bundle call(String authority, String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			saved.add(new File(dir, saved.size() + ".jpg"));
			return android.net.Uri.withAppendedPath(uri, String.valueOf(saved.size() - 1));
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			return android.os.ParcelFileDescriptor.open(saved.get(Integer.parseInt(uri.getLastPathSegment())),
					android.os.ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	protected static HostMediaStore hostMediaStore() {
		return Robolectric.setupContentProvider(HostMediaStore.class, "media");
	}

	/** Plays the host's camera or crop app: writes the picture where asked and answers RESULT_OK. */
	protected static Intent playPictureApp(Activity screen, String picture) throws java.io.IOException {
		Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
		File out = new File(((android.net.Uri) intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
		java.nio.file.Files.copy(new File(picture).toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
		return intent;
	}

	/** The width of the bitmap an image view shows, or 0. */
	protected static int bitmapWidth(Activity activity, int id) {
		android.graphics.drawable.Drawable drawable = ((android.widget.ImageView) activity.findViewById(id)).getDrawable();
		return drawable instanceof android.graphics.drawable.BitmapDrawable
				? ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap().getWidth() : 0;
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets answers under way land: the main looper idles while real time passes. */
	protected static void settle() {
		for (int i = 0; i < 20; i++) {
			idle(25);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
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

	/** The activities that next() launched; closed when the test ends. */
	private final java.util.List<org.robolectric.android.controller.ActivityController<?>> launched = new java.util.ArrayList<>();

	/** The next activity that this one started, launched as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		launched.add(controller);
		return controller.get();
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
		idle(0);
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

	/** A probe reading at 3.30 V. */
	protected static int reading(int adc) {
		return (330 << 10) | adc;
	}

	/** The probe sends a command; its answer reaches the screen on the main thread. */
	protected static void probe(int cmd) {
		generalplus.com.GPComAir5Lib.ComAir5Wrapper.sendCommand(cmd);
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			idle(10);
		}
	}

	/** Taps home's way button with that tag and follows it. */
	protected <T extends Activity> T way(Activity home, String tag) throws Exception {
		shadowOf(home).getNextStartedActivity();
		((android.view.ViewGroup) home.findViewById(R.id.main_ly)).findViewWithTag(tag).performClick();
		return next(home);
	}

	/** The device loses its network. */
	protected static void offline() {
		shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The view of a screen's loading view that carries that tag (INTERNET_OFF, OTHER_EXCEPTION, ...). */
	protected static View loadingState(Activity screen, String tag) {
		return screen.getWindow().getDecorView().findViewWithTag(tag);
	}

	protected static void hereAndNow() {
		android.location.LocationManager manager = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.3);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}

	/** Whether a location of that type reached the server. */
	protected boolean uploaded(String type) {
		for (org.json.JSONObject location : server.locations) {
			if (type.equals(location.optString("type"))) {
				return true;
			}
		}
		return false;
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

	/** Registers an account on the server with the code that it sends to the phone. */
	protected JSONObject register(String phone, String password) throws Exception {
		post("user/messageCode", "telephone", phone, "type", "1");
		return post("user/register", "telephone", phone, "password", password, "loginType", "4", "verifyCode", server.sentCodes.get(phone));
	}

	/** Registers an account on the server and keeps it as the logged-in user, as login does. */
	protected JSONObject loggedIn(String phone) throws Exception {
		JSONObject user = register(phone, MD5.getHexMD5("secret1")).getJSONObject("datas").getJSONObject("user");
		PreferencesUtil.saveUserPreferences("userId", user.getInt("userId") + "");
		PreferencesUtil.saveUserPreferences("nickName", user.getString("nickName"));
		PreferencesUtil.saveUserPreferences("headerImg", user.getString("headerImg"));
		PreferencesUtil.saveUserPreferences("telephone", phone);
		PreferencesUtil.saveUserPreferences("login", "1");
		return user;
	}
}
